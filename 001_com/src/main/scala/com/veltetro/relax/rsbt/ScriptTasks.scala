package com.veltetro.relax.rsbt

import sbt.Def.Setting
import sbt.Keys._
import sbt._

object ScriptTasks {

  def taskList(moduleName: String): Seq[Setting[_]] = compileTaskList(moduleName) ++ runTaskList(moduleName)

  /**
   * Forks run for every project these settings are added to; without forking, run does not work
   * properly.
   */
  def compileTaskList(moduleName: String): Seq[Setting[_]] = {

    //TODO avoid having to set 'fork in run := true', to 'false' does not work properly
    Seq(fork in run := true)
  }

  /**
   * Both commands are created per module, scoped by moduleName.
   */
  def runTaskList(moduleName: String): Seq[Setting[_]] = {

    //TODO add watch project module commands to support tab completion
    //TODO write project specific check list, derivation graph of action/process must contain all leaf nodes

    TaskCreator.createModuleCommandTask(moduleName, "script", "script") ++
      TaskCreator.createModuleCommandTask(moduleName, "moduleCommands", "lists the module specific commands")
  }

}
