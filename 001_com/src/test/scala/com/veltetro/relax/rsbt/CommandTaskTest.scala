package com.veltetro.relax.rsbt

import java.io.File

import com.veltetro.relax.gen.GenSupport
import com.veltetro.relax.reader.ModuleNode
import org.scalatest.FunSuite
import sbt.Keys._
import sbt.internal.inc.Analysis
import sbt.internal.util.ConsoleLogger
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
    assert(task(app.getParentFile, "aboutProject").endsWith("task: (aboutProject) see above\n"))
  }

  test("a module input task that refuses its arguments fails under its own key with its reason (what sbt prints)") {
    assert(task(new File("."), "create-test-suite", "a", "b").endsWith("task: (createTestSuite) expected : create-test-suite <fragment>\n"))
  }
}

/**
 * The settings of TaskCreator.createSimpleCommandTask(args.head) (or of a module's create-test-suite) as sbt loads them
 * (the runtime classpath is this JVM's but sbt's slf4j binding), the rest of args parsed by the key's parser, the task run
 * by sbt's task engine; a failure shows as sbt reports it: the failing key and its message.
 */
object CommandTaskMain {
  def main(args: Array[String]): Unit = {
    val cp = sys.props("java.class.path").split(File.pathSeparator).toSeq.filterNot(_.contains("log4j-slf4j")).map(f => Attributed.blank(new File(f)))
    val module = ModuleNode.get(<module name="catalog" type="DATA" location="com.shop.catalog" category="server"/>, "core")
    val settings = (if (args.head == "create-test-suite") Seq(StandardServerModuleTasks.createTestSuiteTaskSetting(module))
      else TaskCreator.createSimpleCommandTask(args.head, "")) ++
      Seq(fullClasspath in Runtime := cp, compile in Compile := Analysis.Empty, sLog := ConsoleLogger())
    val data = TaskEngine.make(settings)
    val key = InputKey[Unit](args.head)
    val task = Parser.parse(args.tail.map(" " + _).mkString, data.get(key.scope, key.key).get.parser(null)).right.get
    val result = EvaluateTask.transformInc(TaskEngine.run(task))
    println("task: " + result.toEither.fold(inc => Incomplete.linearize(inc).collect {
      case Incomplete(Some(key: ScopedKey[_]), _, _, _, Some(e)) => s"(${key.key.label}) ${e.getMessage}"
    }.mkString, _ => "ok"))
  }
}
