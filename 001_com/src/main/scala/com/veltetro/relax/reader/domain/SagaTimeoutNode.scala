/*
 * Models one timeout-message element of a saga. Its name doubles as the class name, qualified with
 * the saga's package, and its property children become the fields of a lazily built
 * GenericDataNode.
 */
package com.veltetro.relax.reader.domain

import com.veltetro.relax.reader._
import com.veltetro.relax.reader.data.DataPropertyNode

import scala.beans.BeanProperty
import scala.collection.JavaConverters._

class SagaTimeoutNode(node: scala.xml.Node, @BeanProperty val sagaNode: SagaNode) {

  @BeanProperty
  val name: String = (node \ "@name").text.trim

  @BeanProperty
  val justClassName: String = name

  @BeanProperty
  val propertyNodes: java.util.List[InputPropertyNode] = (node \ "property").map(childNode =>
    new InputPropertyNode(childNode)).asJava

  /**
   * True when the element has no property children; SagaNode splits its timeouts on this flag.
   */
  @BeanProperty
  val isObject: Boolean = propertyNodes.isEmpty

  @BeanProperty
  val fqClassName = s"${sagaNode.packageName}.${justClassName}"

  /**
   * Computed children are read as DataPropertyNode but never enter dataNode, which is built from
   * propertyNodes only.
   */
  @BeanProperty
  val computedNodes: java.util.List[DataPropertyNode] = (node \ "computed").map(childNode =>
    new DataPropertyNode(childNode)).asJava

  @BeanProperty
  lazy val genericPropertyNodes = propertyNodes.asScala
    .map(x => x.toGenericPropertyNode).asJava

  @BeanProperty
  lazy val dataNode: GenericDataNode = new GenericDataNode(name, genericPropertyNodes)

}
