/*
 * Holds a command's "input" section. Declared "property" children become InputPropertyNode objects
 * and "computed" children become DataPropertyNode objects.
 */
package com.veltetro.relax.reader.domain

import com.veltetro.relax.reader._
import com.veltetro.relax.reader.data._

import scala.beans.BeanProperty
import scala.collection.JavaConverters._
import scala.xml.Node

case class CommandInputNode(node: Node, procNode: CommandNode) {

    @BeanProperty
    val propertyNodes  = (node \ "property" map { new InputPropertyNode(_) }).asJava

    @BeanProperty
    val computedNodes  = (node \ "computed" map { new DataPropertyNode(_) }).asJava

    /**
     * Converts only the declared properties; computed nodes are not part of this list.
     */
    @BeanProperty
    lazy val genericPropertyNodes: java.util.List[GenericPropertyNode] = propertyNodes.asScala.map(_.toGenericPropertyNode).asJava
}
