/*
 * Builds the model of one saga from its XML element: correlation-id params, the state element,
 * subscribed events, six named transition lists, intermediate transitions, event timeouts, timeout
 * messages and derived class names. The state element is required, since head throws when none
 * exists. Child nodes receive this instance while it is still being constructed, so any strict val
 * they read must be declared above them. Event names stay plain strings until a lazy list resolves
 * them to fully qualified type names through StreamModuleReader on first read.
 */
package com.veltetro.relax.reader.domain

import com.veltetro.relax.reader._
import com.veltetro.relax.reader.data.DataPropertyNode
import com.veltetro.relax.reader.stream.StreamModuleReader

import scala.beans.BeanProperty
import scala.collection.JavaConverters._

class SagaNode(node: scala.xml.Node, @BeanProperty val domainModuleRootNode: DomainModuleRootNode) {

  @BeanProperty
  val name: String = (node \ "@name").text.trim

  /* CorrelationId Data Node */

  val correlationIdPropertyList = (node \ "correlation-id").flatMap(node =>
    (node \ "param").map(paramNode =>
      new DataPropertyNode(paramNode))).asJava

  /**
   * The raw list above stays out of the bean API but is read directly by SagaEventRefNode during
   * this constructor, so it must stay declared before subscribeEventRefNodeList or it would still
   * be null; this lazy copy converts each param to its generic form.
   */
  @BeanProperty
  lazy val correlationIdGenericPropertyList = correlationIdPropertyList.asScala
    .map(x => x.toGenericPropertyNode).asJava

  @BeanProperty
  lazy val correlationIdDataNode = new GenericDataNode("CorrelationId", correlationIdGenericPropertyList)

  /* SagaState Data Node */

  @BeanProperty
  val sagaStateNode: SagaStateNode = (node \ "state").map(node => new SagaStateNode(node, this)).head

  /* Subscribe Event Ref List */

  @BeanProperty
  val subscribeEventRefNodeList: java.util.List[SagaEventRefNode] = (node \ "subscribe-event-ref").flatMap(childNode =>
    (childNode \ "saga-event-ref").map(xxNode =>
      new SagaEventRefNode(xxNode, this))).asJava

  /**
   * Reads each SagaEventRefNode's own lazy type name, so the first read forces the event lookup
   * for every subscribed event.
   */
  @BeanProperty
  lazy val subscribeEventRefFqTypeNameList = subscribeEventRefNodeList.asScala.map(_.fqEventTypeName).asJava

  /* Always Transitions List */

  @BeanProperty
  val alwaysEventNameList: java.util.List[String] = (node \ "always-transition").flatMap(node =>
    (node \ "@name").map(name => name.text)).asJava

  /**
   * Like the start, star, completed, cancelled and partially completed lists below, this maps each
   * untrimmed name attribute to its event's fqTypeName, and the lookup runs only when the list is
   * first read.
   */
  @BeanProperty
  lazy val alwaysEventFqTypeNameList = alwaysEventNameList.asScala.map(x =>
    StreamModuleReader.getEventNode(x).get.fqTypeName).asJava

  /* Start Transitions List */

  @BeanProperty
  val startEventNameList: java.util.List[String] = (node \ "start-transition").flatMap(node =>
    (node \ "@name").map(name => name.text)).asJava

  @BeanProperty
  lazy val startEventFqTypeNameList = startEventNameList.asScala.map(x =>
    StreamModuleReader.getEventNode(x).get.fqTypeName).asJava

  /* Star Transitions List */

  @BeanProperty
  val starEventNameList: java.util.List[String] = (node \ "star-transition").flatMap(node =>
    (node \ "@name").map(name => name.text)).asJava

  @BeanProperty
  lazy val starEventFqTypeNameList = starEventNameList.asScala.map(x =>
    StreamModuleReader.getEventNode(x).get.fqTypeName).asJava

  /* Completed Transitions List */

  @BeanProperty
  val completedEventNameList: java.util.List[String] = (node \ "completed-transition").flatMap(node =>
    (node \ "@name").map(name => name.text)).asJava

  @BeanProperty
  lazy val completedEventFqTypeNameList = completedEventNameList.asScala.map(x =>
    StreamModuleReader.getEventNode(x).get.fqTypeName).asJava

  /* Cancelled Transitions List */

  @BeanProperty
  val cancelledEventNameList: java.util.List[String] = (node \ "cancelled-transition").flatMap(node =>
    (node \ "@name").map(name => name.text)).asJava

  @BeanProperty
  lazy val cancelledEventFqTypeNameList = cancelledEventNameList.asScala.map(x =>
    StreamModuleReader.getEventNode(x).get.fqTypeName).asJava

  /* Partially Completed Transitions List */

  @BeanProperty
  val partiallyCompletedEventNameList: java.util.List[String] = (node \ "partially-completed-transition").flatMap(node =>
    (node \ "@name").map(name => name.text)).asJava

  @BeanProperty
  lazy val partiallyCompletedEventFqTypeNameList = partiallyCompletedEventNameList.asScala.map(x =>
    StreamModuleReader.getEventNode(x).get.fqTypeName).asJava

  /* Intermediate Transitions List */

  @BeanProperty
  val transitionNodeList: java.util.List[SagaTransitionNode] = (node \ "transition").map(childNode =>
    new SagaTransitionNode(childNode)).asJava

  /* Event Timeouts */

  @BeanProperty
  val eventTimeoutNodeList: java.util.List[SagaEventTimeoutNode] = (node \ "timeout-event-ref").map(childNode =>
    new SagaEventTimeoutNode(childNode)).asJava

  /* Timeout Messages */

  @BeanProperty
  val timeoutNodeList: java.util.List[SagaTimeoutNode] = (node \ "timeout-message").map(childNode =>
    new SagaTimeoutNode(childNode, this)).asJava

  /**
   * Timeouts without property children count as objects; this filter and the next split
   * timeoutNodeList in its original order, and being strict vals they must stay below it.
   */
  @BeanProperty
  val objectTimeoutNodeList: java.util.List[SagaTimeoutNode] = timeoutNodeList.asScala.filter(x => x.isObject).asJava

  @BeanProperty
  val dataTimeoutNodeList: java.util.List[SagaTimeoutNode] = timeoutNodeList.asScala.filterNot(x => x.isObject).asJava

  /* Saga class params */

  @BeanProperty
  val fqName: String = s"${domainModuleRootNode.name}::${name}"

  /**
   * Lazy, so SagaTimeoutNode instances built above can read it during construction; root package
   * com.x and name Order give com.x.saga.order, OrderSaga and com.x.saga.order.OrderSaga below.
   */
  lazy val packageName = domainModuleRootNode.packageName + ".saga." + name.toLowerCase

  @BeanProperty
  val justClassName: String = name + "Saga"

  @BeanProperty
  val fqClassName: String = packageName + "." + justClassName

  /**
   * Rebuilds the package path itself instead of reading packageName, giving
   * com.x.saga.order.OrderSagaCode for the example above.
   */
  @BeanProperty
  val fqCodeClassName: String = s"${domainModuleRootNode.packageName}.saga.${name.toLowerCase}.${justClassName}Code"

}
