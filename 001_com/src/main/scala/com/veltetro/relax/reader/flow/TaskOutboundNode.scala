/*
 * Holds a task's outbound net and connector names, and a missing attribute reads as an empty
 * string.
 */
package com.veltetro.relax.reader.flow

import _root_.scala.beans.BeanProperty

import xml._

class TaskOutboundNode(node: Node) {
    @BeanProperty
    val netName = (node \ "@net-name").text

    @BeanProperty
    val connectorName = (node \ "@connector-name").text
}
