/*
 * Parses a select element into default task refs, let bindings and case children. Each case gets
 * this part as its parent, so it can reach the flow's task list. Default refs resolve lazily to
 * TaskNodes and render as a List fragment of their class names.
 */
package com.veltetro.relax.reader.flow

import scala.collection.JavaConverters._
import scala.xml.Node
import com.veltetro.relax.reader.data.DataPropertyNode
import scala.xml.NodeSeq.seqToNodeSeq

class SelectPartNode(node: Node, val connectorNode: ConnectorNode) {

  @scala.beans.BeanProperty val defaultTaskRefNameList: java.util.List[String] = (node \ "default-task-ref" map (node => (node \ "@name").text)).asJava
  @scala.beans.BeanProperty val computedNodes: java.util.List[DataPropertyNode] = (node \ "let" map (node => new DataPropertyNode(node))).asJava

  lazy val defaultTaskNodeList: java.util.List[TaskNode] = {
    defaultTaskRefNameList.asScala.map(defaultTaskRefName =>
      connectorNode.netNode.flowNode.allTaskNodes.asScala.find(taskNode => taskNode.name == defaultTaskRefName).get).asJava
  }

  /**
   * With no default refs, this yields " List()".
   */
  lazy val defaultCodeFragment = {
    " List(" + defaultTaskNodeList.asScala.map(_.metaDataJustClassName).mkString(",") + ")"
  }

  /**
   * Passing this during construction is fine, because cases only use the parent inside their lazy
   * members.
   */
  @scala.beans.BeanProperty val caseNodes: java.util.List[SelectCaseNode] = (node \ "case" map (node => new SelectCaseNode(node, this))).asJava

  /**
   * Union of default and case task names; a name used in several places appears once.
   */
  lazy val allTaskNameSet: Set[String] = Set(defaultTaskRefNameList.asScala: _*) ++ caseNodes.asScala.flatMap(_.taskRefNameList.asScala)

}
