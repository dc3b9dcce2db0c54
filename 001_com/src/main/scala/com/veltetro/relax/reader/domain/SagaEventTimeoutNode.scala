/*
 * Reads a timeout-event-ref element: the multiple flag and the names of its event-ref children.
 * Those names are resolved lazily into stream event nodes, then rendered as three comma-joined
 * code strings.
 */
package com.veltetro.relax.reader.domain

import com.veltetro.relax.reader.stream.{EventNode, StreamModuleReader}

import scala.beans.BeanProperty
import scala.collection.JavaConverters._
import scala.xml.Node

class SagaEventTimeoutNode(node: Node) {

  @BeanProperty
  val multiple: Boolean = (node \ "@multiple").text.trim == "true"

  @BeanProperty
  val eventNameList = (node \ "event-ref").flatMap(node =>
    (node \ "@name").map(name => name.text)).asJava

  @BeanProperty
  lazy val eventNodeList: java.util.List[EventNode] = eventNameList.asScala.map(x => StreamModuleReader.getEventNode(x).get).asJava

  @BeanProperty
  lazy val codeFragmentOne: String = eventNodeList.asScala.map(x => x.name + "Class").mkString(",")

  @BeanProperty
  lazy val codeFragmentTwo: String = eventNodeList.asScala.map(x => x.fqClassName).mkString(",")

  /**
   * Numbering starts at 1, so events with class names p.A and p.B give "e1: p.A.type,e2:
   * p.B.type".
   */
  @BeanProperty
  lazy val codeFragmentThree: String = eventNodeList.asScala.zipWithIndex.map { case (x, i) => s"e${i+1}: ${x.fqClassName}.type" }.mkString(",")

}
