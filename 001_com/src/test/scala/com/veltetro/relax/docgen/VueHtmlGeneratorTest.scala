package com.veltetro.relax.docgen

import java.io.File
import java.nio.file.Files

import com.veltetro.relax.JConsole
import com.veltetro.relax.reader.SmileXml
import com.veltetro.relax.rsbt.Commands
import org.scalatest.FunSuite
import play.api.libs.json.{JsValue, Json}
import sbt.internal.util.{AttributeMap, ConsoleOut, GlobalLogging, MainAppender}
import sbt.{Command, IO, State}

import scala.sys.process.Process

/**
 * `smile new Docs` with the sample k files of codegen/doc (one module of each type that has a page), `smile`, prepare,
 * then `generate-doc` and `upload-component-doc`, in a JVM of their own started in the project directory. The data
 * files are evaluated together by node, as the page loads them.
 */
class VueHtmlGeneratorTest extends FunSuite {

  private val parent = Files.createTempDirectory("smile-doc").toFile
  private val app = new File(parent, "docs")

  private def run(dir: File, args: String*): String = process(dir, args).!!

  private def process(dir: File, args: Seq[String]) =
    Process(Seq("java", "-Dsbt.log.noformat=true", "-DSMILE_HOME=" + sys.props("SMILE_HOME"), "-cp", sys.props("java.class.path"),
      DocGenMain.getClass.getName.stripSuffix("$")) ++ args, dir)

  /** the site's data as the page sees it: the data and module files run in one context */
  private def siteData(site: File): JsValue = {
    val files = (IO.listFiles(new File(site, "data")) ++ IO.listFiles(new File(site, "data/modules"))).filter(_.getName.endsWith(".js"))
    val script = "const vm = require('vm'); global.window = global; process.argv.slice(1).forEach(f => " +
      "vm.runInThisContext(require('fs').readFileSync(f, 'utf8'), {filename: f})); console.log(JSON.stringify(window.smileDoc))"
    Json.parse(Process(Seq("node", "-e", script) ++ files.map(_.getPath)).!!)
  }

  private def page(data: JsValue, module: String) = {
    val m = data \ "modules" \ module
    (m \ "sections").as[Seq[JsValue]].map(s => (s \ "title").as[String] -> (s \ "items").as[Seq[JsValue]].map(i =>
      ((i \ "name").as[String] +: (i \ "rows").as[Seq[Seq[String]]].map(_.take(2).mkString(":"))).mkString(" "))).toMap
  }

  test("generate-doc writes the site with the project, its modules and a page for each module type") {
    run(parent, "new", "Docs")
    val k = new File(getClass.getResource("/codegen/doc/k").toURI)
    IO.copyFile(new File(k, "Docs.ksmile"), new File(app, "k/Docs.ksmile"))
    process(app, Seq("smile")).! // creating the play module needs codegen/play.txt, which other work brings
    IO.copyDirectory(k, new File(app, "k"), overwrite = true)
    IO.write(new File(app, "Docs.md"), "# Docs\n\nOrders and *payments*.\n")
    val out = run(app, "prepare", "generate-doc", "upload-component-doc api", "upload-component-doc nosuch")

    val doc = new File(app, "doc")
    val index = IO.read(new File(doc, "index.html"))
    assert(index.contains("""<script src="data/modules/shop.js"></script>""") && new File(doc, "app.js").exists)
    assert(IO.read(new File(doc, "project_desc.html")).contains("Orders and *payments*."))
    val data = siteData(doc)
    assert((data \ "store" \ "modules").as[Seq[JsValue]].map(m => (m \ "name").as[String] + ":" + (m \ "type").as[String]) == Seq(
      "shop:PLAY", "orders:DOMAIN", "views:QUERY", "events:STREAM", "store:MONGO", "tables:SLICK", "approval:FLOW", "types:DATA", "jobs:SCRIPT"))
    assert((data \ "details" \ "shop" \ "dependsOn" \\ "name").map(_.as[String]) == Seq("orders", "views", "types"))
    assert((data \ "meta" \ "exports" \ 0 \ "modules" \\ "name").map(_.as[String]) == Seq("types", "events", "orders"))
    assert((data \ "stat" \ "info" \ 4 \ "items" \ 2).as[JsValue].toString == """{"name":"Command","count":1,"modules":[{"name":"orders","count":1}]}""")

    assert(page(data, "types")("ADTs") == Seq("Payment Card: Cash:") && page(data, "types")("Data").last == "Money amount:Long currency:String")
    assert(page(data, "events")("Events") == Seq("Placed id:Id amount:Long"))
    assert(page(data, "orders")("Aggregates") == Seq("Order place:amount: Int, price: com.docs.types.data.Money"))
    assert(page(data, "views")("Projections") == Seq("Orders Placed:"))
    assert(page(data, "approval")("Flows") == Seq("Review check:self"))
    assert(page(data, "store")("Collections") == Seq("Person _id:Id name:String status:types::Status"))
    assert(page(data, "tables")("Tables") == Seq("Customer id:Long name:Option[String]"))
    assert(page(data, "jobs")("Scripts") == Seq("Cleanup days:Int"))
    assert(page(data, "shop")("Controllers") == Seq("Orders create:POST /shop/orders/new/:sku", "Catalog list:GET /shop/catalog/list"))

    val component = new File(doc, "component/docs-api-1.0")
    assert(new File(component, "code/k/core/orders.kdomain").exists && new File(component, "index.html").exists)
    assert((siteData(component) \ "modules").as[Map[String, JsValue]].keySet == Set("types", "events", "orders"))
    // the component's statistics count its own modules alone: the project's collection is not among them
    assert(Seq(data, siteData(component)).map(d => (d \ "stat" \ "info" \ 1 \ "items" \ 0 \ "count").as[Int]) == Seq(1, 0))
    assert(out.contains("export Name not found: nosuch : available values : api"))
  }
}

/** `smile` (JConsole) for "new", else "prepare" (every module's k file to its XML) and the plugin's sbt commands */
object DocGenMain {
  def main(args: Array[String]): Unit =
    if (args.head == "new") JConsole.main(args)
    else {
      val logging = GlobalLogging.initial(MainAppender.globalDefault(ConsoleOut.systemOut), File.createTempFile("smile", ".log"), ConsoleOut.systemOut)
      val loaded = State(null, Commands.list, Set.empty, None, Nil, State.newHistory, AttributeMap.empty, logging, None, State.Continue)
      args.foldLeft(loaded) { (state, command) =>
        if (command == "prepare") { SmileXml.allModuleNodeList.foreach(_.prepare(state.log, true)); state }
        else Command.process(command, state)
      }
    }
}
