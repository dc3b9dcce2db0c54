/*
 * Marks a connector with no <in> element, the flow start, which gives only a name declaration, a
 * blank graph fragment and no task names.
 */
package com.veltetro.relax.reader.flow

import scala.beans.BeanProperty

/*

start-in-connector: << no definition >>
 */
class StartInConnectorNode(connectorNode:ConnectorNode) extends InConnectorNode {

  @BeanProperty lazy val traitName: String = "StartInConnector"

  @BeanProperty lazy val codeFragment: String = "val name = \"" + connectorNode.name + "\" " + "\n"

  def graphFragment: String = {
    // ignore
    " "
  }

  def allTaskNameSet = Set[String]()
}
