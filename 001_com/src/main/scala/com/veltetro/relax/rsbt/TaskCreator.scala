/*
 * Defines sbt input tasks that run a main class in a separate, forked JVM. Each task splits its
 * space-separated arguments into "-D" JVM options and program arguments, then builds one java
 * command line from the add-opens flags, the runtime classpath, those options, the main class and
 * the program arguments. Output goes to sbt's stdout, and a nonzero exit code fails the task. Each
 * factory returns two settings: the task itself and a redefinition that makes it run after
 * Compile's compile.
 */
package com.veltetro.relax.rsbt

import com.veltetro.Relax._
import com.veltetro.relax.reader.SmileXml
import sbt.{ForkOptions, InputKey, _}
import sbt.Keys._

object TaskCreator {
  // what Guice 4.1 (Play 2.6) needs on JDK 17 in the forked JVM
  private val addOpens = Seq("--add-opens", "java.base/java.lang=ALL-UNNAMED")

  def createRunTask(key: String, desc: String, fqMainClassName: String): Seq[Def.Setting[_]] = {
    val theKey = InputKey[Unit](key, desc)
    val theSetting = theKey := {
      val args = Def.spaceDelimited("<arg>").parsed
      // "-D" options go to the forked JVM, everything else to the main class
      val (argsOptions, otherArgs) = args.partition(_.startsWith("-D"))
      val options = ForkOptions().withOutputStrategy(StdoutOutput)
      val cp = (fullClasspath in Runtime).value.map(_.data.getAbsolutePath)
      val arguments =
        // JVM options must come before the main class name, because java passes everything after
        // it to the program; the classpath is joined with the host's path separator.
        addOpens ++ Seq("-cp", cp.mkString(System.getProperty("path.separator"))) ++
          argsOptions ++ Seq(fqMainClassName) ++ otherArgs
      val ret = Fork.java(options, arguments)
      // The forked process has already written its errors to stdout, so the message only points
      // back to them.
      if (ret != 0) sys.error(s"see above")
    }
    // The second setting wraps the first, so it must come after it in the sequence.
    Seq(theSetting, theKey := theKey.dependsOn(compile in Compile).evaluated)
  }

  def createSimpleCommandTask(key: String, desc: String): Seq[Def.Setting[_]] = {
    val fqCommandClass = "com.veltetro.smile.command.CommandStarter"

    val theKey = InputKey[Unit](key, desc)
    val theSetting = theKey := {
      val args = Def.spaceDelimited("<arg>").parsed
      // "-D" options go to the forked JVM, everything else to the command
      val (argsOptions, otherArgs) = args.partition(_.startsWith("-D"))
      val options = ForkOptions().withOutputStrategy(StdoutOutput)
      val cp = (fullClasspath in Runtime).value.map(_.data.getAbsolutePath)
      val arguments =
        addOpens ++ Seq("-cp", cp.mkString(System.getProperty("path.separator"))) ++
          argsOptions ++ Seq(fqCommandClass, key) ++ otherArgs
      val ret = Fork.java(options, arguments)
      if (ret != 0) sys.error(s"see above")
    }
    Seq(theSetting, theKey := theKey.dependsOn(compile in Compile).evaluated)
  }

  def createModuleCommandTask(moduleName: String, key: String, desc: String): Seq[Def.Setting[_]] = {
    val moduleNode = SmileXml.getModuleNode(moduleName)

    val fqCommandClass = "com.veltetro.smile.command.CommandStarter"

    // keys of non-sbt modules are prefixed with the module name
    val theKey = if (moduleNode.isSbtModule)
      InputKey[Unit](key, desc)
    else
      InputKey[Unit](moduleName.smallize + "__" + key, desc)
    val theSetting = theKey := {
      val args = Def.spaceDelimited("<arg>").parsed
      // "-D" options go to the forked JVM, everything else to the command
      val (argsOptions, otherArgs) = args.partition(_.startsWith("-D"))
      val options = ForkOptions().withOutputStrategy(StdoutOutput)
      val cp = (fullClasspath in Runtime).value.map(_.data.getAbsolutePath)
      val arguments =
        addOpens ++ Seq("-cp", cp.mkString(System.getProperty("path.separator"))) ++
          argsOptions ++ Seq(fqCommandClass, moduleName + "/" + key) ++ otherArgs
      val ret = Fork.java(options, arguments)
      if (ret != 0) sys.error(s"see above")
    }
    Seq(theSetting, theKey := theKey.dependsOn(compile in Compile).evaluated)
  }
}
