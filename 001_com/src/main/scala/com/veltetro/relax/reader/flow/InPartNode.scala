/*
 * Reads an inbound connector element from flow XML and turns it into generated Scala source and
 * graph text. The any and custom attributes and the task-ref names are read eagerly at
 * construction. Task lookups, the name lists by task type and both fragments are lazy, so they run
 * only when first read, once the flow's task nodes can be resolved. The trait name and the inbound
 * code both depend on the reference count and the two flags.
 */
package com.veltetro.relax.reader.flow

import scala.beans.BeanProperty
import scala.collection.JavaConverters._
import xml._

class InPartNode(node: Node, val connectorNode: ConnectorNode) extends InConnectorNode {

  @BeanProperty
  val any = (node \ "@any").text.trim == "true"

  val custom = (node \ "@custom").text.trim == "true"

  @BeanProperty
  val taskRefNameList = (node \ "task-ref").map(childNode => (childNode \ "@name").text).asJava

  val allTaskNameSet = Set(taskRefNameList.asScala: _*)

  @BeanProperty
  lazy val taskNodes = taskRefNameList.asScala.map(
    taskRefName => connectorNode.netNode.flowNode.allTaskNodes.asScala.find(taskNode => taskNode.name == taskRefName).get).asJava

  lazy val justCustomClassName = connectorNode.netNode.name + connectorNode.name + "CustomInConnectorCode"

  @BeanProperty
  lazy val fqCustomClassName = connectorNode.netNode.flowNode.packageName + justCustomClassName

  @BeanProperty
  lazy val simpleTaskNameList = taskNodes.asScala.filter(taskNode => taskNode.taskType == "SELF" ||
    taskNode.taskType == "PROCESSOR" ||
    taskNode.taskType == "NOP" ||
    taskNode.taskType == "MANUAL").map(taskNode => taskNode.name).asJava

  @BeanProperty
  lazy val miTaskNameList = taskNodes.asScala.filter(taskNode => taskNode.taskType == "MI").map(taskNode => taskNode.name).asJava

  @BeanProperty
  lazy val flowTaskNameList = taskNodes.asScala.filter(taskNode => taskNode.taskType == "FLOW").map(taskNode => taskNode.name).asJava

  @BeanProperty
  lazy val miFlowTaskNameList = taskNodes.asScala.filter(taskNode => taskNode.taskType == "MI" && taskNode.taskType == "FLOW").map(taskNode => taskNode.name).asJava

  /**
   * For references A and B into connector C this yields A -> C B -> C, joined by single spaces.
   */
  def graphFragment: String = {
    taskRefNameList.asScala.map(name => name + " -> " + connectorNode.name).mkString(" ")
  }

  @BeanProperty
  lazy val codeFragment = {
    "val name = \"" + connectorNode.name + "\" " +
      ("\n" +
        "lazy val spi: ConnectorSpi = grab[ConnectorSpi]") +
      "\n" +
      ((if (taskRefNameList.size() == 1) {
        "val inbound = " + taskNodes.asScala.head.metaDataJustClassName + " "
      } else if (any) {
        "val inboundList = List(" + taskNodes.asScala.map(taskNode => taskNode.metaDataJustClassName).mkString(",") + ")"
      } else if (custom) {
        "val inboundList = List(" + taskNodes.asScala.map(taskNode => taskNode.metaDataJustClassName).mkString(",") + ")" +
          "\n" +
          "lazy val custom = grab[" + justCustomClassName + "]"
      }
      else {
        "val inboundList = List(" + taskNodes.asScala.map(taskNode => taskNode.metaDataJustClassName).mkString(",") + ")";
      }))
  }

  @BeanProperty
  lazy val traitName = {
    // Custom takes precedence over the reference count; otherwise one reference gives
    // OneInConnector, and several give AnyInConnector or EveryInConnector depending on the any
    // flag.
    if (custom) "CustomInConnector1"
    else {
      if (taskRefNameList.size() == 1) "OneInConnector"
      else {
        if (any) "AnyInConnector"
        else "EveryInConnector"
      }
    }
  }
}
