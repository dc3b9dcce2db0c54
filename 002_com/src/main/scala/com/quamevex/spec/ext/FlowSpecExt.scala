/*
 * Builds lookups over a flow spec: net names and labels, the roles in use, task lookup by name,
 * and a net's initial document schema decorator.
 */
package com.quamevex.spec.ext

import com.quamevex.spec.data.{FlowSpec, TaskSpec}

trait FlowSpecExt {
  self: FlowSpec =>

  def netNameList: List[String] = netList.map(_.name)

  def netNameLabelList: List[(String, String)] = netList.map(x => (x.name, x.netLabel))

  /**
   * This is computed once at construction, and only blank task roles are dropped.
   */
  val roleNameSet: Set[String] =
    Set(supervisorRole) ++
      taskList.map(_.supervisorRole) ++
      taskList.flatMap(_.role.toList).filterNot(_ == "")

  def findTask(taskName: String): Option[TaskSpec] = taskList.find(_.name == taskName)

  def initDocumentSchemaDecorator(netName: String): String = {
    // An unknown net name yields "{}".
    netList.find(_.name == netName).map(_.initDocumentSchemaDecorator).getOrElse("{}")
  }
}
