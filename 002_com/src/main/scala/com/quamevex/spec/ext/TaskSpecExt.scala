/*
 * Answers questions about a task spec by comparing its type and distribution strings with fixed
 * values, and builds its qualified name and effective type.
 */
package com.quamevex.spec.ext

import com.quamevex.spec.FlowSpecApi
import com.quamevex.spec.data.{FlowSpec, TaskSpec}

trait TaskSpecExt {
  self: TaskSpec =>
  def flowSpec: FlowSpec = FlowSpecApi.getFlowSpec(fqFlowName).get

  def customTaskType: String = {
    // The first tasktype annotation overrides taskType.
    annotationEntryList.find(_.name == "tasktype").map(_.value).getOrElse(taskType)
  }

  /**
   * For example, flow a.b and task t give a.b.t.
   */
  def fqTaskName: String = fqFlowName + "." + name

  /**
   * A deferred NOP task is not pure, and no NOP task counts as real.
   */
  def isPureNopTask: Boolean = taskType == "NOP" && !isDeferred

  def isRealTask: Boolean = taskType != "NOP"

  def isManualTask: Boolean = taskType == "MANUAL"

  def isDistributionSystem: Boolean = distribution == "system"

  def isDistributionUser: Boolean = distribution == "user"

  def isDistributionSupervisor: Boolean = distribution == "supervisor"

  def isDistributionCustom: Boolean = distribution == "custom"
}
