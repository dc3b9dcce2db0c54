/*
 * Reference from an event consumer to a message to send and the consumer that receives it, with a
 * remote flag. Both are resolved lazily through ProcessModuleReader, and each lookup throws if the
 * name is missing.
 */
package com.veltetro.relax.reader.domain

import com.veltetro.relax.reader.process.ProcessModuleReader

import scala.beans.BeanProperty
import scala.xml.Node

class SendMessageRefNode(node: Node, @BeanProperty val eventConsumerNode: EventConsumerNode) {

    @BeanProperty
    val fqName: String = (node \ "@fqName").text

    /**
     * True only for a trimmed value of exactly "true".
     */
    @BeanProperty
    val remote: Boolean = (node \ "@remote").text.trim == "true"

    @BeanProperty
    val fqConsumerName: String = (node \ "@fqConsumerName").text

    @BeanProperty
    lazy val messageNode = ProcessModuleReader.getMainMessageNode(fqName).get

    @BeanProperty
    lazy val acceptEventConsumerNode = ProcessModuleReader.getEventConsumerNode(fqConsumerName).get
}
