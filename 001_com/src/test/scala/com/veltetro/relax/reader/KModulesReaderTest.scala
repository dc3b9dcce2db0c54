package com.veltetro.relax.reader

import java.io.File

import com.veltetro.relax.reader.domain.DomainModuleRootNode
import com.veltetro.relax.reader.flow.FlowModuleRootNode
import com.veltetro.relax.reader.process.ProcessModuleRootNode
import com.veltetro.relax.reader.query.QueryModuleRootNode
import com.veltetro.relax.util.XMLUtils
import com.veltetro.relax.xml.{DomainXmlGenerator, FlowXmlGenerator, ProcessXmlGenerator, QueryXmlGenerator}
import org.scalatest.FunSuite

import scala.collection.JavaConverters._

// compiled once reader/** joins the build
class KModulesReaderTest extends FunSuite {

  private val k = new File(getClass.getResource("/xtext/sales/k").toURI).getAbsolutePath

  private def module(moduleType: String, name: String) = <module name={name} type={moduleType} location={"com.acme." + name}/>

  test("the domain reader reads the domain XML back with its names and types") {
    val xml = new DomainXmlGenerator(k + "/core/orders.kdomain").toSmile()
    val root = new DomainModuleRootNode(XMLUtils.readXml(xml, "domain-module"), new DomainModuleNode(module("DOMAIN", "orders"), "core"))
    val place = root.commandNodes.asScala.find(_.name == "place").get
    assert(place.inputNode.propertyNodes.asScala.map(p => p.name + ":" + p.pec + ":" + p.typeName) == Seq("amount:primitive:Int",
      "price:composite:types::Money", "status:enum:types::Status", "cents:type-alias:Long", "note:primitive:String"))
    assert(place.outputNodes.asScala.map(p => p.name + ":" + p.typeName + ":" + p.listable) == Seq("id:Id:false", "payment:types::Payment:true"))
    assert(place.requireLetNodes.asScala.map(_.name) == Seq("rebate", "big", "r"))
    assert(place.requireConstrainstNodes.asScala.map(c => c.name + ":" + c.dependOnNames.asScala.mkString) == Seq("positive:", "c2:positive", "c3:"))
    assert(place.eventPropertyNodes.asScala.map(_.eventRefName) == Seq("Placed"))
    assert(place.fqCommandActorName == "orders::Fast")
    assert(root.domainNodes.get(0).funcletNodes.asScala.map(_.name) == Seq("discount", "audit"))
    assert(root.aggregateNodes.get(0).domainRefNodes.asScala.map(_.fqDomainName) == Seq("orders::Pricing", "pricing::Rates"))
  }

  test("the query and process readers read their XML back") {
    val query = new QueryModuleRootNode(XMLUtils.readXml(new QueryXmlGenerator(k + "/core/views.kquery").toSmile(), "query-module"),
      new QueryModuleNode(module("QUERY", "views"), "core"))
    val projection = query.projectionNodes.get(0)
    assert(projection.streamModuleName == "shop")
    assert(projection.projectionGroupNodes.asScala.map(g => g.name + ":" + g.eventRefNameList.asScala.mkString) == Seq(":shop::Placed", "payments:shop::Paid"))
    assert(query.readDomainNodes.get(0).funcletNodes.asScala.map(_.name) == Seq("total"))
    val process = new ProcessModuleRootNode(XMLUtils.readXml(new ProcessXmlGenerator(k + "/core/jobs.kprocess").toSmile(), "process-module"),
      new ProcessModuleNode(module("PROCESS", "jobs"), "core"))
    val consumer = process.eventConsumerNodes.get(0)
    assert(consumer.persistentEventRefNodeList.asScala.map(_.fqName) == Seq("shop::Placed"))
    assert(consumer.taskRefNodeList.asScala.map(_.fqName) == Seq("approval::Review.check"))
    assert(process.jobNodes.get(0).propertyNodes.asScala.map(_.name) == Seq("count"))
    assert(process.agentNodes.get(0).multiStep)
  }

  test("the flow reader reads the flow XML back with its tasks, subtasks and connectors") {
    val root = new FlowModuleRootNode(XMLUtils.readXml(new FlowXmlGenerator(k + "/core/approval.kflow").toSmile(), "flow-module"),
      new FlowModuleNode(module("FLOW", "approval"), "core"))
    val flow = root.flowNodes.get(0)
    assert(flow.taskNodes.asScala.map(_.name) == Seq("check", "approve", "fan"))
    assert(flow.subtaskNodes.asScala.map(t => t.name + ":" + t.isSubTask + ":" + t.isWorker) == Seq("sub:true:true"))
    assert(flow.taskNodes.get(1).dependsOnTaskNameList.asScala == Seq("check"))
    assert(flow.netNodes.get(0).connectorNodes.asScala.map(c => c.name + ":" + c.allTaskNameSet.toSeq.sorted.mkString(",")) ==
      Seq("START:check", "c1:approve,check,fan", "c2:approve,check,fan", "END:approve"))
  }
}
