/*
 * Builds one `smile new` project when the class is constructed, and both tests share it. Each
 * SmileBuildMain.run executes its commands in order in the given directory and returns their
 * output, which the tests match by its ending or by substrings. The first test checks what
 * `bundle` queues or refuses. The second fakes a staged build, runs internal-bundle and inspects
 * the release zip through a zip file system.
 */
package com.veltetro.relax.rsbt

import java.io.File
import java.nio.file.{FileSystems, Files}
import java.nio.file.attribute.PosixFilePermission.OWNER_EXECUTE

import org.scalatest.FunSuite
import sbt.IO


/**
 * The bundle commands in a `smile new` project with two bundles (shop: web and the data module it depends on; back:
 * admin and its data module); internal-bundle on a stage dir the test makes (target/universal/stage/{bin,lib}).
 */
class BundleTest extends FunSuite {

  private val parent = Files.createTempDirectory("smile-bundle").toFile
  private val app = new File(parent, "shop")

  // Order matters: `new` creates app, the .ksmile is then replaced, and only the later `smile` run
  // generates the confs and routes that internal-bundle packs.
  SmileBuildMain.run(parent, "new", "Shop")
  IO.write(new File(app, "k/Shop.ksmile"),
    """project shop version 0.1
      |section core {
      |  data types location com.shop.types
      |  data stock location com.shop.stock
      |}
      |section api {
      |  play web location com.shop.web depends-on (types)
      |  play admin location com.shop.admin depends-on (stock)
      |}
      |bundle shop (web)
      |bundle back (admin)
      |""".stripMargin)
  SmileBuildMain.run(app, "smile")

  test("bundle queues compile, bundle-update-route, stage and internal-bundle; an unknown bundle or sub-bundle dir is refused") {
    // Both commands are refused, so nothing is queued and the output ends with an empty "queued: "
    // list.
    val out = SmileBuildMain.run(app, "bundle nosuch", "bundle shop eu")
    assert(out.contains("bundle Name not found: nosuch : available values : shop,back"))
    assert(out.contains("/release/shop/eu does not exist!") && out.endsWith("queued: \n"))
    assert(SmileBuildMain.run(app, "bundle shop").endsWith("queued: compile, bundle-update-route shop, stage, internal-bundle shop\n"))
  }

  test("internal-bundle zips the stage, the bundle's module confs, privileges, routes and release files; then all routes again") {
    IO.write(new File(app, "target/universal/stage/bin/shop"), "#!/bin/sh\n")
    // The execute bit set here is what the zip must keep (checked on bin/shop below).
    new File(app, "target/universal/stage/bin/shop").setExecutable(true)
    IO.write(new File(app, "target/universal/stage/bin/shop.bat"), "")
    IO.write(new File(app, "target/universal/stage/lib/shop.jar"), "")
    // Both modules get a privilege file, so the missing admin file in the zip shows that the
    // bundle filtered it out.
    Seq("web", "admin").foreach(m => IO.write(new File(app, s"conf/privilege/$m.privilege.xml"), s"""<app id="$m" client="false"/>"""))
    SmileBuildMain.run(app, "bundle-update-route shop", "internal-bundle shop")

    // Without enablePosixFileAttributes the zip file system cannot report the entries' POSIX
    // permissions.
    val zip = FileSystems.newFileSystem(new File(app, "release/shop-shop-0.1.zip").toPath, new java.util.HashMap[String, String] {
      put("enablePosixFileAttributes", "true")
    })
    def entry(path: String) = zip.getPath("shop-shop-0.1/" + path)
    // The finally block closes the zip file system even when an assertion fails.
    try {
      assert(Seq("lib/shop.jar", "bin/shop-i", "conf/types.conf", "conf/web.conf", "conf/privilege/web.privilege.xml", "conf/application.conf",
        "start-server.sh").forall(p => Files.exists(entry(p))))
      // These belong to the back bundle's modules or are left out of a release.
      assert(Seq("conf/stock.conf", "conf/admin.conf", "conf/privilege/admin.privilege.xml", "conf/web.xml", "conf/web.routes",
        "conf/quotes.txt").forall(p => !Files.exists(entry(p))))
      assert(Files.getPosixFilePermissions(entry("bin/shop")).contains(OWNER_EXECUTE))
      val routes = new String(Files.readAllBytes(entry("conf/routes")), "UTF-8")
      assert(routes.contains("-> /web web.Routes") && !routes.contains("admin"))
      val smileXml = new String(Files.readAllBytes(entry("conf/smile.xml")), "UTF-8")
      assert(smileXml.contains("release-name=\"shop\"") && smileXml.contains("name=\"types\"") && !smileXml.contains("stock"))
    } finally zip.close()
    // After packing, the project's own conf/routes holds every module's routes again, admin
    // included.
    assert(IO.read(new File(app, "conf/routes")).contains("-> /admin admin.Routes"))
  }
}
