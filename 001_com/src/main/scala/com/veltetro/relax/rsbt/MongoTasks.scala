/*
 * Builds a module's sbt settings: a "collection" task and a "moduleCommands" task that lists
 * module commands, concatenated.
 */
package com.veltetro.relax.rsbt

import TaskCreator.createModuleCommandTask

object MongoTasks {
  def taskList(moduleName: String): Seq[sbt.Def.Setting[_]] =
      runTaskList(moduleName)
    
  def runTaskList(moduleName: String) = {
    createModuleCommandTask(moduleName, "collection", "collection") ++
      createModuleCommandTask(moduleName, "moduleCommands", "lists the module specific commands")
  }
}
