/*
 * Models one case of a select part: its name, doc text, guard expression and referenced tasks.
 * These combine into an if statement that returns the classes of the matching tasks.
 */
package com.veltetro.relax.reader.flow

import scala.collection.JavaConverters._
import scala.xml.Node
import scala.xml.NodeSeq.seqToNodeSeq

class SelectCaseNode(node: Node, selectPartNode: SelectPartNode) {

  @scala.beans.BeanProperty val name = (node \ "@name").text
  @scala.beans.BeanProperty val taskRefNameList: java.util.List[String] = (node \ "task-ref" map (node => (node \ "@name").text)).asJava
  @scala.beans.BeanProperty lazy val doclet = {
    val ret = (node \ "doc").text
    // An empty or missing doc element falls back to the case name.
    if (ret.length() == 0) this.name
    else ret
  }

  @scala.beans.BeanProperty lazy val expr = (node \ "expr").text.trim

  lazy val taskNodeList: java.util.List[TaskNode] = {
    // Finds tasks through the parent select part's connector; the first task with a matching name
    // wins.
    taskRefNameList.asScala.map(taskRefName =>
      selectPartNode.connectorNode.netNode.flowNode.allTaskNodes.asScala.find(taskNode => taskNode.name == taskRefName).get).asJava
  }

  /**
   * For example, expr a > 1 with tasks A and B gives if(a > 1) return List(A,B).
   */
  lazy val codeFragment = {
    "if(" + expr + ") return List(" + taskNodeList.asScala.map(_.metaDataJustClassName).mkString(",") + ")"
  }

}
