/*
 * Reference from an event consumer to an event category named by its "name" attribute, with an
 * integer priority. The category is resolved lazily through StreamModuleReader.getEventTagNode.
 */
package com.veltetro.relax.reader.domain

import com.veltetro.relax.reader.stream.{EventCategoryNode, StreamModuleReader}

import scala.beans.BeanProperty
import scala.xml.Node

class PersistentEventTagRefNode(node: Node, @BeanProperty val eventConsumerNode: EventConsumerNode) {

    @BeanProperty
    val fqName: String = (node \ "@name").text

    @BeanProperty
    val priority: Int = (node \ "@priority").text.toInt

    /**
     * Throws NoSuchElementException when no category matches.
     */
    @BeanProperty
    lazy val persistentEventTagNode: EventCategoryNode = StreamModuleReader.getEventTagNode(fqName).get
}
