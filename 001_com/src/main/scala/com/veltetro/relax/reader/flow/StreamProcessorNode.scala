/*
 * Wraps a stream-processor element of a process module, naming its reactor actor, package and
 * classes after the processor, and pointing at a stream module by name. Its groups are built
 * eagerly with this node as parent. The stream module root and the union of the groups' dependent
 * event names resolve lazily.
 */
package com.veltetro.relax.reader.flow

import com.veltetro.Relax.RichString
import com.veltetro.relax.reader.ProcessModuleNode
import com.veltetro.relax.reader.stream.StreamModuleReader

import scala.beans.BeanProperty
import scala.collection.JavaConverters._
import scala.xml.Node

class StreamProcessorNode(node: Node, @BeanProperty val processModuleRootNode: ProcessModuleRootNode) {
  @BeanProperty val processModuleNode: ProcessModuleNode = processModuleRootNode.flowModuleNode

  @BeanProperty val name = (node \ "@name").text
  @BeanProperty val fqName = processModuleRootNode.name + "::" + name
  @BeanProperty val streamModuleName = (node \ "@stream-module-name").text

  @BeanProperty lazy val streamModuleRootNode = StreamModuleReader.getStreamModuleRootNode(streamModuleName)
  /**
   * Example: module "Billing" and processor "Ledger" give "reactor-Billing-ledger-actor"; only the
   * processor name is lower-cased.
   */
  @BeanProperty lazy val actorName =  "reactor-" + processModuleRootNode.name  + "-" + name.toLowerCase + "-actor"
  @BeanProperty lazy val packageName = processModuleNode.packageName + ".reactor." + name.toLowerCase + "."
  @BeanProperty lazy val justClassName = name + "Reactor"
  @BeanProperty lazy val fqClassName = packageName + justClassName
  /**
   * Strict, so building the node forces fqClassName and packageName.
   */
  @BeanProperty val fqTestClassName = fqClassName + "TestSuite"

  @BeanProperty val groupNodes: java.util.List[StreamProcessorGroupNode] = (node \ "stream-processor-group").map { child =>
    new StreamProcessorGroupNode(child, this)
  }.asJava

  @BeanProperty lazy val dependentEventNodeNames: java.util.List[String] =
    // toSet removes names shared between groups but loses their order.
    groupNodes.asScala.flatMap(_.dependentEventNodeNames.asScala).toSet.toList.asJava

  @BeanProperty lazy val spacifiedName = name.spacifiedName
}
