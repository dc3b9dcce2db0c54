/*
 * Reads one saga-event-ref XML element into bean properties: the event name, the retry flag and
 * the correlation params. The event's type name and short name are looked up lazily through
 * StreamModuleReader, and copyFragment pairs them with the owning saga's correlation params.
 */
package com.veltetro.relax.reader.domain

import com.veltetro.relax.reader.data.DataPropertyNode
import com.veltetro.relax.reader.stream.StreamModuleReader

import scala.beans.BeanProperty
import scala.collection.JavaConverters._
import scala.xml.Node

class SagaEventRefNode(node: Node, sagaNode: SagaNode) {

  @BeanProperty
  val fqEventName: String = (node \ "@fqName").text.trim

  @BeanProperty
  lazy val fqEventTypeName: String = StreamModuleReader.getEventNode(fqEventName).get.fqTypeName

  @BeanProperty
  lazy val justEventName: String = StreamModuleReader.getEventNode(fqEventName).get.name

  @BeanProperty
  val retryable: Boolean = (node \ "@retryable").text.trim == "true"

  @BeanProperty
  val correlationIdPropertyList = (node \ "correlation-id").flatMap(node =>
    (node \ "param").map(paramNode =>
      new DataPropertyNode(paramNode))).asJava

  /**
   * Pairs params by position and stops at the shorter list: saga params orderId, userId with event
   * params id, uid give "orderId = e.id,userId = e.uid".
   */
  @BeanProperty
  val copyFragment = (sagaNode.correlationIdPropertyList.asScala zip correlationIdPropertyList.asScala).map
  { case(x, ex) => s"${x.name} = e.${ex.name}"} mkString ","

}
