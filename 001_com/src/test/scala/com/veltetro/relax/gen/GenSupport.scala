package com.veltetro.relax.gen

import java.io.File
import java.net.URLClassLoader
import java.nio.file.Files

import com.veltetro.relax.reader.SmileXml
import com.veltetro.relax.rsbt.{SmileBuildMain, StandardServerModuleTasks}
import sbt.IO
import sbt.io.syntax._
import sbt.internal.util.{ConsoleLogger, ConsoleOut}

import scala.reflect.internal.util.Position
import scala.sys.process.Process
import scala.tools.nsc.reporters.StoreReporter
import scala.tools.nsc.{Global, Settings}

/**
 * Generated-code harness. `generate("shop")` makes a project with `smile new`, lays the sample
 * src/test/resources/codegen/shop/ over it (its k/<Name>.ksmile names the project): first the .ksmile, then
 * `smile` (module creation), then the rest (the module files), then every module's prepare and generate
 * as the module tasks do; each step in a JVM of
 * its own started in the project directory (ProjectHome and SmileXml hold one project per JVM).
 * `compile(dirs)` compiles the Scala files below dirs with scalac against the test classpath (runtime
 * included) and fails with the compiler's messages.
 */
object GenSupport {

  private def java(dir: File, main: String, args: String*): String = {
    val out = new StringBuilder
    val log = scala.sys.process.ProcessLogger(l => out.append(l).append('\n'))
    val rc = Process(Seq("java", "-Dsbt.log.noformat=true", "-DSMILE_HOME=" + sys.props("SMILE_HOME"), "-cp", sys.props("java.class.path"),
      main) ++ args, dir).!(log)
    if (rc != 0) throw new RuntimeException(s"$main ${args.mkString(" ")} failed in $dir:\n$out")
    out.toString
  }

  /** the plugin's sbt commands (e.g. "smile", "moduleList") run in the project dir; returns their output */
  def commands(app: File, args: String*): String = java(app, SmileBuildMain.getClass.getName.stripSuffix("$"), args: _*)

  /** prepare then generate of every sbt module (force as `prepare-force`/`generate-force` do); returns the output */
  def prepareGenerate(app: File, force: Boolean = false): String = java(app, GenMain.getClass.getName.stripSuffix("$"), force.toString)

  /** the module task `<module>/create-test-suite <fragment>` (its private worker, called as the input task does) */
  def createTestSuite(app: File, module: String, fragment: String): String =
    java(app, GenMain.getClass.getName.stripSuffix("$"), "createTestSuite", module, fragment)

  /** a new project from the sample codegen/<sample>, modules created, prepared and generated */
  def generate(sample: String): File = {
    val from = new File(getClass.getResource("/codegen/" + sample).toURI)
    val name = new File(from, "k").listFiles.map(_.getName).find(_.endsWith(".ksmile")).get.stripSuffix(".ksmile")
    val parent = Files.createTempDirectory("gen-" + sample).toFile
    java(parent, SmileBuildMain.getClass.getName.stripSuffix("$"), "new", name)
    val app = new File(parent, name.toLowerCase)
    IO.copyFile(new File(from, s"k/$name.ksmile"), new File(app, s"k/$name.ksmile"))
    commands(app, "smile")
    IO.copyDirectory(from, app, overwrite = true)
    prepareGenerate(app)
    app
  }

  /** src-gen, src and test of every module below app/modules that has them */
  def moduleDirs(app: File): Seq[File] =
    for {
      group <- IO.listFiles(new File(app, "modules")).toSeq.sortBy(_.getName)
      module <- IO.listFiles(group).toSeq.sortBy(_.getName)
      dir <- Seq("src-gen", "src", "test").map(new File(module, _)) if dir.isDirectory
    } yield dir

  /** compiles every .scala file below dirs; a class loader over the output (parent: the test classpath) */
  def compile(dirs: File*): ClassLoader = {
    val out = Files.createTempDirectory("gen-classes").toFile
    val settings = new Settings(e => throw new RuntimeException(e))
    settings.classpath.value = sys.props("java.class.path")
    settings.outputDirs.setSingleOutput(out.getPath)
    settings.nowarn.value = true
    val reporter = new StoreReporter
    val global = new Global(settings, reporter)
    val files = dirs.flatMap(d => (d ** sbt.io.GlobFilter("*.scala")).get).map(_.getPath).sorted
    new global.Run().compile(files.toList)
    val errors = reporter.infos.filter(_.severity == reporter.ERROR)
    if (errors.nonEmpty)
      throw new AssertionError(errors.map(i => where(i.pos) + i.msg).mkString("scalac:\n", "\n", ""))
    new URLClassLoader(Array(out.toURI.toURL), getClass.getClassLoader)
  }

  private def where(pos: Position) =
    if (pos.isDefined) s"${pos.source.path}:${pos.line}: ${pos.lineContent.trim}\n  " else ""
}

/** prepare and generate of every sbt module, in the order of smile.xml, as the module tasks call them */
object GenMain {
  def main(args: Array[String]): Unit = {
    val log = ConsoleLogger(ConsoleOut.systemOut)
    if (args.head == "createTestSuite") {
      val tasks = StandardServerModuleTasks.getClass
      val worker = tasks.getDeclaredMethods.find(_.getName.endsWith("createTestSuite")).get
      worker.setAccessible(true)
      worker.invoke(StandardServerModuleTasks, args(2), SmileXml.getModuleNode(args(1)), log)
      return
    }
    val force = args.head.toBoolean
    val modules = SmileXml.allSbtModuleNodeList
    modules.foreach(_.prepare(log, force))
    modules.foreach(_.generate(log, force))
    println("generated: " + modules.map(_.name).mkString(", "))
  }
}
