package com.veltetro.relax.reader

import java.io.File

import com.veltetro.relax.reader.mongo.MongoModuleRootNode
import com.veltetro.relax.reader.script.ScriptModuleRootNode
import com.veltetro.relax.reader.search.SearchModuleRootNode
import com.veltetro.relax.reader.slick.SlickModuleRootNode
import com.veltetro.relax.util.XMLUtils
import com.veltetro.relax.xml.{MongoXmlGenerator, ScriptXmlGenerator, SearchXmlGenerator, SlickXmlGenerator}
import org.scalatest.FunSuite

import scala.collection.JavaConverters._

/**
 * The .kmongo, .kslick, .kscript and .ksearch files of the depot sample project (test resources
 * xtext/depot) through the xml generators, as ModuleNode.prepare calls them, and back through the
 * readers.
 */
class StoreModuleXmlTest extends FunSuite {

  private val coreDir = new File(getClass.getResource("/xtext/depot/k/depot.ksmile").toURI).getParentFile + "/core/"

  private def moduleNode(name: String, moduleType: String) =
    ModuleNode.get(<module name={name} type={moduleType} location={"com.acme." + name} category="server"/>, "core")

  test("a .kmongo with a collection, embedded and reference properties, kdata types and an index gives the mongo-module the reader reads") {
    val xml = new MongoXmlGenerator(coreDir + "store.kmongo").toSmile
    val root = new MongoModuleRootNode(XMLUtils.readXml(xml, "mongo-module"), moduleNode("store", "MONGO").asInstanceOf[MongoModuleNode])
    val person = root.mongoDataNodeList.get(0)
    assert((person.name, person.idtype, person.prefix, person.doclet) == ("Person", "Long", "people", "A person"))
    assert(person.embeddedNodes.asScala.map(_.name) == Seq("Address"))
    assert(person.embeddedNodes.get(0).propertyNodes.asScala.map(p => (p.name, p.optional)) == Seq(("street", false), ("city", true)))
    assert(person.propertyNodes.asScala.map(p => (p.name, p.typeName, p.nature, p.listable)) == Seq(
      ("_id", "Long", "primitive", false), ("name", "String", "primitive", false), ("status", "billing::Status", "enum", false),
      ("tags", "String", "primitive", true), ("home", "Address", "embedded", false), ("friend", "store::Person", "data", false)))
    assert(person.propertyNodes.asScala.find(_.name == "friend").get.nullable)
    assert(person.computedNodes.asScala.map(c => (c.name, c.typeName)) == Seq(("balance", "billing::Money"), ("cents", "Long")))
    assert(person.mongoDTONodes.get(0).paramNodes.asScala.map(_.name) == Seq("_id", "name", "status"))
    val index = person.indexNodes.get(0)
    assert(index.unique && index.indexElementNodes.map(e => (e.propertyName, e.natureString)) == Seq(("name", "1"), ("home.city", "\"text\""), ("\"x.y\"", "-1")))
    assert(index.optionElementNodes.asScala.map(o => (o.key, o.value)) == Seq(("background", "true")))
  }

  test("a .kslick with two tables, a primary key, a foreign key and computed columns gives the slick-module the reader reads") {
    val xml = new SlickXmlGenerator(coreDir + "shop.kslick").toSmile()
    val root = new SlickModuleRootNode(XMLUtils.readXml(xml, "slick-module"), moduleNode("shop", "SLICK").asInstanceOf[SlickModuleNode])
    assert(!root.isScalikeJdbc && root.tableNodeList.asScala.map(t => (t.name, t.dbName)) == Seq(("Customer", "customer"), ("Orders", "orders")))
    val customer = root.tableNodeList.get(0)
    assert(customer.columnNodes.asScala.map(c => (c.name, c.dbName, c.typeName, c.optional, c.isPk, c.isAutoInc)) == Seq(
      ("id", "id", "Long", false, true, true), ("name", "full_name", "String", true, false, false),
      ("status", "status", "billing::Status", false, false, false)))
    assert(customer.computedNodes.get(0).name == "label" && customer.selectionNodes.get(0).name == "byName")
    val orders = root.tableNodeList.get(1)
    assert(orders.pkNodes.get(0).pkColumnNameList.asScala == Seq("customerId", "lineNo"))
    val fk = orders.fkNodes.get(0)
    assert((fk.name, fk.dbName, fk.fTableName, fk.fkColumnNameList.asScala) == ("ordersCustomer", "fk_orders_customer", "Customer", Seq(("customerId", "id"))))
    assert(xml.contains("<computed name=\"money\" type=\"billing::Money\" optional=\"false\" listable=\"false\"  pec=\"composite\" >"))
    assert(root.combinationNodeList.get(0).name == "CustomerOrder")
  }

  test("a .kscript with a script and input properties gives the script-module xml") {
    val xml = new ScriptXmlGenerator(coreDir + "jobs.kscript").toSmile
    val root = new ScriptModuleRootNode(XMLUtils.readXml(xml, "script-module"), moduleNode("jobs", "SCRIPT").asInstanceOf[ScriptModuleNode])
    val script = root.scriptNodes.get(0)
    assert((root.doclet, script.name, script.prefix, script.doclet) == ("Batch jobs", "Cleanup", "batch.daily", "Removes old rows"))
    assert(script.inputNodes.asScala.map(i => (i.name, i.typeName, i.optional, i.defaultExpr)) == Seq(
      ("days", "Int", false, Some("30")), ("dryRun", "Boolean", true, None), ("owner", "String", false, None)))
    assert(script.mandatoryInputNodes.asScala.map(_.name) == Seq("owner"))
  }

  test("a .ksearch gives the search-module xml") {
    val xml = new SearchXmlGenerator(coreDir + "finder.ksearch").toSmile
    val root = new SearchModuleRootNode(XMLUtils.readXml(xml, "search-module"), moduleNode("finder", "SEARCH").asInstanceOf[SearchModuleNode])
    assert((root.name, root.doclet) == ("finder", "Full text search"))
  }

  test("each starter file `module X (X)` parses") {
    assert(new MongoXmlGenerator(coreDir + "blank.kmongo").toSmile.contains("<mongo-module name=\"blank\">"))
    assert(new SlickXmlGenerator(coreDir + "bare.kslick").toSmile().contains("<slick-module name=\"bare\">\n\t<underlying mode=\"scalikejdbc\"/>"))
    assert(new ScriptXmlGenerator(coreDir + "idle.kscript").toSmile.contains("<script-module name=\"idle\">"))
    assert(new SearchXmlGenerator(coreDir + "plain.ksearch").toSmile.contains("<search-module name=\"plain\">"))
  }
}
