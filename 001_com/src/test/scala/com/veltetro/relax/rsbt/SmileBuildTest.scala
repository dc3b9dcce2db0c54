/*
 * Drives the plugin's project generator and sbt commands end to end on one throwaway project. The
 * first test creates the project with `new`, rewrites its .ksmile and runs `smile`, then checks
 * the generated build, sources and release scripts. The second test runs the other registered
 * commands on that same project. SmileBuildMain is what each run launches: it hands `new` to
 * JConsole, or folds the given command lines over a bare sbt State and prints what is still
 * queued. The second test needs the files the first leaves behind, so both must run in declaration
 * order in one suite instance.
 */
package com.veltetro.relax.rsbt

import java.io.File
import java.nio.file.Files

import com.veltetro.relax.JConsole
import org.scalatest.FunSuite
import sbt.internal.util.{AttributeMap, ConsoleOut, GlobalLogging, MainAppender}
import sbt.{Command, IO, State}

import scala.sys.process.Process

/**
 * `smile new Shop`, then the plugin's sbt commands as the rendered build registers them, each run in
 * a JVM of its own started in the project directory (ProjectHome and SmileXml hold one project per
 * JVM).
 */
class SmileBuildTest extends FunSuite {

  /**
   * Both tests work in this one temporary tree; `new Shop` run in parent creates the project in
   * the lowercase directory shop, which app names.
   */
  private val parent = Files.createTempDirectory("smile-build").toFile
  private val app = new File(parent, "shop")

  /**
   * Reads a generated file by its path relative to the project root.
   */
  private def read(path: String) = IO.read(new File(app, path))

  test("smile writes smile.xml, the build below the marker, ApplicationBuild.scala and the new modules, then reloads") {
    SmileBuildMain.run(parent, "new", "Shop")
    // With only the template's project file, smile asks for a reload but does not create a modules
    // directory yet.
    assert(SmileBuildMain.run(app, "smile").endsWith("queued: reload\n") && !new File(app, "modules").exists)
    // Replaces the project file with one data, one stream and one domain module in section core,
    // plus a component and a bundle, so the next smile run has modules to generate.
    IO.write(new File(app, "k/Shop.ksmile"),
      """project shop version 0.1
        |component api version 1.0 (orders)
        |section core {
        |  data catalog location com.shop.catalog
        |  stream events location com.shop.events depends-on (catalog)
        |  domain orders location com.shop.orders depends-on (events, catalog)
        |}
        |bundle backend (orders)
        |""".stripMargin)
    val smile = SmileBuildMain.run(app, "smile")
    assert(smile.endsWith("queued: reload\n"))
    assert(read("conf/smile.xml").contains("""<module name="orders" display-name="orders" sbt-module="true" import-component="" version="SNAPSHOT" location="com.shop.orders" type="DOMAIN""""))
    val build = read("build.sbt")
    // Aggregate and dependsOn list the modules in the order the section declares them: catalog,
    // events, orders.
    assert(build.startsWith("name := \"shop\"") && build.contains(
      """  .aggregate(catalogProject, eventsProject, ordersProject)
        |  .dependsOn(catalogProject, eventsProject, ordersProject)
        |
        |Global / onLoad := (Global / onLoad).value andThen ApplicationBuild.initChecks
        |""".stripMargin))
    // The orders project depends on its modules in the order its depends-on list gives them,
    // events then catalog, not sorted.
    assert(build.contains(
      """lazy val ordersProject = com.veltetro.relax.rsbt.Project("orders", "SNAPSHOT")
        |  .settings(ApplicationBuild.ordersSettings: _*)
        |  .dependsOn(eventsProject,catalogProject)
        |""".stripMargin))
    val scala = read("project/ApplicationBuild.scala")
    assert(scala.contains("commands ++= rsbt.Commands.list ++ rsbt.RelaxCommands.list ++ rsbt.ComponentCommands.list ++ rsbt.LibCommands.list ++ rsbt.BundleCommands.list"))
    assert(scala.contains(") ++ rsbt.RootProjectTasks.taskList(prepare, generate)"))
    // events is the stream module, so its settings add the stream tasks to the common compile
    // tasks.
    assert(scala.contains(
      """  lazy val eventsSettings: Seq[Def.Setting[_]] = commonSettings ++
        |    rsbt.StandardServerModuleTasks.compileTaskList("events", prepare, generate) ++
        |    rsbt.StreamTasks.taskList("events")
        |""".stripMargin))
    // Each module kind leaves its own files: the data and stream modules a k file, the domain
    // module a conf file and a source tree from its location com.shop.orders, and the component a
    // readme.
    assert(Seq("k/core/catalog.kdata", "k/core/events.kstream", "modules/core/orders/conf/orders.conf", "modules/core/orders/src/com/shop/orders",
      "component/api/readme.txt").forall(new File(app, _).exists))
    assert(read("modules/core/events/conf/events.xml").contains("<stream-module name=\"events\">"))
    assert(read(".smile/version.entry") == "4.1.1")
    // The backend bundle yields an executable start script and a launcher that forwards all its
    // arguments.
    assert(new File(app, "release/backend/start-server.sh").canExecute && read("release/backend/shop-backend.sh").trim == "./bin/shop-i \"$@\"")
  }

  test("the registered commands: project-info, moduleList, cmd, swagger, version steps, delete-module, delete-unwanted-dirs") {
    // cmd-hello has a ||name|| slot that `cmd hello name=shop` fills, giving hello shop; alias-pf
    // is what leaves an alias queued at the end.
    IO.write(new File(app, ".smile/public.conf"), "cmd-hello = \"echo hello ||name||\"\nalias-pf = \"prepareForce\"\n")
    // Set back so the version steps have an older entry to bring up; the test expects them to
    // restore the value smile wrote.
    IO.write(new File(app, ".smile/version.entry"), "4.0.0")
    // A module directory that smile.xml does not know, which delete-unwanted-dirs must remove
    // while the real modules stay.
    IO.createDirectory(new File(app, "modules/core/stale"))
    // Order matters: moduleList runs before delete-module orders, so orders is still listed, and
    // delete-unwanted-dirs runs after the deletion.
    val out = SmileBuildMain.run(app, "project-info", "moduleList", "cmd hello name=shop", "cmd nokey", "add-swagger", "steps-to-update-smile",
      "update-to-current-smile-version", "delete-module nosuch", "delete-module orders", "delete-unwanted-dirs")
    assert(out.contains("Modules : catalog, events, orders") && out.contains("Extended Modules : None") && out.contains("[info] catalog\n[info] events\n[info] orders"))
    assert(out.contains("hello shop") && out.contains("'nokey' not present in repo.conf : available ones : hello"))
    assert(new File(app, "public/swagger/index.html").exists)
    assert(out.contains("'component-repository-list' is not defined in") && read(".smile/version.entry") == "4.1.1")
    assert(out.contains("not able to find module : nosuch"))
    assert(!new File(app, "modules/core/orders").exists && !new File(app, "k/core/orders.kdomain").exists)
    assert(!new File(app, "modules/core/stale").exists && new File(app, "modules/core/catalog").exists)
    // Nothing drains the queue here, so the alias that public.conf defines is only reported as
    // queued.
    assert(out.endsWith("queued: alias pf = prepareForce\n"))
    SmileBuildMain.run(app, "remove-swagger")
    assert(!new File(app, "public/swagger").exists)
  }
}

/** `smile` (JConsole) for "new", else the plugin's sbt commands on a fresh State, as the rendered build loads them */
object SmileBuildMain {
  /** this main in a JVM of its own in dir, on the test classpath; its output */
  def run(dir: File, args: String*): String =
    // The main class is the object's JVM name without its trailing dollar. noformat keeps ANSI
    // codes out of the output the tests match, and !! returns standard output and throws on a
    // nonzero exit.
    Process(Seq("java", "-Dsbt.log.noformat=true", "-DSMILE_HOME=" + sys.props("SMILE_HOME"), "-cp", sys.props("java.class.path"),
      getClass.getName.stripSuffix("$")) ++ args, dir).!!

  def main(args: Array[String]): Unit =
    // args.head throws when no arguments are given.
    if (args.head == "new") JConsole.main(args)
    else {
      val logging = GlobalLogging.initial(MainAppender.globalDefault(ConsoleOut.systemOut), File.createTempFile("smile", ".log"), ConsoleOut.systemOut)
      val commands = Commands.list ++ RelaxCommands.list ++ ComponentCommands.list ++ LibCommands.list ++ BundleCommands.list
      // A bare State with no configuration, only the commands the rendered build registers, no
      // remaining commands and Continue as its next action.
      val loaded = State(null, commands, Set.empty, None, Nil, State.newHistory, AttributeMap.empty, logging, None, State.Continue)
      // Mirrors the onLoad hook the rendered build adds, and runs only once the project has a
      // version entry.
      val checked = if (new File(".smile/version.entry").exists) Commands.initChecks(loaded) else loaded
      // Each line is parsed against the state's commands and run. A command that appends to the
      // queue, such as smile's reload, leaves its entry there, because the fold never drains the
      // queue.
      val end = args.foldLeft(checked)((state, command) => Command.process(command, state))
      println("queued: " + end.remainingCommands.map(_.commandLine).mkString(", "))
    }
}
