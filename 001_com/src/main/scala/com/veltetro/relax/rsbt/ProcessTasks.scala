/*
 * Joins a module's compile and run settings. The compile part is empty, so the result holds only
 * the "reactor" and "moduleCommands" tasks from createModuleCommandTask.
 */
package com.veltetro.relax.rsbt

import TaskCreator.createModuleCommandTask

object ProcessTasks {
  def taskList(moduleName: String): Seq[sbt.Def.Setting[_]] =
      compileTaskList(moduleName) ++
      runTaskList(moduleName)

  def compileTaskList(moduleName: String): Seq[sbt.Def.Setting[_]] = {
    Seq()
  }          
    
  def runTaskList(moduleName: String) = {
    createModuleCommandTask(moduleName, "reactor", "reactor") ++
      createModuleCommandTask(moduleName, "moduleCommands", "lists the module specific commands")
  }
}
