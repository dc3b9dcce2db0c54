/*
 * Builds a module's sbt settings from two createModuleCommandTask calls, "projector" and
 * "moduleCommands", joined into one sequence.
 */
package com.veltetro.relax.rsbt

import TaskCreator.createModuleCommandTask

object QueryTasks {
  def taskList(moduleName: String): Seq[sbt.Def.Setting[_]] =
      runTaskList(moduleName)
    
  def runTaskList(moduleName: String) = {
    createModuleCommandTask(moduleName, "projector", "projector") ++
      createModuleCommandTask(moduleName, "moduleCommands", "lists the module specific commands")
  }
}
