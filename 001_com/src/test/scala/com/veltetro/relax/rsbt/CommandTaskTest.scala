package com.veltetro.relax.rsbt

import java.io.File

import com.veltetro.relax.gen.GenSupport
import org.scalatest.FunSuite
import sbt.Keys._
import sbt.internal.inc.Analysis
import sbt.internal.util.complete.Parser
import sbt._

import scala.sys.process.Process

/** A forked command task of the root project (TaskCreator), run as sbt defines and runs it, in the project dir. */
class CommandTaskTest extends FunSuite {

  // PWD as a shell sets it: the runtime's logging takes the application home from it
  private def task(dir: File, input: String*): String =
    Process(Seq("java", "-cp", sys.props("java.class.path"), CommandTaskMain.getClass.getName.stripSuffix("$")) ++ input, dir,
      "PWD" -> dir.getPath).!!

  test("aboutProject runs CommandStarter in a forked JVM; its output is seen, a failing fork fails the task") {
    val app = new File(java.nio.file.Files.createTempDirectory("command-task").toFile, "shop")
    GenSupport.commands(app.getParentFile, "new", "Shop")
    val out = task(app, "aboutProject")
    assert(out.contains("Release: Shop-0.1, built with smile-") && out.endsWith("task: ok\n"))
    assert(task(app.getParentFile, "aboutProject").endsWith("task: see above\n"))
  }
}

/**
 * The settings of TaskCreator.createSimpleCommandTask(args.head) compiled by Def.make (the runtime classpath is
 * this JVM's but sbt's slf4j binding), the rest of args parsed by the key's parser and the task run by sbt's task engine.
 */
object CommandTaskMain {
  def main(args: Array[String]): Unit = {
    val cp = sys.props("java.class.path").split(File.pathSeparator).toSeq.filterNot(_.contains("log4j-slf4j")).map(f => Attributed.blank(new File(f)))
    val settings = TaskCreator.createSimpleCommandTask(args.head, "") ++
      Seq(fullClasspath in Runtime := cp, compile in Compile := Analysis.Empty)
    val data = Def.make(settings)(Seq(_), _ => Nil, Def.showFullKey)
    val key = InputKey[Unit](args.head)
    val task = Parser.parse(args.tail.map(" " + _).mkString, data.get(key.scope, key.key).get.parser(null)).right.get
    println("task: " + TaskEngine.run(task).toEither.fold(Incomplete.allExceptions(_).head.getMessage, _ => "ok"))
  }
}
