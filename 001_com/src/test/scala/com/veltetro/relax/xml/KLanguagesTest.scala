/*
 * Runs sample files from the shop test resources through the data and stream XML generators,
 * parses the XML back and checks the attributes of named elements. It also loads .ksmile text
 * through an EMF resource set and checks the scope provider's depends-on closure. The generators
 * are given absolute paths under the resource k directory, and no test depends on another.
 */
package com.veltetro.relax.xml

import java.io.File
import java.nio.file.Files

import com.veltetro.ksmile.KsmileStandaloneSetup
import com.veltetro.ksmile.ksmile.{Model, XTextModule}
import com.veltetro.ksmile.scoping.KsmileScopeProvider
import com.veltetro.relax.util.XMLUtils
import org.eclipse.emf.common.util.URI
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl
import org.scalatest.FunSuite

import scala.collection.JavaConverters._
import scala.io.Source

class KLanguagesTest extends FunSuite {

  private val k = new File(getClass.getResource("/xtext/shop/k").toURI).getAbsolutePath

  /**
   * Returns the attribute map of the first descendant with this label whose name attribute
   * matches; if no element matches, get throws and the test fails.
   */
  private def attrs(node: scala.xml.Node, label: String, name: String) =
    (node \\ label).find(n => (n \ "@name").text == name).get.attributes.asAttrMap

  /**
   * doSetup registers the ksmile language so the resource set picks it by the .ksmile extension.
   * The text goes to a temp file because resources load from a URI, and any parse error fails the
   * test before the root Model is returned.
   */
  private def loadKsmile(text: String): Model = {
    KsmileStandaloneSetup.doSetup()
    val f = File.createTempFile("project", ".ksmile")
    Files.write(f.toPath, text.getBytes("UTF-8"))
    val resource = new ResourceSetImpl().getResource(URI.createFileURI(f.getAbsolutePath), true)
    assert(resource.getErrors.isEmpty, resource.getErrors)
    resource.getContents.get(0).asInstanceOf[Model]
  }

  test("a data module gives XML with its types and those of the module it depends on") {
    val xml = new DataXmlGenerator(k + "/core/orders.kdata").toSmile()
    // A default-value of null is allowed; any other null text fails the test.
    assert(!xml.replace("default-value=\"null\"", "").contains("null"))
    val root = XMLUtils.readXml(xml, "data-module")
    // total's type comes from billing, the module orders depends on, so a type from another module
    // comes out as a qualified name.
    assert(attrs(root, "property", "total") == Map("name" -> "total", "optional" -> "false", "pec" -> "composite", "type" -> "billing::Money", "listable" -> "false"))
    assert(attrs(root, "property", "status")("type") == "orders::Status")
    assert(attrs(root, "property", "lines")("listable") == "true")
    assert(attrs(root, "enum", "Status")("default-value") == "Open")
    assert((root \\ "data-tag").exists(n => (n \ "@fqName").text == "orders::Audited"))
    assert(attrs(root, "composite", "Card")("adt") == "Payment")
    val billing = XMLUtils.readXml(new DataXmlGenerator(k + "/core/billing.kdata").toSmile(), "data-module")
    assert(attrs(billing, "property", "amount")("pec") == "type-alias")
    assert(attrs(billing, "property", "amount")("type") == "Long")
  }

  test("a stream module gives XML with its data, tags and replaced events") {
    val root = XMLUtils.readXml(new StreamXmlGenerator(k + "/core/events.kstream").toSmile, "stream-module")
    assert(attrs(root, "event-property", "to")("type") == "Address")
    assert(attrs(root, "event", "OrderSent")("replaced-event") == "events::OrderPlaced")
    assert(((root \ "event").head \ "event-category" \ "@name").text == "Audit")
  }

  test("a new module file 'module X (X)' is a whole data or stream module") {
    assert((XMLUtils.readXml(new DataXmlGenerator(k + "/core/fresh.kdata").toSmile(), "data-module") \ "@name").text == "fresh")
    assert((XMLUtils.readXml(new StreamXmlGenerator(k + "/core/news.kstream").toSmile, "stream-module") \ "@name").text == "news")
  }

  test("the playapp template's .ksmile parses") {
    // The path is relative to the working directory; the placeholder is replaced with shop so the
    // parsed project name can be checked.
    val template = Source.fromFile("smile-home/template/playapp/k/_CPN_.ksmile").mkString
    assert(loadKsmile(template.replace("%PNLC%", "shop")).getName == "shop")
  }

  test("depends-on is followed transitively, through cycles, and is empty without depends-on") {
    val model = loadKsmile(
      """project p version 1.0
        |section g { data a depends-on (b) data b depends-on (c, a) data c depends-on (a) data d }""".stripMargin)
    val m: Map[String, XTextModule] = model.getGroupList.get(0).getModuleList.asScala.map(x => x.getName -> x).toMap
    // a reaches b directly, c through b, and a again through b and c; the cycle ends there and a
    // itself is not in the result.
    assert(KsmileScopeProvider.getDependsOnModuleList(m("a")).asScala.map(_.getName).toSet == Set("b", "c"))
    assert(KsmileScopeProvider.getDependsOnModuleList(m("d")).isEmpty)
  }
}
