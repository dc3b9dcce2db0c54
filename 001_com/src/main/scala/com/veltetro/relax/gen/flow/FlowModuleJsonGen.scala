/*
 * Writes one JSON flow specification for each flow of a flow module, under the configuration
 * directory. Each FlowJsonGenerator maps a FlowNode into a FlowSpecR, turning the node's Java
 * collections into Scala lists. It builds a task spec for each task and subtask and a net spec for
 * each net. Each connector of a net becomes an optional plain, AND or OR in part, plus a to part.
 */
package com.veltetro.relax.gen.flow

import com.veltetro.Relax.{RichFile, RichString}
import com.veltetro.relax.ProjectHome
import com.veltetro.relax.reader.flow._
import com.quamevex.spec.data._
import sbt.Logger

import scala.collection.JavaConverters._

class FlowModuleJsonGen(flowModuleRootNode: FlowModuleRootNode, logger: Logger, clean: Boolean) {
  val flowModuleNode = flowModuleRootNode.flowModuleNode

  def generate(): Unit = {
    // One generator is created per flow node, and they run in the order of the flow nodes.
    val generators = flowModuleRootNode.flowNodes.asScala.map(new FlowJsonGenerator(_))
    generators foreach (_.generateOnce())
  }

  class FlowJsonGenerator(flowNode: FlowNode) {

    def generateOnce(): Unit = {
      // For module "m" and flow "f", the path is confDir + "/flow/m/f-flow.json".
      val fileName = ProjectHome.confDir + "/flow/" + flowModuleNode.name + "/" + flowNode.name + "-flow.json"

      val flowSpecR = FlowSpecR(flowNode.name, flowNode.fqName,
        flowNode.annotationList.asScala.toList.map(x => AnnotationEntryR(x.name, x.value)),
        flowNode.supervisorRoleName,
        flowNode.taskAndSubtaskNodes.asScala.toList.map(populateTaskSpecR),
        flowNode.netNodes.asScala.toList.map(populateNetSpecR),
        flowNode.documentNode.dataNode.schemaDecorator
      )

      fileName.asFile.write(flowSpecR.toJson.toString)
    }

    private def populateTaskSpecR(taskNode: TaskNode) = {
      // The distribution role becomes None when it is null or "". The MI task reference is kept
      // only for MI tasks, and the sub-flow spec is built only when the task is a flow.
      TaskSpecR(taskNode.name, flowNode.fqName, taskNode.isSubTask, taskNode.isArchived, taskNode.isDeferred,
        taskNode.label, taskNode.annotationList.asScala.toList.map(x => AnnotationEntryR(x.name, x.value)),
        taskNode.supervisorRoleName, taskNode.taskType,
        Option(taskNode.distributionNode.roleName).filterNot(_ == ""),
        (if (taskNode.isMiTask) Option(taskNode.miTaskRefName) else None),
        (if (taskNode.isFlow) Option(SubFlowSpecR(taskNode.fqChildFlowRefName,
          taskNode.childFlowRefNetNameList.toList, taskNode.childFlowRefNetName)) else None),
        taskNode.distributionNode.dtype, taskNode.distributionNode.sameUser, taskNode.distributionNode.fourEyes,
        taskNode.outboundNodes.asScala.toList.map(x => TaskOutboundSpecR(x.netName, x.connectorName)),
        taskNode.inputNode.dataNode.schemaDecorator,
        taskNode.outputNode.dataNode.schemaDecorator)
    }

    private def populateNetSpecR(netNode: NetNode) = {
      NetSpecR(netNode.name, flowNode.fqName, netNode.archived, netNode.label,
        netNode.connectorNodes.asScala.toList.map(x => ConnectorSpecR(x.name,
          populateInPart(x.inConnectorNode), populateAndInPart(x.inConnectorNode),
          populateOrInPart(x.inConnectorNode), populateToPart(x.toConnectorNode))),
        netNode.initDocumentNode.dataNode.schemaDecorator)
    }

    /**
     * A start connector counts as an "every" part with no task references. For an InPartNode,
     * custom outranks any, and any outranks every, so custom=false with any=true gives "any". AND
     * and OR nodes give None here, because the two methods below handle them.
     */
    private def populateInPart(inConnectorNode: InConnectorNode): Option[ConnectorInPartSpecR] = inConnectorNode match {
      case _: StartInConnectorNode =>
        Option(ConnectorInPartSpecR("every", List()))
      case x: InPartNode =>
        val partType = if (x.custom) "custom" else if (x.any) "any" else "every"
        Option(ConnectorInPartSpecR(partType, x.taskRefNameList.asScala.toList))
      case _ => None
    }

    private def populateAndInPart(inConnectorNode: InConnectorNode): Option[ConnectorAndInPartSpecR] = inConnectorNode match {
      // Both operands must be a start connector or an InPartNode. A nested AND or OR operand gives
      // None here, and .get throws NoSuchElementException.
      case x: AndInPartNode => Option(ConnectorAndInPartSpecR(populateInPart(x.first).get, populateInPart(x.second).get))
      case _ => None
    }

    private def populateOrInPart(inConnectorNode: InConnectorNode): Option[ConnectorOrInPartSpecR] = inConnectorNode match {
      case x: OrInPartNode => Option(ConnectorOrInPartSpecR(populateInPart(x.first).get, populateInPart(x.second).get))
      case _ => None
    }

    private def populateToPart(toConnectorNode: ToConnectorNode): ConnectorToPartSpecR = {
      // The checks run in order: custom, then a defined out part, then "select". A ToPartNode with
      // neither custom nor an out part is treated as a select part.
      def partType() = toConnectorNode match {
        case x: ToPartNode if x.custom => "custom"
        case x: ToPartNode if x.outPartNode.isDefined => "out"
        case _ => "select"
      }

      // Only end connectors and ToPartNodes are matched, and any other kind throws a MatchError.
      // For "select", selectPartNode must be defined. Only the list that fits the part type is
      // filled, and the other list stays empty.
      toConnectorNode match {
        case _: EndToConnectorNode => ConnectorToPartSpecR("out", List(), List())
        case x: ToPartNode => ConnectorToPartSpecR(partType(),
          if (partType() == "out") x.outPartNode.get.taskRefNameList.asScala.toList else List(),
          if (partType() == "select") populateCase(x.selectPartNode.get) else List()
        )
      }

    }

    // The default case comes first, followed by the named cases.
    private def populateCase(selectPartNode: SelectPartNode): List[CaseSpecR] =
      // When there are no named cases, the result holds only the default entry.
      CaseSpecR("default", selectPartNode.defaultTaskRefNameList.asScala.toList) ::
        selectPartNode.caseNodes.asScala.toList.map(x => CaseSpecR(x.name, x.taskRefNameList.asScala.toList))
  }

}
