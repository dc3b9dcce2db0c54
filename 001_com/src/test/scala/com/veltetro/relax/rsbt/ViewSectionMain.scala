package com.veltetro.relax.rsbt

import com.veltetro.relax.reader.{SmileXml, ViewModuleNode}
import sbt.internal.util.{ConsoleLogger, ConsoleOut}

/** `export|import <view module> <arg>`: the export-section / import-section work of ViewTasks, in the project dir */
object ViewSectionMain {
  def main(args: Array[String]): Unit = {
    val Array(what, module, arg) = args
    val node = SmileXml.getModuleNode(module).asInstanceOf[ViewModuleNode]
    val log = ConsoleLogger(ConsoleOut.systemOut)
    if (what == "export") ViewTasks.exportSection(node, Seq(arg), log) else ViewTasks.importSection(node, Seq(arg), log)
  }
}
