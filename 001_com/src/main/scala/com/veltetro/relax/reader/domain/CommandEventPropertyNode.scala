/*
 * Describes one property of an event raised by a command and renders it as Scala source fragments:
 * the type text and a constructor parameter with or without a default. The event type is resolved
 * lazily by looking up event-ref-name among the events of the stream module linked to the
 * command's aggregate.
 */
package com.veltetro.relax.reader.domain

import com.veltetro.Relax._
import com.veltetro.relax.reader.stream.EventNode

import scala.beans.BeanProperty
import scala.collection.JavaConverters._
import scala.xml.Node

case class CommandEventPropertyNode(node: Node, procNode: CommandNode) {

    @BeanProperty
    val name: String = (node \ "@name").text

    @BeanProperty
    val eventRefName: String = (node \ "@event-ref-name").text

    /**
     * Throws NoSuchElementException if the aggregate has no stream module or no event has that
     * name.
     */
    @BeanProperty
    lazy val event: EventNode = procNode.aggregateNode.streamModuleRootNode.get.eventNodes.asScala.find(_.getName == eventRefName).get

    @BeanProperty
    val listable: Boolean = (node \ "@listable").text == "true"

    @BeanProperty
    val optional: Boolean = (node \ "@optional").text == "true"

    @BeanProperty
    lazy val dataTypeText = {

        // listable wins over optional, so a property with both flags gets "List[T]".
        if (listable) "List[" + event.fqTypeName + "]"
        else if (optional) "Option[" + event.fqTypeName + "]"
        else event.fqTypeName
    }

    /**
     * Only optional properties get a default here. Optional plus listable gives " = List()", and a
     * required property gives nothing.
     */
    private def defaultAssignment = {
        if (optional && listable) " = List()"
        else if(optional) " = None"
        else ""
    }

    /**
     * Unlike defaultAssignment, required properties default to null. A required "total" of type T
     * gives "total:T" in semiStrictConstructorFragment and "total:T =  null" in notStrictFragment.
     */
    private def assignment = {
        if (optional && listable) " = List()"
        else if(optional) " = None"
        else " =  null"
    }

    @BeanProperty
    lazy val semiStrictConstructorFragment = name + ":" + dataTypeText + defaultAssignment

    @BeanProperty
    lazy val notStrictFragment = name + ":" + dataTypeText + assignment

    @BeanProperty
    lazy val nameCapToMinus: String = name.capToMinus

    @BeanProperty
    lazy val spacifiedName = name.spacifiedName
}
