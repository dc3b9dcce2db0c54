/*
 * Represents a "command-queue" element of a domain module and names its actor and generated class.
 * Commands are not nested under the queue. They are found lazily by scanning every proc of every
 * loaded module for an fq-command-queue equal to this queue's fqName, so one queue can collect
 * commands from other modules.
 */
package com.veltetro.relax.reader.domain

import java.util.List

import scala.beans.BeanProperty
import scala.collection.JavaConverters._
import scala.xml.Node

class CommandQueueNode(node: Node, @BeanProperty val domainModuleRootNode: DomainModuleRootNode) {

    @BeanProperty
    val name: String = (node \ "@name").text

    /**
     * True only for a trimmed value of exactly "true". It is not exposed as a bean property.
     */
    val default: Boolean = (node \ "@default").text.trim == "true"

    /**
     * Module "billing" with queue "Main" gives "billing::Main", and fqActorName gives
     * "billing::Main-command-actor".
     */
    @BeanProperty
    val fqName: String = domainModuleRootNode.name + "::" + name

    @BeanProperty
    val fqActorName: String = fqName + "-command-actor"

    /**
     * An empty name throws on charAt(0).
     */
    @BeanProperty
    val nameSmallize: String = name.charAt(0).toLower + name.substring(1)

    @BeanProperty
    lazy val commandNodes: List[CommandNode] = (DomainModuleReader.allDomainModuleRootNodes flatMap { domainModuleRootNode =>
        domainModuleRootNode.aggregateNodes.asScala.flatMap { aggregate =>
            aggregate.procNodes.asScala
        }
    }).filter(_.fqCommandActorName == fqName).asJava

    @BeanProperty
    val justClassName: String = name + "CommandQueue"

    /**
     * Package "x" with name "Main" gives "x.queue.MainCommandQueue".
     */
    @BeanProperty
    val fqClassName: String = domainModuleRootNode.packageName + ".queue." + justClassName
}
