/*
 * Reads an "event-raised" element: its trimmed name, a capitalized form, and its
 * "command-event-property" children, each tied to the owning command.
 */
package com.veltetro.relax.reader.domain

import scala.beans.BeanProperty
import scala.collection.JavaConverters._
import scala.xml.Node

case class CommandEventRaisedNode(node: Node, procNode: CommandNode) {

    @BeanProperty
    val name: String = (node \ "@name").text.trim

    @BeanProperty
    val nameCapitalized: String = name.capitalize

    @BeanProperty
    val eventPropertyNodes = (node \ "command-event-property" map { new CommandEventPropertyNode(_, procNode)}).asJava
}
