import sbt._
import sbt.Keys._
import com.veltetro.relax.{ProjectHome, RelaxHome}
import com.veltetro.relax.rsbt

// Written by the sbt command 'smile' (SMILE_HOME/template/build/2.play.application.build.scala.txt).
// Every 'smile' run rewrites this file: edits here are lost.
object ApplicationBuild {

  val prepare = TaskKey[Unit]("prepare", "generate the intermediate xml files from the k files")
  val generate = TaskKey[Unit]("generate", "generate the code from the intermediate xml files")

  // import-lib entries of the .ksmile file (SMILE_HOME/component/<lib>/lib.txt)
  val importLibDependencies: Seq[ModuleID] = Nil

  val commonSettings: Seq[Def.Setting[_]] = Seq(
    scalaVersion := "2.12.20",
    // com.veltetro alone from the local Maven repository, through the repository that project/plugins.sbt links
    resolvers += "local-maven" at ((ThisBuild / baseDirectory).value / "project/target/local-maven").toURI.toString,
    libraryDependencies += "com.veltetro" % "smile" % RelaxHome.RELAX_VERSION,
    libraryDependencies ++= importLibDependencies,
    // one Smile per JVM (SmilePerSuite starts and stops it), Guice 4.1 on JDK 17
    Test / fork := true,
    Test / javaOptions += "--add-opens=java.base/java.lang=ALL-UNNAMED"
  )

  val rootSettings: Seq[Def.Setting[_]] = commonSettings ++ Seq(
    commands ++= rsbt.Commands.list ++ rsbt.RelaxCommands.list ++ rsbt.ComponentCommands.list ++ rsbt.LibCommands.list ++ rsbt.BundleCommands.list
  ) ++ rsbt.RootProjectTasks.taskList(prepare, generate) ++ rsbt.PlayTasks.rootSettings

  // the first 'smile' writes .smile/version.entry, which Commands.initChecks reads
  val initChecks: State => State = { state =>
    if (new File(ProjectHome.versionFileName).exists) rsbt.Commands.initChecks(state) else state
  }

}
