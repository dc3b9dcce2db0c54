package com.veltetro.relax.reader.flow

import scala.beans.BeanProperty
import xml.Node

/*

connector: (<in> & <to>?)

   <connector name="connector-name">
      (to-node |
       <to>
         (task-ref
           -- or --
           <depends-on-flow-ref wake-up="wake-up"/>)
         or
         complete
       </to>)?
      <in in-composite="and|or"?>
        task-ref |
        depends-on-flow-ref
      </in>

   </connector>

 */
class ConnectorNode(node:Node, @BeanProperty val netNode:NetNode) {

  @BeanProperty val name = (node \ "@name").text

  /**
   * Only the first <to> child is used; any further ones are ignored.
   */
  @BeanProperty val toConnectorNode = {
    val x = (node \ "to")
    // If there is no 'to' then it has to be a flow end node
    if (x.isEmpty) {
      new EndToConnectorNode(this)
    } else {
      new ToPartNode(x(0), this)
    }
  }

  @BeanProperty lazy val inConnectorNode = {
    val x = (node \ "in")
    if (x.isEmpty) {
      // this has to be a start node
      new StartInConnectorNode(this)
    } else if (x.size == 1) {
      // task-ref or depends-on-flow-ref
      new InPartNode(x(0), this)
    } else {
      // Combo
      if ((node \ "@in-composite").text.trim == "and") {
        // The whole connector element is passed so the part can read its own <in> children.
        new AndInPartNode(node, this)
      } else {
        new OrInPartNode(node, this)
      }
    }
  }

  /**
   * Reading this forces the lazy inConnectorNode.
   */
  def allTaskNameSet = inConnectorNode.allTaskNameSet ++ toConnectorNode.allTaskNameSet

  @BeanProperty lazy val metaDataJustClassName = name + "Connector"

  /**
   * No separator is inserted between packageName and the class name, e.g. name "x" gives
   * packageName + "xConnector".
   */
  @BeanProperty lazy val fqMetaDataClassName = netNode.flowNode.packageName + metaDataJustClassName

  /**
   * True exactly when inConnectorNode is not a StartInConnectorNode.
   */
  @BeanProperty lazy val notStart: Boolean = (!(node \ "in").isEmpty)

  @BeanProperty lazy val notEnd: Boolean = (!(node \ "to").isEmpty)
}
