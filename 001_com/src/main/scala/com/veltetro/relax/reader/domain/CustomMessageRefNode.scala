/*
 * Reads a fully qualified type name and an integer priority from an element.
 */
package com.veltetro.relax.reader.domain

import scala.beans.BeanProperty
import scala.xml.Node

class CustomMessageRefNode(node: Node) {

    @BeanProperty
    val fqTypeName: String = (node \ "@fqType").text

    /**
     * Throws NumberFormatException at construction if priority is missing or not an integer.
     */
    @BeanProperty
    val priority: Int = (node \ "@priority").text.toInt
}
