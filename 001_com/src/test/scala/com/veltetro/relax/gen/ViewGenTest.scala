package com.veltetro.relax.gen

import java.io.File

import com.veltetro.relax.rsbt.ViewSectionMain
import org.scalatest.FunSuite
import sbt.IO

import scala.sys.process.Process
import scala.util.Try

/**
 * The sample view module codegen/view (a section with a root layout, a home page, and an ads file
 * whose actions call a reader and a writer of the sample play module) through prepare and generate;
 * the generated TypeScript is type-checked with the module's own tsc (npm packages of the module's
 * package.json), when npm is on the machine.
 */
class ViewGenTest extends FunSuite {

  private lazy val app = GenSupport.generate("view")
  private lazy val module = new File(app, "modules/ui/front")

  test("a view module generates its store, actions, services, router, layout and seeded views, and they type-check with tsc") {
    val gen = new File(module, "src-gen")
    Seq("data.ts", "server-data.ts", "store.ts", "action.ts", "smile-router.ts", "store/cart-store.ts", "store/cart-store-support.ts",
      "action/cart-action.ts", "service/web/CatalogReaderService.ts", "service/web/OrdersWriterService.ts").foreach(f => assert(new File(gen, f).isFile, f))
    Seq("section/main/layouts/RootLayout.vue", "section/main/views/Home.vue", "section/main/components/Header.vue",
      "section/main/store/cart/CartGettersCode.ts", "section/main/store/cart/CartMutationsCode.ts").foreach(f => assert(new File(module, "src/" + f).isFile, f))
    assert(IO.read(new File(gen, "service/web/CatalogReaderService.ts")).contains("this.http.get(`/web/catalog/${input.sku}`"))
    assert(IO.read(new File(gen, "service/web/OrdersWriterService.ts")).contains("this.http.post(`/web/orders/upload`, input.toFormData())"))
    assert(IO.read(new File(module, "src/section/main/views/Home.vue")).contains("name: 'Home'"))

    assume(Try(Process(Seq("npm", "--version")).!!).isSuccess, "npm is not on this machine")
    val out = new StringBuilder
    val log = scala.sys.process.ProcessLogger(l => out.append(l).append('\n'))
    assert(Process(Seq("npm", "install", "--no-audit", "--no-fund"), module).!(log) == 0, out)
    assert(Process(Seq("npx", "tsc", "--noEmit", "-p", "."), module).!(log) == 0, out)
  }

  private def section(args: String*): String =
    Process(Seq("java", "-DSMILE_HOME=" + sys.props("SMILE_HOME"), "-cp", sys.props("java.class.path"), ViewSectionMain.getClass.getName.stripSuffix("$")) ++ args, app).!!

  test("exportSection zips a section of one view module, importSection unpacks it into another, whose generate takes the printed fragment; a zip that does not exist is refused") {
    section("export", "front", "main")
    val zip = new File(app, "target/main/main.zip")
    assert(zip.isFile)
    assert(section("import", "back", "missing.zip").contains("file does not exist 'missing.zip'"))
    val printed = section("import", "back", zip.getPath)
    assert(new File(app, "modules/ui/back/src/section/main/views/Home.vue").isFile && new File(app, "k/ui/back/main/cart.kviewads").isFile)
    val fragment = printed.substring(printed.indexOf("section main {"), printed.indexOf("2. make sure"))
    // the module-level parts the section uses (its decorator, the services its ads call) are the user's to copy
    val front = IO.read(new File(app, "k/ui/front.kview"))
    val decorator = front.substring(front.indexOf("decorator"), front.indexOf("section"))
    IO.write(new File(app, "k/ui/back.kview"), "module back (back)\nroute \"back\"\n" + decorator + fragment +
      "\nreader-service web::Catalog.item\nwriter-service web::Orders.create\nwriter-service web::Orders.upload\n")
    GenSupport.prepareGenerate(app)
    assert(IO.read(new File(app, "modules/ui/back/src-gen/action/cart-action.ts")).contains("new CatalogReaderService(axios).item("))
  }
}
