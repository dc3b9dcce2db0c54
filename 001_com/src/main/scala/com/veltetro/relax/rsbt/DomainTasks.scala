/*
 * Builds a domain module's sbt settings by joining two TaskCreator command tasks, "eventHandler"
 * and "moduleCommands", for the given module.
 */
package com.veltetro.relax.rsbt

import sbt._

object DomainTasks
{

  def taskList(moduleName: String): Seq[Setting[_]] = {
    runTaskList(moduleName)
  }

  def runTaskList(moduleName: String): Seq[Setting[_]] = {

    TaskCreator.createModuleCommandTask(moduleName, "eventHandler", "event handler") ++
      TaskCreator.createModuleCommandTask(moduleName, "moduleCommands", "lists the module specific commands")

  }


}
