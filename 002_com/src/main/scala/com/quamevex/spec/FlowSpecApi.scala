/*
 * Answers read-only queries over the flow application specs from FlowSpecReader: flows by fully
 * qualified name, plus their tasks, roles, nets, connectors and sub-flow links. Most queries walk
 * every app's flow list and keep each flow whose fqName equals the argument, so a name matched by
 * several flows contributes results from each. findFlow and getFlowSpec return only the first
 * match. The spec list is lazy, so the reader is first touched by the first query and every later
 * call reuses that list.
 */
package com.quamevex.spec

import com.quamevex.spec.data.{FlowSpec, TaskSpec}

object FlowSpecApi {

  /**
   * Read once, on first access, and reused by every query after that.
   */
  lazy val flowAppSpecList: List[FlowAppSpec] = FlowSpecReader.flowAppSpecList

  /**
   * Names come out in app order, then flow order within each app, and duplicates are kept.
   */
  lazy val getAllFqFlowNameList: List[String] = (
    for (flowAppSpec <- flowAppSpecList;
         flowSpec <- flowAppSpec.flowSpecList
    ) yield flowSpec.fqName
    )

  def getAllAppIds: List[String] = {
    flowAppSpecList.map(_.appId)
  }

  def getFlowSpec(fqFlowName: String): Option[FlowSpec] = {
    (for (flowAppSpec <- flowAppSpecList;
          flowSpec <- flowAppSpec.flowSpecList
          if flowSpec.fqName == fqFlowName) yield flowSpec).headOption
  }

  def getAllRolesByFqFlowName(fqFlowName: String): List[String] = (
    for (flowAppSpec <- flowAppSpecList;
         flowSpec <- flowAppSpec.flowSpecList
         if flowSpec.fqName == fqFlowName;
         role <- flowSpec.roleNameSet
    ) yield role
    )

  /**
   * Tasks whose subFlow yields nothing are dropped; each remaining task becomes a pair, so a task
   * "approve" that runs flow "a.b" gives ("approve", "a.b").
   */
  def getAllFlowTaskListForFlow(fqFlowName: String): List[(String, String)] = (
    for (flowAppSpec <- flowAppSpecList;
         flowSpec <- flowAppSpec.flowSpecList
         if flowSpec.fqName == fqFlowName;
         taskSpec <- flowSpec.taskList;
         subFlow <- taskSpec.subFlow
    ) yield taskSpec.name -> subFlow.fqflowName
    )

  def getAllFqSubFlowNames(fqFlowName: String): List[String] = getAllFlowTaskListForFlow(fqFlowName).map(_._2)

  def getAllFlowTaskListForNet(fqFlowName: String, netName: String): List[(String, String)] = (
    for (flowAppSpec <- flowAppSpecList;
         flowSpec <- flowAppSpec.flowSpecList
         if flowSpec.fqName == fqFlowName;
         netSpec <- flowSpec.netList
         if netSpec.name == netName;
         netTaskSpec <- netSpec.taskList;
         subFlow <- netTaskSpec.subFlow
    ) yield netTaskSpec.name -> subFlow.fqflowName
    )

  def getNetNameList(fqFlowName: String): List[String] = (
    for (flowAppSpec <- flowAppSpecList;
         flowSpec <- flowAppSpec.flowSpecList
         if flowSpec.fqName == fqFlowName;
         netName <- flowSpec.netNameList
    ) yield netName
    )

  /**
   * If two nets in the matched flows share a name, toMap keeps the role list of the later one.
   */
  def getNetAllRoleMapByFqFlowName(fqFlowName: String): Map[String, List[String]] = (
    for (flowAppSpec <- flowAppSpecList;
         flowSpec <- flowAppSpec.flowSpecList
         if flowSpec.fqName == fqFlowName;
         netSpec <- flowSpec.netList
    ) yield (netSpec.name, netSpec.roleList)
    ).toMap

  def getNetNameLabelList(fqFlowName: String): List[(String, String)] = (
    for (flowAppSpec <- flowAppSpecList;
         flowSpec <- flowAppSpec.flowSpecList
         if flowSpec.fqName == fqFlowName;
         (netName, netLabel) <- flowSpec.netNameLabelList
    ) yield (netName, netLabel)
    )

  /**
   * Only connectors whose isWaitable is true are named; an unknown flow or net gives an empty
   * list.
   */
  def getWaitableConnectorList(fqFlowName: String, netName: String): List[String] = (
    for (flowAppSpec <- flowAppSpecList;
         flowSpec <- flowAppSpec.flowSpecList
         if flowSpec.fqName == fqFlowName;
         netSpec <- flowSpec.netList
         if netSpec.name == netName;
         connector <- netSpec.connectorList
         if connector.isWaitable
    ) yield connector.name
    )

  def getAllTasksForNet(fqFlowName: String, netName: String): List[TaskSpec] = (
    for (flowAppSpec <- flowAppSpecList;
         flowSpec <- flowAppSpec.flowSpecList
         if flowSpec.fqName == fqFlowName;
         netSpec <- flowSpec.netList
         if netSpec.name == netName;
         task <- netSpec.taskList
    ) yield task
    )


  def findFlow(fqFlowName: String): Option[FlowSpec] = {
    flowAppSpecList.flatMap(_.flowSpecList).find(flowSpec => flowSpec.fqName == fqFlowName)
  }

  def findTask(fqFlowName: String, taskName: String): Option[TaskSpec] = {
    findFlow(fqFlowName).flatMap(_.findTask(taskName))
  }

  /**
   * Searches every flow of every app and returns the first task whose fqTaskName matches, in app
   * order then flow order.
   */
  def findTask(fqTaskName: String): Option[TaskSpec] = {
    flowAppSpecList.flatMap(_.flowSpecList).flatMap(_.taskList).find(taskSpec => taskSpec.fqTaskName == fqTaskName)
  }

  def getAllTasks(fqFlowName: String): List[TaskSpec] = findFlow(fqFlowName).toList.flatMap(_.taskList)

  /**
   * Real-task names from the net are used to pick from the flow-level task list, so the returned
   * specs are the flow's TaskSpec instances, not the net's; an unknown net gives an empty list.
   */
  def getRealTasks(fqFlowName: String, netName: String): List[TaskSpec] = {
    val taskNames = getAllTasksForNet(fqFlowName, netName).filter(_.isRealTask).map(_.name)
    getAllTasks(fqFlowName).filter(task => taskNames.contains(task.name))
  }

  def getFlowSupervisorRoleByFqFlowName(fqFlowName: String): Option[String] = {
    findFlow(fqFlowName).map(_.supervisorRole)
  }

  def getTaskSupervisorRoleByFqTaskName(fqFlowName: String, taskName: String): Option[String] = {
    findTask(fqFlowName, taskName).map(_.supervisorRole)
  }

  /**
   * Each manual task must carry a role, because role.get throws NoSuchElementException on None.
   */
  def getAllManualRolesByFqFlowName(fqFlowName: String): List[(String, TaskSpec)] = (
    for (flowAppSpec <- flowAppSpecList;
         flowSpec <- flowAppSpec.flowSpecList
         if flowSpec.fqName == fqFlowName;
         task <- flowSpec.taskList
         if task.isManualTask
    ) yield (task.role.get, task)
    )
}
