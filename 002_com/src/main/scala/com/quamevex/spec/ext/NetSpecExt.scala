/*
 * Resolves a net's tasks and roles through its owning flow, which is fetched by qualified flow
 * name on each call.
 */
package com.quamevex.spec.ext

import com.quamevex.spec.FlowSpecApi
import com.quamevex.spec.data.{FlowSpec, NetSpec, TaskSpec}

trait NetSpecExt {
  self: NetSpec =>
  def flowSpec: FlowSpec = FlowSpecApi.getFlowSpec(fqFlowName).get

  def taskList: List[TaskSpec] = {
    val taskNameSet: Set[String] = connectorList.flatMap(x => {
      x.taskNameSet
    }).toSet
    // Each connector task name must exist in the flow, and the set removes duplicates without
    // keeping order.
    taskNameSet.map(x => flowSpec.taskList.find(_.name == x).get).toList
  }

  def realTaskList: List[TaskSpec] = taskList.filter(_.isRealTask)

  def roleList: List[String] = {
    val tasks = taskList
    // Unlike the flow's roleNameSet, blank roles are kept here.
    val ret = Set(flowSpec.supervisorRole) ++ tasks.map(_.supervisorRole) ++ tasks.flatMap(_.role.toList)
    ret.toList
  }
}
