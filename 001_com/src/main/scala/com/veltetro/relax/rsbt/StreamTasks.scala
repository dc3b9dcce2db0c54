/*
 * Turns a named stream module into sbt settings: a task that logs the name of each event node the
 * module defines, plus module command tasks built by TaskCreator. The module is read when the
 * settings are built, and the returned settings do nothing until added to a project.
 */
package com.veltetro.relax.rsbt

import com.veltetro.relax.reader.stream.{StreamModuleReader, StreamModuleRootNode}
import sbt.Keys._
import sbt._

object StreamTasks {

  def taskList(moduleName: String): Seq[Def.Setting[_]] = {
    compileTaskList(moduleName) ++
      runTaskList(moduleName)
  }

  def compileTaskList(moduleName: String): Seq[Def.Setting[_]] = {

    // The module is read now, once, so each task sees this snapshot rather than rereading it when
    // run.
    val moduleRootNode = StreamModuleReader.getStreamModuleRootNode(moduleName)

    // The key is dropped; only the setting is needed for the returned sequence.
    lazy val (_, generateGraphTaskSetting) = generateEventGraphTaskSetting(moduleRootNode)

    Seq(
      generateGraphTaskSetting
    )
  }

  def runTaskList(moduleName: String): Seq[Def.Setting[_]] = {
    // Each call yields settings for one command name and description.
    TaskCreator.createModuleCommandTask(moduleName, "stream", "stream") ++
      TaskCreator.createModuleCommandTask(moduleName, "event", "event") ++
      TaskCreator.createModuleCommandTask(moduleName, "replication", "replication") ++
      TaskCreator.createModuleCommandTask(moduleName, "moduleCommands", "lists the module specific commands") ++
      TaskCreator.createModuleCommandTask(moduleName, "my", "this is my commands")
  }

  def generateEventGraphTaskSetting(streamModuleRootNode: StreamModuleRootNode): (TaskKey[Unit], Def.Setting[Task[Unit]]) = {
    val prepareTaskKey = TaskKey[Unit]("gen-event-graph", "gen-event")
    // The body runs only when the task executes, logging through that task's stream logger.
    val setting = prepareTaskKey := {
      val stream = streams.value
      import scala.collection.JavaConverters._
      streamModuleRootNode.eventNodes.asScala.foreach(eventNode => stream.log.info("event :   " + eventNode.name))
    }
    (prepareTaskKey, setting)
  }
}
