/*
 * Reference from an event consumer to a process message to publish. The message is resolved lazily
 * by fqName through ProcessModuleReader and throws if missing.
 */
package com.veltetro.relax.reader.domain

import com.veltetro.relax.reader.process.ProcessModuleReader

import scala.beans.BeanProperty
import scala.xml.Node

class PublishMessageRefNode(node: Node, @BeanProperty val eventConsumerNode: EventConsumerNode) {

    @BeanProperty
    val fqName: String = (node \ "@fqName").text

    @BeanProperty
    lazy val messageNode = ProcessModuleReader.getMainMessageNode(fqName).get
}
