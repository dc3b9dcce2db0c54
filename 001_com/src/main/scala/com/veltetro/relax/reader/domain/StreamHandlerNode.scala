/*
 * Describes a stream-handler element of a domain module: the stream module it reads, its generated
 * package and class names, and its groups. The groups are split into the default one (blank name)
 * and named ones. The stream module is resolved lazily by name.
 */
package com.veltetro.relax.reader.domain

import java.util.List

import com.veltetro.Relax._
import com.veltetro.relax.reader.DomainModuleNode
import com.veltetro.relax.reader.stream.{StreamModuleReader, StreamModuleRootNode}

import scala.beans.BeanProperty
import scala.collection.JavaConverters._
import scala.xml.Node

class StreamHandlerNode(node: Node, @BeanProperty val domainModuleRootNode: DomainModuleRootNode) {

    @BeanProperty
    val domainModuleNode: DomainModuleNode = domainModuleRootNode.domainModuleNode

    @BeanProperty
    val name: String = (node \ "@name").text

    /**
     * Uses the root node's XML name. DomainModuleReader.getStreamHandlerNode matches on this
     * value.
     */
    @BeanProperty
    val fqName: String = domainModuleRootNode.name + "::" + name

    /**
     * Not trimmed, so surrounding spaces take part in the stream module lookup.
     */
    @BeanProperty
    val streamModuleName: String  = (node \ "@stream-module-name").text

    @BeanProperty
    lazy val streamModuleRootNode: StreamModuleRootNode = StreamModuleReader.getStreamModuleRootNode(streamModuleName)

    @BeanProperty
    lazy val streamWriter = streamModuleRootNode.fqWriterClassName

    /**
     * Lowercased and ending with a dot: "Orders" in package "x" gives "x.eventhandler.orders.",
     * and packageNameForDoc below drops the trailing dot.
     */
    @BeanProperty
    lazy val packageName: String = domainModuleNode.packageName + ".eventhandler." + name.toLowerCase() + "."

    @BeanProperty
    lazy val justClassName: String = name

    @BeanProperty
    lazy val fqClassName: String = packageName + justClassName

    @BeanProperty
    lazy val fqHandlerClassName: String = fqClassName + "ExceptionHandler"

    /**
     * Groups read justClassName and packageName while being built. These are lazy, but depend on
     * name and domainModuleNode, which must stay initialized above this line.
     */
    @BeanProperty
    val streamHandlerGroupNodes: List[StreamHandlerGroupNode] = (node \ "stream-handler-group" map { n => new StreamHandlerGroupNode(n, this)}).asJava

    @BeanProperty
    lazy val spacifiedName = name.spacifiedName

    @BeanProperty
    lazy val packageNameForDoc: String = domainModuleNode.packageName + ".eventhandler." + name.toLowerCase()

    /**
     * Together with the next list this splits the groups by isDefault. Each group lands in exactly
     * one list, in document order.
     */
    @BeanProperty
    val streamHandlerDefaultNodes = streamHandlerGroupNodes.asScala.filter(_.isDefault).asJava

    @BeanProperty
    val streamHandlerOtherGroupNodes = streamHandlerGroupNodes.asScala.filter(!_.isDefault).asJava
}
