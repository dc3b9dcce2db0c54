/*
 * Models an intermediate saga transition from one event to the events named by its to-transition
 * children. The from name is trimmed but the target names are not, and both are resolved to fully
 * qualified type names only when first read through StreamModuleReader.
 */
package com.veltetro.relax.reader.domain

import com.veltetro.relax.reader.stream.StreamModuleReader

import scala.beans.BeanProperty
import scala.collection.JavaConverters._

class SagaTransitionNode(node: scala.xml.Node) {

  @BeanProperty
  val from: String = (node \ "@from").text.trim

  @BeanProperty
  lazy val fromEventFqTypeName: String = StreamModuleReader.getEventNode(from).get.fqTypeName

  @BeanProperty
  val toEventNameList = (node \ "to-transition").flatMap(node =>
    (node \ "@name").map(name => name.text)).asJava

  @BeanProperty
  lazy val toEventFqTypeNameList = toEventNameList.asScala.map(x =>
    StreamModuleReader.getEventNode(x).get.fqTypeName).asJava

}
