/*
 * Builds the sbt settings for a data module, which is a single "hello" task that logs the module's
 * name and prints a greeting.
 */
package com.veltetro.relax.rsbt

import com.veltetro.relax.reader.{SmileXml, DataModuleNode}
import sbt.Keys._
import sbt._

object DataTasks
{

  def taskList(moduleName: String): Seq[Setting[_]] = {
    compileTaskList(moduleName)
  }

  def compileTaskList(moduleName: String): Seq[Setting[_]] = {
    // The cast throws ClassCastException if the module is not a DataModuleNode, and only the
    // setting from the returned pair is kept.
    lazy val helloTaskSetting = createHelloTaskSetting(SmileXml.getModuleNode(moduleName).asInstanceOf[DataModuleNode])._2

    Seq(helloTaskSetting)
  }

  // Hello
  // ==============================================================
  def createHelloTaskSetting(moduleNode: DataModuleNode) = {
    val helloTaskKey = TaskKey[Unit]("hello", "Hello there")

    (helloTaskKey, helloTaskKey := {
      val stream = streams.value
      stream.log.info("calling hello for " + moduleNode.name)
      println("hi there")
    })
  }

}
