/*
 * Wraps one "aggregate" XML element of a domain module and derives the names of its generated
 * command set: a package, class names, and a fully qualified name built from the owning module.
 * Its "proc" children become CommandNode objects that get this instance, and its "domain-ref"
 * children become DomainRefNode objects. The link to a stream module is optional and is looked up
 * through StreamModuleReader only on first read.
 */
package com.veltetro.relax.reader.domain

import java.util.List

import com.veltetro.Relax._
import com.veltetro.relax.reader.stream.{StreamModuleReader, StreamModuleRootNode}

import scala.beans.BeanProperty
import scala.collection.JavaConverters._
import scala.xml.Node

case class AggregateNode(node: Node, @BeanProperty val domainModuleRootNode: DomainModuleRootNode) {

    @BeanProperty
    val domainModuleNode = domainModuleRootNode.domainModuleNode

    @BeanProperty
    val name: String = (node \ "@name").text

    @BeanProperty
    lazy val streamModuleRootNode: Option[StreamModuleRootNode] = {

        val streamModuleName: String  = (node \ "@stream-module-name").text.trim

        if (streamModuleName.length == 0) {
            None
        } else {
            Some(StreamModuleReader.getStreamModuleRootNode(streamModuleName))
        }
    }

    @BeanProperty
    lazy val isStreamDefined = streamModuleRootNode.isDefined

    /**
     * Valid only when isStreamDefined is true, because get on None throws NoSuchElementException.
     * The same holds for streamEventClassName below.
     */
    @BeanProperty
    lazy val streamWriter = streamModuleRootNode.get.fqWriterClassName

    @BeanProperty
    lazy val streamEventClassName = streamModuleRootNode.get.fqEventClassName

    @BeanProperty
    val domainRefNodes: List[DomainRefNode] = (node \ "domain-ref" map { n => new DomainRefNode(n)}).asJava

    /**
     * Each CommandNode reads aggregateNode.domainModuleNode while it is being built, so
     * domainModuleNode above must stay initialized before this line.
     */
    @BeanProperty
    val procNodes: List[CommandNode] = (node \ "proc" map { n => new CommandNode(n, this)}).asJava

    /**
     * Lazy, so the strict fqClassName below can use it. With module package "x" and name "Order"
     * this gives "x.commandset.order", and fqClassName becomes
     * "x.commandset.order.OrderCommandSet".
     */
    @BeanProperty
    lazy val packageName = domainModuleNode.packageName + ".commandset." + name.toLowerCase

    @BeanProperty
    lazy val fqName = domainModuleNode.name + "::" + name

    @BeanProperty
    val justClassName: String = name + "CommandSet"

    @BeanProperty
    val fqClassName: String = packageName + "." + justClassName

    @BeanProperty
    val fqDomainRefClassName: String = packageName + ".DomainLogicRef"

    @BeanProperty
    val fqCodeClassName: String = fqClassName + "Code"

    @BeanProperty
    lazy val spacifiedName : String = name.spacifiedName
}
