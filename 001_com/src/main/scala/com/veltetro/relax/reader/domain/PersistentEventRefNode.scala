/*
 * Reference from an event consumer to a stream event, with an integer priority. The event is
 * resolved lazily through StreamModuleReader.
 */
package com.veltetro.relax.reader.domain

import com.veltetro.relax.reader.stream.{EventNode, StreamModuleReader}

import scala.beans.BeanProperty
import scala.xml.Node

class PersistentEventRefNode(node: Node, @BeanProperty val eventConsumerNode: EventConsumerNode) {

    /**
     * Read from the "name" attribute, not "fqName".
     */
    @BeanProperty
    val fqName: String = (node \ "@name").text

    @BeanProperty
    val priority: Int = (node \ "@priority").text.toInt

    /**
     * Throws NoSuchElementException when no event has this name.
     */
    @BeanProperty
    lazy val persistentEventNode: EventNode = StreamModuleReader.getEventNode(fqName).get
}
