package com.veltetro.relax.rsbt

import com.veltetro.relax.docgen.DocGenerator
import com.veltetro.relax.reader.flow.FlowModuleReader
import com.veltetro.relax.reader.{FlowModuleNode, SmileXml}
import sbt.Keys._
import sbt._

import scala.collection.JavaConverters._

/**
 * Provides sbt tasks for the Flow module
 *
 */
object FlowTasks {
  def taskList(moduleName: String): Seq[Setting[_]] = {
    compileTaskList(moduleName)
  }

  def compileTaskList(moduleName: String): Seq[Setting[_]] = {
    // Throws ClassCastException if the named module is not a FlowModuleNode.
    lazy val fetchTaskSetting = createGenerateGraphTaskSetting(SmileXml.getModuleNode(moduleName).asInstanceOf[FlowModuleNode])._2

    Seq(fetchTaskSetting)
  }

  // generate-graph
  // ==============================================================
  /**
   * creates the generate-graph input task for the flow module defined with moduleNode
   * @return the input key and its setting
   */
  def createGenerateGraphTaskSetting(moduleNode: FlowModuleNode) = {
    val key = InputKey[Unit]("generate-graph", "<flow-name> [<net-name>]")
    (key, key := {
      // the setting's logger, not streams: sbt 1.9.9 shows neither the key nor the message of a failing task that takes its streams
      val log = sLog.value
      val result = Def.spaceDelimited("<arg>").parsed
      val availableFlowNodes = FlowModuleReader.getFlowModuleRootNode(moduleNode.getName).flowNodes.asScala
      // With no arguments, it only lists the flow names and generates nothing.
      if (result.isEmpty) {
        log.info("Specify one of the Flow Name and an optional net name. generateGraph <flowName> [<netName>]")
        availableFlowNodes.foreach{ x => println(x.name) }
      } else {
        val flowName = result.head
        // the net name defaults to "Default" when not given
        val netName = if (result.length > 1) result(1) else "Default"
        // Flow names match without regard to case. An unknown flow name makes head throw.
        val flowNode = availableFlowNodes.filter(_.getName.equalsIgnoreCase(flowName)).head

        // A net mismatch is only logged, and the graph is still generated with that net name.
        // Flows with no nets skip the check.
        if (flowNode.getNetNodes.size() > 0 &&
          !flowNode.getNetNodes.asScala.exists(_.getName.equalsIgnoreCase(netName))) {
          log.info("Net name mismatch: net names available for the " + flowName + " flow are : ")
          flowNode.getNetNodes.asScala.foreach{ x => println(x.name) }
        }
        new DocGenerator().generateGraph(flowName, netName)
      }
    })
  }

}
