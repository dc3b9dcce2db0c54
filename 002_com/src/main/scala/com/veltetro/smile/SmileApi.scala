/*
 * Answers read-only queries about flow metadata held in SmileModule.flowModuleNodes. Each lookup
 * flattens the flowList of every module node and picks flows by fully qualified name. When several
 * nodes declare the same name, the find-based methods use the first one. A missing flow, task or
 * net gives None or an empty list rather than an error.
 */
package com.veltetro.smile

import com.veltetro.smile.flow.{Flow, Task}

object SmileApi {

    def getFlowSupervisorRoleByFqFlowName(fqFlowName: String): Option[String] = {
        SmileModule.flowModuleNodes.flatMap(_.metadata.flowList).find(_.fqName == fqFlowName).map(_.supervisorRoleName)
    }

    def getTaskSupervisorRoleByFqTaskName(fqFlowName: String, taskName: String): Option[String] = {
        SmileModule.flowModuleNodes.flatMap(_.metadata.flowList).find(_.fqName == fqFlowName).flatMap(flow=>flow.findTask(taskName).map(_.supervisorRoleName))
    }

    def getAllManualRolesByFqFlowName(fqFlowName: String): List[(String, Task)] = {
        for {
            flowModule <- SmileModule.flowModuleNodes
            flow <- flowModule.metadata.flowList.distinct if flow.fqName == fqFlowName
            task <- flow.taskList
            manualTask <- task.ifManualTask
            // Yields one pair per distribution entry, so a manual task with two distributions
            // appears twice, and tasks that are not manual add nothing.
            distribution <- manualTask.distribution
        } yield {
            distribution.roleName -> manualTask
        }
    }

    def findFlow(fqFlowName:String): Option[Flow] = {
        SmileModule.flowModuleNodes.flatMap(_.metadata.flowList).find(_.fqName == fqFlowName)
    }

    def getNetNameList(fqFlowName:String) = {
        findFlow(fqFlowName).toList.flatMap(_.netMap.values)
    }

    def findTask(fqFlowName:String, taskName:String): Option[Task] ={
        findFlow(fqFlowName).flatMap(_.findTask(taskName))
    }

    def getAllTasks(fqFlowName:String):List[Task] = {
        SmileModule.flowModuleNodes.flatMap(_.metadata.flowList).find(_.fqName == fqFlowName) match {
            case Some(flow) =>
                flow.taskList
            case _ => Nil
        }
    }

    def getRealTasks(fqFlowName:String, netName:String):List[Task] = {
        val taskNames = SmileModule.flowModuleNodes.flatMap(_.metadata.flowList).find(_.fqName == fqFlowName) match {
            case Some(flow) =>
                // An unknown net name gives Nil, so the filter below returns an empty list.
                flow.netMap.get(netName).map(_.realTaskNameSet.toList).getOrElse(Nil)
            case _ => Nil
        }

        getAllTasks(fqFlowName).filter(task=>taskNames.contains(task.name))
    }
}
