/*
 * Runs the sales sample files through the domain, query, process, temporal and flow XML generators
 * and checks the XML read back. Most checks pick one element by label and name and compare its
 * attributes. typeOf packs a member's type, kind, optional flag and listable flag into one tuple,
 * so each typed member is checked in one comparison. The last test parses and links every sample
 * and starter file, then checks that each starter file gives a module named after it.
 */
package com.veltetro.relax.xml

import java.io.File

import com.veltetro.relax.util.XMLUtils
import org.eclipse.emf.common.util.URI
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl
import org.eclipse.emf.ecore.util.EcoreUtil
import org.scalatest.FunSuite

import scala.collection.JavaConverters._

class KModulesTest extends FunSuite {

  private val k = new File(getClass.getResource("/xtext/sales/k").toURI).getAbsolutePath

  /**
   * A missing name attribute reads as empty text, so an empty name selects the first unnamed
   * element, as for the query's projection group and return.
   */
  private def named(node: scala.xml.Node, label: String, name: String) =
    (node \\ label).find(n => (n \ "@name").text == name).get

  private def attrs(node: scala.xml.Node, label: String, name: String) = named(node, label, name).attributes.asAttrMap

  /**
   * Example: status gives (types::Status, enum, true, false); a missing attribute throws
   * NoSuchElementException.
   */
  private def typeOf(node: scala.xml.Node, label: String, name: String) = {
    val a = attrs(node, label, name)
    (a("type"), a("pec"), a("optional"), a("listable"))
  }

  test("a domain module gives XML with its aggregate, typed command input and output, lets, funclets and constraints") {
    val xml = new DomainXmlGenerator(k + "/core/orders.kdomain").toSmile()
    // Stricter than the data test: domain XML may contain no null text anywhere.
    assert(!xml.contains("null"))
    val root = XMLUtils.readXml(xml, "domain-module")
    assert(attrs(root, "aggregate", "Order")("stream-module-name") == "shop")
    // place names its queue, orders::Fast, while drop is expected on orders::orders.
    assert(attrs(root, "proc", "place")("fq-command-queue") == "orders::Fast")
    assert(attrs(root, "proc", "drop")("fq-command-queue") == "orders::orders")
    assert(typeOf(root, "property", "price") == ("types::Money", "composite", "false", "false"))
    assert(typeOf(root, "property", "status") == ("types::Status", "enum", "true", "false"))
    assert(typeOf(root, "property", "cents") == ("Long", "type-alias", "false", "false"))
    assert(typeOf(root, "output", "payment") == ("types::Payment", "adt", "true", "true"))
    assert(typeOf(root, "param", "st") == ("types::Status", "enum", "true", "false"))
    // Let expressions reach another domain through domainLogicRef and its ref name, and an
    // optional input is unwrapped with get.
    assert((named(root, "let", "rebate") \ "expr").text == "domainLogicRef.pr.discount(input.amount,input.status.get)")
    assert((named(root, "funclet", "discount") \ "expr").text == "amount / 10")
    assert(attrs(root, "domain-ref", "pr")("fq-domain") == "orders::Pricing")
    // rt points into another module, pricing, and hold below is placed on that module's queue.
    assert(attrs(root, "domain-ref", "rt")("fq-domain") == "pricing::Rates")
    assert((named(root, "let", "r") \ "expr").text == "domainLogicRef.rt.rate")
    assert(attrs(root, "proc", "hold")("fq-command-queue") == "pricing::Slow")
    assert((named(root, "constraint", "c2") \ "expr").text ==
      "(if((positive && ((big == java.lang.Boolean.TRUE)|| (!((input.note.present)))))) {{true}} else {??})")
    assert((named(root, "constraint", "c3") \ "expr").text ==
      "(if(((!(positive))|| (positive && (big == java.lang.Boolean.FALSE)))) {positive} else true)")
    assert((named(root, "stream-handler-group", "payments") \ "event-ref" \ "@name").text == "shop::Paid")
    assert(attrs(root, "command-event-property", "placed")("event-ref-name") == "Placed")
  }

  test("a query module gives XML with a projection on a stream module's events") {
    val root = XMLUtils.readXml(new QueryXmlGenerator(k + "/core/views.kquery").toSmile(), "query-module")
    assert(attrs(root, "projection", "Orders")("stream-module-name") == "shop")
    assert((named(root, "projection-group", "") \ "event-ref" \ "@name").text == "shop::Placed")
    assert((named(root, "projection-group", "payments") \ "invariant" \ "@name").text == "settled")
    assert(typeOf(root, "return", "") == ("types::Money", "composite", "true", "true"))
  }

  test("a process module gives process XML and temporal XML") {
    val root = XMLUtils.readXml(new ProcessXmlGenerator(k + "/core/jobs.kprocess").toSmile(), "process-module")
    assert(attrs(root, "event-consumer", "onPlaced") ==
      Map("durable" -> "true", "name" -> "onPlaced", "config-actor" -> "shopActor", "stateful" -> "true", "custom" -> "false"))
    assert((root \\ "persistent-event-ref" \ "@name").text == "shop::Placed")
    assert((root \\ "persistent-event-tag-ref" \ "@name").text == "shop::Audit")
    assert((root \\ "task-ref" \ "@fqName").text == "approval::Review.check")
    assert(attrs(root, "agent", "runner")("job-ref") == "jobs::Nightly")
    assert(typeOf(root, "message-property", "amount") == ("types::Money", "composite", "true", "false"))
    assert((named(root, "job", "Nightly") \ "display-id").text == "N")
    // The package argument prefixes the generated object names, so alarm Remind becomes
    // com.acme.jobs.message.Remind.
    val temporal = XMLUtils.readXml(new TemporalEventXmlGenerator(k + "/core/jobs.kprocess", "com.acme.jobs").toSmile, "temporal")
    val dates = (temporal \\ "date").map(_.attributes.asAttrMap)
    // The first date carries a number range and a day; the twelve dates after it hold one month
    // each, one to twelve.
    assert(dates.head == Map("from-number" -> "1", "to-number" -> "5", "day" -> "2", "month" -> "1"))
    assert(dates.tail.map(_("month")) == (1 to 12).map(_.toString))
    // Minutes are written without padding, so seventeen hundred reads 17:0.
    assert((temporal \\ "fixed-time").map(n => (n \ "@hour").text + ":" + (n \ "@min").text) == Seq("9:30", "17:0"))
    assert((temporal \\ "variable-time").map(n => (n \ "@gap-in-sec").text + "-" + (n \ "@to-hour").text) == Seq("900-18", "7200-23"))
    assert((temporal \\ "alarm" \ "@fq-object-name").text == "com.acme.jobs.message.Remind")
  }

  test("a flow module gives XML with tasks, subtasks, a net with and/or connectors, listeners and timeouts") {
    val root = XMLUtils.readXml(new FlowXmlGenerator(k + "/core/approval.kflow").toSmile(), "flow-module")
    val flow = named(root, "flow", "Review")
    assert(flow.attributes.asAttrMap == Map("name" -> "Review", "supervisor" -> "boss", "listener" -> "true", "timeout" -> "true"))
    assert((flow \ "timeout" \ "@durable-created").text == "true")
    assert(typeOf((flow \ "document").head, "property", "price") == ("types::Money", "composite", "true", "false"))
    val check = named(root, "task", "check")
    assert((check \ "listener" \ "@to-be-pulled").text == "true")
    assert((check \ "timeout" \ "@durable-ru").text == "true")
    assert(attrs(root, "task", "fan")("mi-task-ref") == "sub")
    assert(attrs(root, "subtask", "sub")("worker") == "true")
    assert((named(root, "task", "approve") \ "distribution" \ "@four-eyes").text == "check")
    assert(attrs(root, "connector", "c1")("in-composite") == "and")
    assert(attrs(root, "connector", "c2")("in-composite") == "or")
    // The net is linked both ways: END lists approve as its input, and approve names END as its
    // outbound connector.
    assert((named(root, "connector", "END") \ "in" \ "task-ref" \ "@name").text == "approve")
    assert((named(root, "task", "approve") \ "outbound" \ "@connector-name").text == "END")
  }

  test("new module files 'module X (X)' and the sample files parse and link without errors") {
    for (f <- Seq("dstart.kdomain", "qstart.kquery", "pstart.kprocess", "fstart.kflow", "orders.kdomain", "views.kquery", "jobs.kprocess", "approval.kflow")) {
      // A fresh resource set for each file keeps earlier loads from hiding link errors; resolveAll
      // pulls in the referenced files, and errors from all of them count.
      val rs = new ResourceSetImpl()
      rs.getResource(URI.createFileURI(k + "/core/" + f), true)
      EcoreUtil.resolveAll(rs)
      assert(rs.getResources.asScala.flatMap(_.getErrors.asScala).isEmpty, f)
    }
    // A starter file gives a module named like the file.
    assert((XMLUtils.readXml(new DomainXmlGenerator(k + "/core/dstart.kdomain").toSmile(), "domain-module") \ "@name").text == "dstart")
    assert((XMLUtils.readXml(new QueryXmlGenerator(k + "/core/qstart.kquery").toSmile(), "query-module") \ "@name").text == "qstart")
    assert((XMLUtils.readXml(new ProcessXmlGenerator(k + "/core/pstart.kprocess").toSmile(), "process-module") \ "@name").text == "pstart")
    assert((XMLUtils.readXml(new FlowXmlGenerator(k + "/core/fstart.kflow").toSmile(), "flow-module") \ "@name").text == "fstart")
  }
}
