/*
 * Builds the "and" side of a connector from the first two <in> children of the given element, each
 * parsed as an InPartNode for the same connector. Its generated code declares the connector name
 * plus one nested instance per part, while graph text and task-name sets merge both parts.
 */
package com.veltetro.relax.reader.flow

import collection.JavaConverters._
import scala.beans.BeanProperty
import java.util.{Set => JSet}
import xml.Node

class AndInPartNode(parentNode: Node, connectorNode:ConnectorNode) extends InConnectorNode {

  /**
   * Needs at least two <in> children, since index 1 throws otherwise; any later <in> is ignored.
   */
  val first = new InPartNode((parentNode \ "in")(0), connectorNode)
  val second = new InPartNode((parentNode \ "in")(1), connectorNode)

  @BeanProperty lazy val traitName: String = "AndInConnector"

  @BeanProperty lazy val codeFragment: String = {
    s"""val name = "${connectorNode.name}"
       | val firstConnector = new ${first.traitName} {
       |   ${first.codeFragment}
       | }
       | val secondConnector = new ${second.traitName} {
       |   ${second.codeFragment}
       | }
     """.stripMargin
  }

  lazy val graphFragment: String = {
    // Graph lines of the two parts are joined with a newline.
    first.graphFragment ++ "\n" + second.graphFragment
  }

  lazy val allTaskNameSet = first.allTaskNameSet ++ second.allTaskNameSet

  // Convenience
  @BeanProperty lazy val simpleTaskNameList: JSet[String] = (first.simpleTaskNameList.asScala ++ second.simpleTaskNameList.asScala).toSet.asJava
  @BeanProperty lazy val miTaskNameList: JSet[String] = (first.miTaskNameList.asScala ++ second.miTaskNameList.asScala).toSet.asJava
  @BeanProperty lazy val flowTaskNameList: JSet[String] = (first.flowTaskNameList.asScala ++ second.flowTaskNameList.asScala).toSet.asJava
  @BeanProperty lazy val miFlowTaskNameList: JSet[String] = (first.miFlowTaskNameList.asScala ++ second.miFlowTaskNameList.asScala).toSet.asJava
}
