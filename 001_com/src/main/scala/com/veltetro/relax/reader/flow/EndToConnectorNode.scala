/*
 * Supplies the end-of-flow connector's Scala code fragment, which aliases DD to the flow
 * document's class name, and a blank graph fragment.
 */
package com.veltetro.relax.reader.flow

import scala.beans.BeanProperty

class EndToConnectorNode(connectorNode: ConnectorNode) extends ToConnectorNode {

  val custom = false

  val allTaskNameSet = Set[String]()

  @BeanProperty
  lazy val traitName = "EndToConnector"

  @BeanProperty
  lazy val codeFragment = " type DD = " + connectorNode.netNode.flowNode.documentNode.justClassName

  @BeanProperty
  lazy val graphFragment = " "
}
