package com.veltetro.relax.xml

import java.io.File
import java.nio.file.Files

import com.veltetro.kdomain.KdomainStandaloneSetup
import com.veltetro.kplay.KplayStandaloneSetup
import com.veltetro.kquery.KqueryStandaloneSetup
import com.veltetro.ksmile.KsmileStandaloneSetup
import com.veltetro.kview.KviewStandaloneSetup
import com.veltetro.kviewads.KviewadsStandaloneSetup
import com.veltetro.kvue.KvueStandaloneSetup
import com.veltetro.relax.{KdataStandaloneSetup, ProjectHome}
import com.veltetro.relax.reader.{DataModuleNode, PlayModuleNode, SmileXml, ViewModuleNode, VueModuleNode}
import com.veltetro.relax.reader.data.DataModuleReader
import com.veltetro.relax.reader.play.{PlayModuleReader, PlayModuleRootNode}
import com.veltetro.relax.reader.view.{RouteElementNode, ViewModuleRootNode}
import com.veltetro.relax.util.XMLUtils
import org.eclipse.emf.common.util.URI
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl
import org.eclipse.emf.ecore.util.EcoreUtil
import org.json.simple.parser.JSONParser
import org.scalatest.FunSuite
import sbt.IO
import sbt.util.Logger

import scala.collection.JavaConverters._

/**
 * The .kplay, .kview (with its .kviewads) and .kvue files of the web and vue sample projects (test
 * resources xtext/web, xtext/vue) through the xml generators, as ModuleNode.prepare calls them, and
 * back through the readers.
 */
class KClientModulesTest extends FunSuite {

  private val app = Files.createTempDirectory("web").toFile
  IO.copyDirectory(new File(getClass.getResource("/xtext/web/k").toURI), new File(app, "k"))
  private val k = app + "/k"
  private val vue = app + "/vue"
  IO.copyDirectory(new File(getClass.getResource("/xtext/vue/k").toURI), new File(vue))

  // ProjectHome (one per JVM, first used when a module node is made) is this project unless another suite has set user.dir
  if (System.getProperty("user.dir") == new File("").getAbsolutePath) System.setProperty("user.dir", app.getAbsolutePath)

  private lazy val home = new ViewModuleNode(<module name="home" type="VIEW" location="com.acme.home"/>, "ui")
  private lazy val homeFile = { IO.write(new File(k + "/ui/home.kview"), home.initLangFileContent); k + "/ui/home.kview" }

  private def unresolved(xml: String) = """[">:.]null\b""".r.findFirstIn(xml).nonEmpty

  // the play reader reaches SmileXml and the data module reader, as after the prepare of the project's data modules
  private def dataModulesPrepared(): Unit = {
    val smileXml = new File(ProjectHome.smileXmlFileName)
    val ksmile = new File(ProjectHome.kDir).listFiles.find(_.getName.endsWith(".ksmile")).get
    if (!smileXml.exists) IO.write(smileXml, new SmileXmlGenerator(ksmile.getAbsolutePath, Logger.Null).toSmile)
    SmileXml.allModuleNodeList
    val types = new DataModuleNode(<module name="types" type="DATA" location="com.acme.types"/>, "core")
    IO.write(new File(types.xmlFileName), new DataXmlGenerator(k + "/core/types.kdata").toSmile())
    DataModuleReader.reload(types)
  }

  private def routes(e: RouteElementNode): Seq[String] =
    (e.fqName + " " + e.sectionName + " " + e.componentNodeList.asScala.map(c => c.slot + "=" + c.value).mkString(" ")) +:
      e.childrenNodeList.asScala.flatMap(routes)

  test("a .kplay with a writer on a kdomain command, a reader on a kquery read domain, roles and swaggers gives play XML the play reader reads back") {
    dataModulesPrepared()
    val xml = new PlayXmlGenerator(k + "/api/shop.kplay").toSmile
    assert(!unresolved(xml))
    val root = new PlayModuleRootNode(XMLUtils.readXml(xml, "play-module"),
      new PlayModuleNode(<module name="shop" type="PLAY" location="com.acme.shop"/>, "api"))
    assert(root.routeFragment == "shop" && root.roleNameList == Seq("ADMIN", "clerk") && root.doclet == "Shop api")
    val actions = root.allActionNodes.asScala
    assert(actions.map(_.routeEntry.replaceAll("\t+", " ")) == Seq(
      "POST /orders/new/:sku com.acme.shop.writer.orders.OrdersWebWriterCode.createAction(sku)",
      "POST /orders/place/:amount com.acme.shop.writer.orders.OrdersWebWriterCode.placeAction(amount)",
      "GET /catalog/list com.acme.shop.reader.catalog.CatalogWebReaderCode.listView"))
    val Seq(create, place, list) = actions
    assert(create.inputNode.propertyNodes.asScala.map(p => p.name + ":" + p.pec + ":" + p.typeName + ":" + p.optional) == Seq(
      "sku:primitive:String:false", "price:composite:types::Money:false", "state:enum:types::Status:true",
      "file:type-alias:" + PlayModuleReader.FILE_PART + ":true"))
    assert(create.viewOutputNodes.asScala.map(p => p.name + ":" + p.pec + ":" + p.typeName) == Seq("id:primitive:Id", "cents:type-alias:Long"))
    assert(create.multiOutput && create.returnStatus == "CREATED" && create.multiPartFormData)
    assert(create.allowedRoleList == Seq("ADMIN", "clerk") && create.contextualRoleList.asScala == Seq("OWNER") && create.roleConnector == "OR")
    assert(create.requireLetNodes.asScala.map(_.exprString) == Seq("domainLogicRef.od.discount(input.sku.get,Option(rebate))", "false"))
    assert(create.requireConstrainstNodes.asScala.map(c => c.name + ":" + c.statusCode + ":" + c.dependOnNames.asScala.mkString + ":" + c.expr) == Seq(
      "ok:CONFLICT::(({true} && (big.isDefined) && (big.get == true))|| (!((input.state.present))))",
      "c2:PRECONDITION_FAILED:ok:(if(ok) {domainLogicRef.od.valid(input.sku)} else {??})"))
    assert(place.commandRefName == "orders::Order.place" && place.async && place.returnStatus == "ACCEPTED")
    assert(place.inputNode.propertyNodes.asScala.map(p => p.name + ":" + p.typeName) == Seq("amount:Int", "price:types::Money"))
    assert(place.provideInputNodes.asScala.map(_.namePairString) == Seq("note = \"n\""))
    assert(place.providePreConditionNodes.asScala.map(p => p.name + ":" + p.statusCode) == Seq("positive:BAD_REQUEST"))
    assert(list.isReaderAction && list.outputShellNode.typeName == "types::Money" && list.outputShellNode.listable)
    assert(list.requireConstrainstNodes.get(0).expr ==
      "(if(queryLogicRef.rq.total(input.st)) {(if({a}) {(!({b}))} else true)} else {!((if({a}) {(!({b}))} else true))})")
    assert(root.controllerNodes.asScala.map(c => c.domainRefNodes.asScala.map(_.fqDomainName) ++ c.readDomainRefNodes.asScala.map(_.fqDomainName)) ==
      Seq(Seq("orders::Pricing"), Seq("views::Reports")))
    assert(root.swaggerNodes.asScala.map(s => s.name + ":" + s.sectionNodeList.asScala.flatMap(_.actionNameList.asScala).mkString(",")) == Seq(
      "All:writer::shop::Orders.create,writer::shop::Orders.place,reader::shop::Catalog.list",
      "Some:writer::shop::Orders.create,reader::shop::Catalog.list"))
  }

  test("the view starter file gives a view module with a root layout, a home page and a redirect") {
    val root = ViewModuleRootNode(XMLUtils.readXml(new ViewXmlGenerator(homeFile).toSmile, "view-module"), home)
    assert(root.routeFragment == "home" && root.sectionNodeList.asScala.map(_.name) == Seq("home"))
    val layout = root.mainLayoutNodeList.get(0)
    assert(routes(layout) == Seq("Root home default=home.RootLayout", "Root.Home home default=home.Home"))
    assert(layout.redirectNodeList.asScala.map(r => r.path + "->" + r.fqPageName) == Seq("->Root.Home"))
  }

  test("a .kview with layouts, pages, slots and a section with a .kviewads gives view XML the view reader reads back") {
    val xml = new ViewXmlGenerator(k + "/ui/front.kview").toSmile
    assert(!unresolved(xml) && !xml.contains("NotFound"))
    val root = ViewModuleRootNode(XMLUtils.readXml(xml, "view-module"),
      new ViewModuleNode(<module name="front" type="VIEW" location="com.acme.front"/>, "ui"))
    assert(root.roleNameList.toSet == Set("USER", "ADMIN") && root.newAdsNodeList.asScala.map(_.code) == Seq("module wishlist (front)"))
    val Seq(main, other) = root.sectionNodeList.asScala
    assert(main.componentNodeList.asScala.map(_.name) == Seq("Header", "Footer", "Home", "Cart", "Help"))
    assert((routes(main.mainLayoutNodeList.get(0)) ++ routes(other.mainLayoutNodeList.get(0))) == Seq(
      "Root main default=main.RootLayout", "Root.Home main default=main.Home side=main.Help",
      "Root.Shop main default=main.ShopLayout side=main.Cart", "Root.Shop.Cart main default=main.Cart side=main.Home",
      "Alt main default=main.AltLayout", "Alt.P main default=other.Other"))
    val meta = new JSONParser().parse(main.mainLayoutNodeList.get(0).metaJsonString).asInstanceOf[java.util.Map[String, Object]].asScala
    assert(meta == Map("authenticated" -> true, "roles" -> java.util.Arrays.asList("ADMIN"), "title" -> "Shop", "n" -> 1L))
    assert(main.mainLayoutNodeList.get(0).redirectNodeList.get(0).fqPageName == "Root.Home")

    val ads = main.adsNodeList.get(0)
    assert(ads.name == "cart" && ads.enumNodeList.asScala.map(e => e.name + ":" + e.defaultValue) == Seq("Kind:B", "Color:Red"))
    val line = ads.dataNodeList.get(0).propertyNodeList.asScala
    assert(line.map(p => p.name + ":" + p.pec + ":" + p.fqTypeName + ":" + p.decoratorList.map(_.name).mkString) == Seq(
      "title:primitive:string:Form", "count:primitive:number:Form", "kind:enum:front::cart.Kind:Form", "tags:primitive:string:"))
    def json(i: Int) = new JSONParser().parse(line(i).decoratorList.head.jsonString).asInstanceOf[java.util.Map[String, Object]].asScala
    assert(json(0)("widget") == "area" && json(0)("size") == 3L && json(0)("required") == true && json(0)("title") == "Title")
    assert(json(1)("widget") == "input" && json(1)("width") == 2.5 && json(1)("tags").toString == "[\"a\",true,null]")
    assert(json(2)("options").toString == "[{\"id\":\"B\",\"value\":\"B\"},{\"id\":\"A\",\"value\":\"a\"}]")
    val store = ads.storeNodeList.get(0)
    assert(store.stateDataRef == "front::cart.Line" && store.getterNodeList.asScala.map(_.fqTypeName) == Seq("number", "front::cart.Line"))
    assert(store.mutationNodeList.asScala.map(_.name) == Seq("add", "clear"))
    assert(ads.actionNodeList.asScala.map(a => a.name + ":" + a.apiPoint + ":" + a.playActionRef + ":" + a.inputNode.fqDataRef) == Seq(
      "list:RemoteApiPoint.Api:reader::shop::Catalog.list:front::cart.Filter",
      "create:RemoteApiPoint.W:writer::shop::Orders.create:front::cart.Line",
      "place:RemoteApiPoint.W:writer::shop::Orders.place:"))
    assert(ads.actionNodeList.get(0).preNode.inputMutateRefStringList.asScala == Seq("Lines.clear"))
    assert((XMLUtils.readXml(xml, "view-module") \ "service").map(_ \@ "play-action-ref") ==
      Seq("reader::shop::Catalog.list", "writer::shop::Orders.create", "writer::shop::Orders.place"))
  }

  test("export-section takes a section's text as written and its ads names") {
    val generator = new ViewXmlGenerator(k + "/ui/front.kview")
    assert(generator.getSectionContent("other") ==
      "section other {\n\tview Other\n\tlayout Alt in main ('/alt') slot(default = Other) {\n\t\tpage P('p')\n\t}\n}")
    assert(generator.getAdsNameList("main") == List("cart", "wishlist"))
  }

  test("a .kvue with fragments, groups, data, a bus, a store and play backends gives vue XML") {
    val root = XMLUtils.readXml(new VueXmlGenerator(vue + "/ui/client.kvue").toSmile, "vue-module")
    def attr(label: String, a: String) = (root \\ label).map(_ \@ a)
    assert(attr("import-group-fragment", "fq-name") == Seq("widgets::Base") && attr("group-ref", "fqName") == Seq("widgets::Base"))
    assert(attr("fragment", "file-name") == Seq("fragment/lib/x/util", "fragment/panel.html") && attr("fragment", "extn") == Seq("js", "html"))
    assert(attr("enum", "default-value") == Seq("Red") && attr("enum-value", "value") == Seq("Red", "blue"))
    assert((root \ "composite" \ "property").map(p => (p \@ "name") + ":" + (p \@ "pec") + ":" + (p \@ "type")) == Seq(
      "items:composite:client::Item", "total:primitive:Double", "color:enum:client::Color", "w:composite:widgets::Shared", "name:primitive:String"))
    assert(((root \ "composite").head \ "property").head \ "doc" exists (_.text == "format(a,b)"))
    assert(attr("param", "type") == Seq("client::Item", "Int", "client::Item") && attr("computed", "name") == Seq("count"))
    assert(attr("backend", "name") == Seq("ApiBackend", "OrdersWriterBackend", "CatalogReaderBackend"))
    assert(attr("service", "fq-action-name") == Seq("writer::shop::Orders.create", "reader::shop::Catalog.list",
      "writer::shop::Orders.create", "writer::shop::Orders.drop", "reader::shop::Catalog.list", "reader::shop::Catalog.one"))
  }

  test("the sample files and the new play, view and vue module files parse and link without errors") {
    IO.write(new File(k + "/api/fresh.kplay"), new PlayModuleNode(<module name="fresh" type="PLAY"/>, "api").initLangFileContent)
    IO.write(new File(vue + "/ui/fresh.kvue"),
      new VueModuleNode(<module name="fresh" type="VUE" bundle-major="1" bundle-minor="0"/>, "ui").initLangFileContent)
    Seq(KsmileStandaloneSetup.doSetup _, KdataStandaloneSetup.doSetup _, KdomainStandaloneSetup.doSetup _, KqueryStandaloneSetup.doSetup _,
      KplayStandaloneSetup.doSetup _, KviewStandaloneSetup.doSetup _, KviewadsStandaloneSetup.doSetup _, KvueStandaloneSetup.doSetup _).foreach(_())
    for (f <- Seq(k + "/api/shop.kplay", k + "/ui/front.kview", homeFile, k + "/ui/front/main/cart.kviewads", vue + "/ui/client.kvue",
      k + "/api/fresh.kplay", vue + "/ui/fresh.kvue")) {
      val resource = new ResourceSetImpl().getResource(URI.createFileURI(f), true)
      EcoreUtil.resolveAll(resource)
      assert(resource.getErrors.isEmpty && EcoreUtil.ProxyCrossReferencer.find(resource).isEmpty, f)
    }
  }
}
