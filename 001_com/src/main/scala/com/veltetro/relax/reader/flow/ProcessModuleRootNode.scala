/*
 * Parses a process module's root element into lists of job, agent, flow, message, event-consumer
 * and stream-processor nodes, each built with this root as its parent. The lists are built eagerly
 * in declaration order and exposed as java.util.List with bean getters. Flattened task lists,
 * timer names, the metadata class name and the presence flags are computed lazily on first access.
 */
package com.veltetro.relax.reader.flow

import com.veltetro.Relax.RichString
import com.veltetro.relax.reader.domain.{EventConsumerNode, MainMessageNode}
import com.veltetro.relax.reader.ProcessModuleNode
import com.veltetro.relax.util.XMLUtils

import java.io.File
import scala.beans.BeanProperty
import scala.collection.JavaConverters._
import scala.xml.Node

class ProcessModuleRootNode(node: Node, @BeanProperty val flowModuleNode: ProcessModuleNode) {
  @BeanProperty val name: String = (node \ "@name").text
  /**
   * Joins the text of every doc child and drops its newlines.
   */
  @BeanProperty val doclet: String = (node \ "doc").text.replaceAll("\\n", "")
  @BeanProperty val packageName: String = flowModuleNode.packageName

  /**
   * Children get this root before its constructor ends: name, doclet, packageName and
   * flowModuleNode are already set, but the lists declared further down are still null.
   */
  @BeanProperty val jobNodes: java.util.List[JobNode] = (node \ "job").map { child =>
    new JobNode(child, this)
  }.asJava

  @BeanProperty val agentNodes: java.util.List[AgentNode] = (node \ "agent").map { child =>
    new AgentNode(child, this)
  }.asJava

  @BeanProperty val flowNodes: java.util.List[FlowNode] = (node \ "flow").map { child =>
    new FlowNode(child, this)
  }.asJava

  @BeanProperty val mainMessageNodes: java.util.List[MainMessageNode] = (node \ "message").map { child =>
    new MainMessageNode(child, this)
  }.asJava

  @BeanProperty val eventConsumerNodes: java.util.List[EventConsumerNode] = (node \ "event-consumer").map { child =>
    new EventConsumerNode(child, this)
  }.asJava

  @BeanProperty val streamProcessorNodes: java.util.List[StreamProcessorNode] = (node \ "stream-processor").map { child =>
    new StreamProcessorNode(child, this)
  }.asJava

  @BeanProperty lazy val taskAndSubtaskNodes: java.util.List[TaskNode] = flowNodes.asScala.flatMap { flow =>
    flow.taskAndSubtaskNodes.asScala
  }.asJava

  @BeanProperty lazy val taskNodes: java.util.List[TaskNode] = flowNodes.asScala.flatMap { flow =>
    flow.taskNodes.asScala
  }.asJava

  // timer names come from the "<module>.temporal.xml" file next to the module's xml file, if present
  @BeanProperty lazy val timerNameList: java.util.List[String] =
    // A missing directory or temporal file just yields an empty list.
    Option(new File(flowModuleNode.xmlFileName).getAbsoluteFile.getParentFile).flatMap(d => Option(d.listFiles())).
      flatMap(_.find(_.getName == flowModuleNode.name + ".temporal.xml")) match {
        // Each timer child adds its name attribute in document order; a timer without one adds an
        // empty string.
        case Some(file) => (XMLUtils.readXml(file, "temporal") \ "timer").map {  temporalNode =>
                              (temporalNode \ "@name").text
                            }.toList.asJava
        case None => List.empty[String].asJava
      }

  /**
   * Example: package "com.acme" and name "Billing" give "com.acme.BillingMetaData".
   */
  @BeanProperty lazy val metadataClassName = flowModuleNode.packageName + "." + name + "MetaData"

  @BeanProperty lazy val isStreamProcessorPresent = streamProcessorNodes.size > 0

  @BeanProperty lazy val isProcessorPresent = eventConsumerNodes.size > 0

  @BeanProperty lazy val spacifiedName = name.spacifiedName
}
