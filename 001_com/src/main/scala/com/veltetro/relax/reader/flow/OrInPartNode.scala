/*
 * Builds an "or" input connector from an XML element, wrapping its first two "in" children as
 * InPartNode branches that share one connector. Generated source, graph text and task-name sets
 * are each merged from both branches, lazily on first access.
 */
package com.veltetro.relax.reader.flow

import scala.beans.BeanProperty
import scala.collection.JavaConverters._

import scala.xml._

class OrInPartNode(parentNode : Node, connectorNode : ConnectorNode) extends InConnectorNode {
  val (first, second) = {
    val inNodes = parentNode\"in"
    // With fewer than two "in" children this throws; any beyond the first two are ignored.
    new InPartNode(inNodes(0), connectorNode) -> new InPartNode(inNodes(1), connectorNode)
  }

  @BeanProperty lazy val traitName = "OrInConnector"

  /**
   * Each branch's fragment is nested inside an anonymous instance of that branch's trait.
   */
  @BeanProperty lazy val codeFragment = s"""val name = "${connectorNode.name}"
       | val firstConnector = new ${first.traitName} {
       |   ${first.codeFragment}
       | }
       | val secondConnector = new ${second.traitName} {
       |   ${second.codeFragment}
       | }
     """.stripMargin

  lazy val graphFragment = first.graphFragment ++ "\n" + second.graphFragment

  lazy val allTaskNameSet: Set[String] = first.allTaskNameSet++second.allTaskNameSet

  /**
   * Merging into a set keeps a name shared by both branches only once, here and in the sets below.
   */
  @BeanProperty lazy val simpleTaskNameList : java.util.Set[String] =
    (first.simpleTaskNameList.asScala++second.simpleTaskNameList.asScala).toSet.asJava
  @BeanProperty lazy val miTaskNameList : java.util.Set[String] =
    (first.miTaskNameList.asScala++second.miTaskNameList.asScala).toSet.asJava
  @BeanProperty lazy val flowTaskNameList : java.util.Set[String] =
    (first.flowTaskNameList.asScala++second.flowTaskNameList.asScala).toSet.asJava
  @BeanProperty lazy val miFlowTaskNameList : java.util.Set[String] =
    (first.miFlowTaskNameList.asScala++second.miFlowTaskNameList.asScala).toSet.asJava
}
