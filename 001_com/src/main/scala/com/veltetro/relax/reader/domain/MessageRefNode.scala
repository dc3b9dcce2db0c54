/*
 * Reference from an event consumer to a process message by its "module::Message" name, with a
 * priority and a self flag. The message is resolved lazily through ProcessModuleReader, and the
 * lookup throws if it is absent.
 */
package com.veltetro.relax.reader.domain

import com.veltetro.relax.reader.process.ProcessModuleReader

import scala.beans.BeanProperty
import scala.xml.Node

class MessageRefNode(node: Node, @BeanProperty val eventConsumerNode: EventConsumerNode) {

    @BeanProperty
    val fqName: String = (node \ "@fqName").text

    /**
     * Throws NumberFormatException at construction when priority is missing or not numeric.
     */
    @BeanProperty
    val priority: Int = (node \ "@priority").text.toInt

    @BeanProperty
    val isSelf: Boolean = (node \ "@self").text.trim == "true"

    @BeanProperty
    lazy val messageNode = ProcessModuleReader.getMainMessageNode(fqName).get

    /**
     * The inverse of the message's private flag. Reading it resolves the message.
     */
    @BeanProperty
    lazy val publishable: Boolean = ! messageNode.isPrivate

    /**
     * "orders::Placed" gives name "Placed" and moduleName "orders". Without "::", name throws
     * ArrayIndexOutOfBoundsException and moduleName is the whole string.
     */
    @BeanProperty
    lazy val name: String = fqName.split("::")(1)

    @BeanProperty
    lazy val moduleName: String = fqName.split("::")(0)
}
