/*
 * Reads the name attribute of each task-ref child, then lazily resolves those names to TaskNodes
 * from the flow reached through the connector.
 */
package com.veltetro.relax.reader.flow

import scala.collection.JavaConverters._
import scala.xml.Node
import scala.xml.NodeSeq.seqToNodeSeq

class OutPartNode(node: Node, connectorNode: ConnectorNode) {

  @scala.beans.BeanProperty val taskRefNameList: java.util.List[String] = (node \ "task-ref" map { node => (node \ "@name").text}).asJava

  @scala.beans.BeanProperty lazy val taskNodes: java.util.List[TaskNode] = {
    // Keeps the order of the references; a name with no matching task makes get throw
    // NoSuchElementException.
    taskRefNameList.asScala.map(taskName =>
      connectorNode.netNode.flowNode.allTaskNodes.asScala.find(taskNode => taskNode.name == taskName).get
    ).asJava
  }

}
