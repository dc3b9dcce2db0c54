/*
 * Builds, when the object is first used, a map from each flow module's name to a
 * FlowModuleRootNode parsed from that module's XML, and answers module, flow and task lookups from
 * it. If a module's XML file is absent, a hint goes to stderr and the module's initial XML content
 * is parsed instead. reload replaces one entry in place, and lookups read the map each time, so
 * they see reloaded nodes.
 */
package com.veltetro.relax.reader.flow

import java.io.File

import com.veltetro.relax.reader.{FlowModuleNode, SmileXml}
import com.veltetro.relax.util.XMLUtils

import scala.collection.JavaConverters._
import scala.collection.mutable

/**
  * Parse and store the flows
  */
object FlowModuleReader {

  private val allFlowModuleRootNodesMap: mutable.Map[String, FlowModuleRootNode] = {
    val ret: mutable.Map[String, FlowModuleRootNode] = mutable.Map.empty
    // Entries are keyed by module name, so a later module with the same name replaces an earlier
    // one.
    SmileXml.flowModuleNodes.map(x => {
      ret.put(x.name, load(x))
    })
    ret
  }

  def allFlowModuleRootNodes: Seq[FlowModuleRootNode] = {
    allFlowModuleRootNodesMap.values.toList
  }

  def getFlowModuleRootNode(flowModuleName: String): FlowModuleRootNode =
    // Throws NoSuchElementException through .get when no module has this name.
    allFlowModuleRootNodes.find(x => x.flowModuleNode.name == flowModuleName).get

  /*
   read the xml for each flow
   */
  private def load(flowModuleNode: FlowModuleNode): FlowModuleRootNode = {

    val xmlFile = new File(flowModuleNode.xmlFileName)

    val node = if (xmlFile.exists()) {
      XMLUtils.readXml(xmlFile, "flow-module")
    } else {
      System.err.println(s"*********** => file does not exist : ${xmlFile.getAbsolutePath}")
      if (flowModuleNode.isLibModule)
        System.err.println(s"install the relevant component by 'install-component ${flowModuleNode.importComponentName}' and reload")
      else
        System.err.println(s"run '${flowModuleNode.name}/prepareForce' to create the file")

      XMLUtils.readXml(flowModuleNode.initXmlFileContent, "flow-module")
    }
    new FlowModuleRootNode(node, flowModuleNode)
  }

  def reload(flowModuleNode: FlowModuleNode): Unit = {
    allFlowModuleRootNodesMap.put(flowModuleNode.name, load(flowModuleNode))
  }

  /*
  Get a specific flow by its fq-name
   */
  def getFlowNode(fqFlowName: String): Option[FlowNode] = {
    // Flows of every module are searched in map order; the first matching fqName wins, and None is
    // returned when nothing matches.
    allFlowModuleRootNodes
      .flatMap(x => x.flowNodes.asScala)
      .find(x => x.fqName == fqFlowName)
  }

  /*
   Get a specific task by its fq-name
    */
  def getTaskNode(fqTaskName: String): Option[TaskNode] = {
    allFlowModuleRootNodes
      .flatMap(x => x.flowNodes.asScala)
      .flatMap(x => x.taskNodes.asScala)
      .find(x => x.fqName == fqTaskName)
  }
}
