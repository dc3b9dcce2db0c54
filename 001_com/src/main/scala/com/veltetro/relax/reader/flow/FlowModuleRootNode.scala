/*
 * Wraps a parsed flow-module XML node by reading its name attribute and doc text, and builds a
 * FlowNode for each flow child, passing this root node to it. Task lists are gathered lazily from
 * those flows, and the bean properties give Java-style getters.
 */
package com.veltetro.relax.reader.flow

import java.util

import com.veltetro.Relax._
import com.veltetro.relax.reader.FlowModuleNode

import scala.beans.BeanProperty
import scala.xml.Node
import scala.collection.JavaConverters._

class FlowModuleRootNode(node: Node, @BeanProperty val flowModuleNode: FlowModuleNode) {

  @BeanProperty val name: String = (node \ "@name").text

  /**
   * Line breaks are removed from the doc text, so its lines are joined with no space between them.
   */
  @BeanProperty val doclet: String = (node \ "doc").text.replaceAll("""\n""", "")

  @BeanProperty val packageName: String = flowModuleNode.packageName

  /**
    * parse the flows defined in the module xml
    */
  @BeanProperty val flowNodes: util.List[FlowNode] =
  (node \ "flow").map(child => new FlowNode(child, this)).asJava

  @BeanProperty lazy val taskAndSubtaskNodes: util.List[TaskNode] = flowNodes.asScala.flatMap(_.taskAndSubtaskNodes.asScala).asJava
  @BeanProperty lazy val taskNodes: util.List[TaskNode] = flowNodes.asScala.flatMap(_.taskNodes.asScala).asJava

  @BeanProperty lazy val metadataClassName: String = s"${flowModuleNode.packageName}.${name}MetaData"

  @BeanProperty lazy val spacifiedName = name.spacifiedName
}
