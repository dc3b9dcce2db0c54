/*
 * Builds a search module's sbt settings from one "moduleCommands" task created through
 * TaskCreator.
 */
package com.veltetro.relax.rsbt

import sbt.Def.Setting
import sbt._

object SearchTasks {

  /**
   * Unlike ScriptTasks, this adds no compile settings, so it returns exactly what runTaskList
   * returns.
   */
  def taskList(moduleName: String): Seq[Setting[_]] = runTaskList(moduleName)

  def runTaskList(moduleName: String): Seq[Setting[_]] = {

    TaskCreator.createModuleCommandTask(moduleName, "moduleCommands", "lists the module specific commands")
  }
}
