/*
 * A group inside a stream handler that lists referenced events and names its generated handler
 * class. A blank name marks the default group.
 */
package com.veltetro.relax.reader.domain

import java.util.List

import com.veltetro.Relax._
import com.veltetro.relax.reader.stream.{EventNode, StreamModuleReader}

import scala.beans.BeanProperty
import scala.collection.JavaConverters._
import scala.xml.Node

class StreamHandlerGroupNode(node: Node, @BeanProperty val streamHandlerNode: StreamHandlerNode) {

    @BeanProperty
    val name: String = (node \ "@name").text.trim

    @BeanProperty
    lazy val isDefault: Boolean = name == ""

    /**
     * Handler "Orders" in package "x.eventhandler.orders." gives "AuditOrdersEventHandlerCode" for
     * group "Audit". The default group gives "OrdersEventHandlerCode".
     */
    @BeanProperty
    val justHandlerClassName: String = name + streamHandlerNode.justClassName + "EventHandlerCode"

    @BeanProperty
    val fqHandlerClassName: String = streamHandlerNode.packageName + justHandlerClassName

    /**
     * Collects every name attribute of every event-ref child, in document order.
     */
    val eventRefNameList: List[String] = (node \ "event-ref" flatMap { n => (n \ "@name" map {_.text})}).asJava

    /**
     * Names with no matching event are silently dropped, because flatMap skips None.
     */
    @BeanProperty
    lazy val eventNodes: List[EventNode] = eventRefNameList.asScala.flatMap(n => StreamModuleReader.getEventNode(n)).asJava

    @BeanProperty
    lazy val spacifiedName = name.spacifiedName
}
