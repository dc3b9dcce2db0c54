package com.veltetro.relax.rsbt

import java.io.File
import java.nio.file.Files
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

import com.veltetro.relax.JConsole
import org.scalatest.{BeforeAndAfterAll, FunSuite}
import sbt.IO

import scala.sys.process.{Process, ProcessLogger}

/**
 * The component and lib commands against the repository stand-in (stubs/, started from stubs/target/classes, which
 * the root pom builds first), with a SMILE_HOME copy whose component/ the installs fill. Project b is made by
 * `smile new B`; the lib by `smile create-lib util` + `smile export-lib`; the component zip as export-component
 * leaves it.
 */
class ComponentRepoTest extends FunSuite with BeforeAndAfterAll {

  private val parent = Files.createTempDirectory("smile-repo").toFile
  private val home = new File(parent, "home")
  private val store = new File(parent, "store")
  private val app = new File(parent, "b")
  // Installs write into this copy, so the real SMILE_HOME is left unchanged.
  IO.copyDirectory(new File(sys.props("SMILE_HOME")), home)

  private val stubClasses = new File(sys.props("SMILE_HOME"), "../../stubs/target/classes").getCanonicalFile
  assert(new File(stubClasses, "stubs/RepoStandIn.class").exists, s"stand-in not built: $stubClasses")
  private val standInOut = new LinkedBlockingQueue[String]
  /**
   * The user and password passed here are the ones the second private.conf supplies, so only that
   * upload succeeds.
   */
  private val standIn = Process(Seq("java", "-cp", stubClasses + File.pathSeparator + sys.props("java.class.path"),
    "stubs.RepoStandIn", "0", "dev", "top secret", store.getPath)).run(ProcessLogger(standInOut.put(_)))
  /**
   * poll waits up to 60 seconds for the first line, and the pattern takes the digits between
   * "localhost:" and the next comma. For example, "... localhost:51234, ..." gives "51234". A
   * missing line or no match throws, and the catch stops the process so none is left running.
   */
  private val port = try """.*localhost:(\d+),.*""".r.findFirstMatchIn(standInOut.poll(60, TimeUnit.SECONDS)).get.group(1)
    catch { case e: Throwable => standIn.destroy(); throw e }

  override def afterAll(): Unit = standIn.destroy()

  private def run(dir: File, main: String, args: String*): String =
    // noformat keeps colour codes out of the output the assertions match, and !! throws if the JVM
    // exits with a non-zero status.
    Process(Seq("java", "-Dsbt.log.noformat=true", "-DSMILE_HOME=" + home, "-cp", sys.props("java.class.path"), main) ++ args, dir).!!

  /**
   * stripSuffix("$") turns the object's runtime class name into the name java can launch as a
   * main.
   */
  private def cmd(args: String*) = run(app, SmileBuildMain.getClass.getName.stripSuffix("$"), args: _*)

  private def read(path: String) = IO.read(new File(app, path))

  private val libZip = new File(parent, "util/export/util-0.1.zip")
  private val componentZip = new File(parent, "a-api-0.1-smile-4.1.1.zip")

  test("upload-to-repo with a wrong password is refused; with the right one (holding a space) the lib and the component reach the stand-in") {
    run(parent, classOf[JConsole].getName, "create-lib", "util")
    // This dependency line reappears in the generated ApplicationBuild.scala.
    IO.append(new File(parent, "util/lib.txt"), "\n\"org.example\" %% \"util\" % \"1.0\"")
    run(new File(parent, "util"), classOf[JConsole].getName, "export-lib")
    val component = new File(parent, "a-api-0.1")
    // Listing util-0.1 as a dependent lib is what makes add-component ask for add-lib until the
    // lib is added.
    IO.write(new File(component, "export.conf"), "model-name = \"a\"\nexport-name = \"api\"\nversion = \"0.1\"\nrelax-version = \"4.1.1\"\n" +
      "module-name-list = [ \"orders\" ]\ndependent-component-name-list = []\ndependent-lib-name-list = [ \"util-0.1\" ]\n")
    IO.write(new File(component, "public/a/modules/core/orders/orders.js"), "")
    IO.write(new File(component, "privilege/orders.privilege.xml"), "<app id=\"orders\" client=\"false\"/>")
    IO.write(new File(component, "k/a.ksmile"), "project a version 0.1\ncomponent api version 0.1 (orders)\nsection core { data orders location com.a.orders }\n")
    IO.write(new File(component, "modules/core/orders/conf/orders.xml"), "<data-module name=\"orders\"><doc></doc><code></code></data-module>")
    // Every entry is prefixed with "a-api-0.1/", so the zip unpacks into one root directory.
    IO.zip(sbt.Path.allSubpaths(component).map { case (f, p) => f -> ("a-api-0.1/" + p) }, componentZip)

    run(parent, SmileBuildMain.getClass.getName.stripSuffix("$"), "new", "B")
    IO.append(new File(app, ".smile/public.conf"), "component-repository-list = [\"team/components\"]\n" +
      s"""component-repository-base-url = "http://localhost:$port"""" + "\n")
    IO.write(new File(app, ".smile/private.conf"), "component-repository-user-name = dev\ncomponent-repository-password = wrong\n")
    IO.write(new File(app, ".smile/version.entry"), "4.1.1")
    // The wrong password leaves no upload in the store.
    assert(cmd(s"upload-to-repo $libZip").contains(s"file : $libZip could not be uploaded!"))
    assert(!new File(store, "team/components/downloads/util-0.1.zip").exists)

    // The password is quoted because it contains a space.
    IO.write(new File(app, ".smile/private.conf"), "component-repository-user-name = dev\ncomponent-repository-password = \"top secret\"\n")
    val out = cmd(s"upload-to-repo $libZip", s"upload-to-repo $componentZip")
    assert(out.contains(s"file : $componentZip uploaded to the repo url :http://localhost:$port/team/components/downloads"))
    // The lib is compared byte for byte, while the component upload is checked by length only.
    assert(IO.readBytes(new File(store, "team/components/downloads/util-0.1.zip")).sameElements(IO.readBytes(libZip)))
    assert(new File(store, "team/components/downloads/a-api-0.1-smile-4.1.1.zip").length == componentZip.length)
  }

  test("find-component, add-component installs the component and asks for its lib; add-lib, then add-component adds it") {
    // The first add-component stops for the missing lib, add-lib installs it, and the second
    // add-component then succeeds.
    val out = cmd("find-component a-api-0.1", "add-component a-api-0.1", "add-lib util-0.1", "add-component a-api-0.1", "list-components")
    assert(out.contains("a-api-0.1 in repository : Available"))
    assert(out.contains("add the following dependent libs and try again : add-lib util-0.1"))
    assert(new File(home, "component/a-api-0.1/export.conf").exists && new File(home, "component/util-0.1/lib.txt").exists)
    // The downloaded zip is unpacked and not kept in component/.
    assert(!new File(home, "component/a-api-0.1-smile-4.1.1.zip").exists)
    assert(read(".smile/lib.import.entries") == "util-0.1" && read(".smile/import.entries") == "a-api-0.1")
    assert(new File(app, "public/a/modules/core/orders/orders.js").exists && new File(app, "conf/privilege/orders.privilege.xml").exists)
    assert(read("k/.project").contains("<projects><project>a-api-0.1-smile-4.1.1</project></projects>"))
    assert(out.contains("add the import  'import-component a-api-0.1(orders)' to") && out.contains("\na-api-0.1(util-0.1)\n"))
  }

  test("remove-lib is refused while an added component needs the lib") {
    // remove-lib is refused once, succeeds after remove-component, and both entry files end up
    // empty.
    val out = cmd("remove-lib util-0.1", "remove-component a-api-0.1", "remove-lib util-0.1")
    assert(out.contains("following components are using 'util-0.1': remove them before removing it : a-api-0.1"))
    assert(read(".smile/import.entries") == "" && read(".smile/lib.import.entries") == "")
    assert(!new File(app, "conf/privilege/orders.privilege.xml").exists && !new File(app, "public/a").exists)
  }

  test("smile installs the added component and lib that are not installed, and builds the imported module as a lib module") {
    IO.delete(Seq(new File(home, "component/a-api-0.1"), new File(home, "component/util-0.1")))
    IO.write(new File(app, ".smile/import.entries"), "a-api-0.1")
    IO.write(new File(app, ".smile/lib.import.entries"), "util-0.1")
    // expand (orders) is what makes the generated build declare orders as a LibProject.
    IO.write(new File(app, "k/B.ksmile"), "project b version 0.1\nimport-lib util-0.1\nimport-component a-api-0.1 (orders) expand (orders)\n")
    val out = cmd("smile")
    assert(out.contains("util-0.1.zip is installed in local repository") && out.contains("a-api-0.1-smile-4.1.1.zip is installed in local repository"))
    assert(read("conf/smile.xml").contains("""<module name="orders" display-name="orders" sbt-module="true" import-component="a-api-0.1" """))
    assert(read("build.sbt").contains("""lazy val ordersProject = com.veltetro.relax.rsbt.LibProject("orders", "SNAPSHOT", Some("a-api-0.1"))"""))
    assert(read("project/ApplicationBuild.scala").contains("""Seq[ModuleID]("org.example" %% "util" % "1.0") ++ """))
    assert(new File(app, "modules/core/orders/conf/extend.orders.conf").exists)
  }

  test("upgrade: update-to-current-smile-version is refused while a component is added; one-step-smile-upgrade queues the steps") {
    // This differs from the 4.1.1 the component was built for, and a-api-0.1 is still in
    // import.entries, so the version change is refused.
    IO.write(new File(app, ".smile/version.entry"), "4.0.0")
    val out = cmd("update-to-current-smile-version", "steps-to-update-smile", "one-step-smile-upgrade")
    assert(out.contains("remove the above components by 'remove-all-components' before you can change the smile version"))
    assert(out.contains("a-api-0.1 -> Available"))
    assert(out.endsWith("queued: remove-all-components, update-to-current-smile-version, add-component a-api-0.1, smile\n"))
  }
}
