/*
 * Root of one parsed domain-module XML document, paired with its DomainModuleNode settings. It
 * strictly builds, in declaration order, the command queues, domains, stream handlers and
 * aggregates, handing each one this instance (domains get the module node instead). It then
 * flattens the procs of all aggregates into commandNodes.
 */
package com.veltetro.relax.reader.domain

import java.util.List

import com.veltetro.Relax._
import com.veltetro.relax.reader.DomainModuleNode

import scala.beans.BeanProperty
import scala.collection.JavaConverters._
import scala.xml.Node

class DomainModuleRootNode(node: Node, @BeanProperty val domainModuleNode: DomainModuleNode) {

    /**
     * The XML name attribute, which CommandQueueNode and StreamHandlerNode use in their fqName. It
     * can differ from domainModuleNode.name.
     */
    @BeanProperty
    val name: String = (node \ "@name").text

    @BeanProperty
    lazy val doclet: String = (node \ "doc").text.replaceAll("\\n", "")

    /**
     * Must stay above commandActorNodes, because CommandQueueNode reads packageName during
     * construction to build fqClassName.
     */
    @BeanProperty
    val packageName = domainModuleNode.packageName

    @BeanProperty
    val commandActorNodes: List[CommandQueueNode] = (node \ "command-queue" map { n => new CommandQueueNode(n, this)}).asJava

    @BeanProperty
    val domainNodes: List[DomainNode] = (node \ "domain" map { n => new DomainNode(n, domainModuleNode)} ).asJava

    /**
     * Leaves out domains marked define-only.
     */
    @BeanProperty
    val completeDomainNodes: List[DomainNode] = domainNodes.asScala.filter(x => x.complete).asJava

    @BeanProperty
    val streamHandlerNodes: List[StreamHandlerNode] = (node \ "stream-handler" map { n => new StreamHandlerNode(n, this)}).asJava

    @BeanProperty
    val aggregateNodes: List[AggregateNode] = (node \ "aggregate" map { n => new AggregateNode(n, this)}).asJava

    /**
     * Must follow aggregateNodes. Commands are ordered by aggregate, then by proc.
     */
    @BeanProperty
    val commandNodes: List[CommandNode] = aggregateNodes.asScala.flatMap(_.procNodes.asScala).asJava

    /**
     * Package "x" with name "Billing" gives "x.BillingMetaData".
     */
    @BeanProperty
    lazy val metadataClassName = packageName + "." + name + "MetaData"

    @BeanProperty
    lazy val spacifiedName = name.spacifiedName

    @BeanProperty
    lazy val isDomainPresent : Boolean = domainNodes.size() > 0

    @BeanProperty
    lazy val isCommandSetPresent : Boolean = aggregateNodes.size() > 0
}
