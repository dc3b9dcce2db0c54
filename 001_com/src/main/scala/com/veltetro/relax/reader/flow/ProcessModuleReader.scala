/*
 * Keeps one parsed ProcessModuleRootNode per module that SmileXml lists, keyed by module name and
 * built on first use of this object. Lookups flatten the loaded modules and match "module::name"
 * strings, returning None on no match, while getProcessModuleRootNode throws instead. reload
 * re-reads one module and replaces its entry, so nodes obtained earlier keep the old content.
 */
package com.veltetro.relax.reader.flow

import com.veltetro.relax.reader.{ProcessModuleNode, SmileXml}
import com.veltetro.relax.reader.domain.{EventConsumerNode, MainMessageNode}
import com.veltetro.relax.util.XMLUtils

import java.io.File
import scala.collection.mutable.Map
import scala.collection.JavaConverters._

object ProcessModuleReader {
  // process module name -> loaded root node
  private val allFlowModuleRootNodesMap: Map[String, ProcessModuleRootNode] = {
    val ret = Map.empty[String, ProcessModuleRootNode]
    // map is used only for put; a module name listed twice keeps its last load.
    SmileXml.processModuleNodes.map { processModuleNode =>
      ret.put(processModuleNode.name, load(processModuleNode))
    }
    ret
  }

  // a missing module file is reported and replaced by the module's initial xml content
  private def load(flowModuleNode: ProcessModuleNode): ProcessModuleRootNode = {
    val xmlFile = new File(flowModuleNode.xmlFileName)
    // Both branches parse with the root name "flow-module", so a missing file still yields a root
    // node built from the initial content.
    val xmlRootNode =
      xmlFile match {
        case file if file.exists() => XMLUtils.readXml(file, "flow-module")

        case file =>
          System.err.println(s"*********** => file does not exist : ${file.getAbsolutePath}")
          if (flowModuleNode.isLibModule)
            System.err.println(s"install the relevant component by 'install-component ${flowModuleNode.importComponentName}' and reload")
          else
            System.err.println(s"run '${flowModuleNode.name}/prepare-force' to create the file")
          XMLUtils.readXml(flowModuleNode.initXmlFileContent, "flow-module")
      }

    new ProcessModuleRootNode(xmlRootNode, flowModuleNode)
  }

  def reload(flowModuleNode: ProcessModuleNode): Unit = {
    allFlowModuleRootNodesMap.put(flowModuleNode.name, load(flowModuleNode))
  }

  /**
   * A fresh list on each call, in the mutable hash map's order rather than declaration order; when
   * names repeat across modules, that order picks which match find returns.
   */
  def allProcessModuleRootNodes: Seq[ProcessModuleRootNode] = allFlowModuleRootNodesMap.values.toList

  /**
   * Matches the configured module name, the map key, not the XML name attribute; an unknown name
   * makes .get throw NoSuchElementException.
   */
  def getProcessModuleRootNode(flowModuleName: String): ProcessModuleRootNode = allProcessModuleRootNodes.find {
    flowModuleRootNode =>
      flowModuleRootNode.flowModuleNode.name == flowModuleName
  }.get

  def getFlowNode(fqFlowName: String): Option[FlowNode] = allProcessModuleRootNodes.flatMap { flowModuleRootNode =>
    flowModuleRootNode.flowNodes.asScala
  }.find(flowNode => flowNode.fqName == fqFlowName)

  /**
   * Example: "Billing::Charge" finds the first task in any flow's taskNodes whose fqName is
   * exactly that string.
   */
  def getTaskNode(fqTaskName: String): Option[TaskNode] = allProcessModuleRootNodes.flatMap { flowModuleRootNode =>
    flowModuleRootNode.flowNodes.asScala
  }.flatMap(flowNode => flowNode.taskNodes.asScala).find(taskNode => taskNode.fqName == fqTaskName)

  def getMainMessageNode(fqMessageName: String): Option[MainMessageNode] = allProcessModuleRootNodes.flatMap { flowModuleRootNode =>
    flowModuleRootNode.getMainMessageNodes.asScala
  }.find(messageNode => messageNode.fqName == fqMessageName)

  def getEventConsumerNode(fqEventConsumerName: String): Option[EventConsumerNode] = allProcessModuleRootNodes.flatMap { flowModuleRootNode =>
    flowModuleRootNode.eventConsumerNodes.asScala
  }.find(eventConsumerNode => eventConsumerNode.fqName == fqEventConsumerName)

  def getJobNode(fqJobName: String): Option[JobNode] = allProcessModuleRootNodes.flatMap {
    flowModuleRootNode => flowModuleRootNode.jobNodes.asScala
  }.find(jobNode => jobNode.fqName == fqJobName)
}
