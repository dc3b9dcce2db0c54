/*
 * Builds a Mermaid graph (nodes plus links) for one net of a flow, found by fully qualified flow
 * name and net name among the specs FlowSpecReader provides. Connectors and tasks both become
 * nodes. Connectors link to the tasks they feed, and each task links to its outbound connector in
 * that same net.
 */
package com.quamevex.spec

import com.quamevex.spec.data.{ConnectorSpec, FlowSpec, Mermaid, MermaidLink, MermaidNode, NetSpec, TaskSpec}

object MermaidReader {
  /**
   * Scans every app's flows and nets in order and keeps the first match; the result is None when
   * no flow or net has the given names.
   */
  def toMermaid(fqFlowName: String, netName: String): Option[Mermaid] = {
    for {
      flowAppSpec <- FlowSpecReader.flowAppSpecList
      flowSpec <- flowAppSpec.flowSpecList if flowSpec.fqName == fqFlowName
      netSpec <- flowSpec.netList if netSpec.name == netName
    } yield toMermaid(flowSpec, netSpec)
  }.headOption

  def toMermaid(flowSpec: FlowSpec, netSpec: NetSpec): Mermaid = {
    Mermaid(flowSpec.fqName, netSpec.name,
      nodes = netSpec.connectorList.map(toMermaidNode) ++ netSpec.taskList.map(toMermaidNode),
      links = netSpec.connectorList.flatMap(toMermaidLink) ++ netSpec.taskList.map(toMermaidLink(_, netSpec))
    )
  }

  def toMermaidLink(taskSpec: TaskSpec, netSpec: NetSpec): MermaidLink = {
    // The get throws NoSuchElementException when the task has no outbound entry naming this net.
    val outbound = taskSpec.outboundList.find(_.netName == netSpec.name).get.connectorName
    MermaidLink(taskSpec.name, outbound)
  }

  def toMermaidNode(taskSpec: TaskSpec): MermaidNode = {
    MermaidNode(taskSpec.name, taskSpec.taskLabel, "Task", taskSpec.customTaskType, taskSpec.subFlow)
  }

  def toMermaidLink(connectorSpec: ConnectorSpec): List[MermaidLink] = {
    // A non-empty outTaskList takes precedence and caseList is ignored; otherwise every task of
    // every case gets a link labelled with that case's name.
    if (connectorSpec.to.outTaskList.nonEmpty)
      connectorSpec.to.outTaskList.map(x => MermaidLink(connectorSpec.name, x))
    else {
      connectorSpec.to.caseList.flatMap { caseSpec =>
        caseSpec.taskList.map(x => MermaidLink(connectorSpec.name, x, Option(caseSpec.name)))
      }
    }
  }

  def toMermaidNode(connectorSpec: ConnectorSpec): MermaidNode = {
    MermaidNode(connectorSpec.name, connectorSpec.name, "Connector", connectorSpec.getSubType())
  }
}
