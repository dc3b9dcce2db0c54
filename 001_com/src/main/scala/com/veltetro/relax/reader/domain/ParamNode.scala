/*
 * A funclet parameter, adding a name and doc to the type fields that ReturnNode reads from the
 * same element.
 */
package com.veltetro.relax.reader.domain

import scala.beans.BeanProperty
import scala.xml.Node

case class ParamNode(node: Node) extends ReturnNode(node: Node) {

    @BeanProperty
    val name: String  = (node \ "@name").text

    @BeanProperty
    lazy val doclet: String = (node \ "doc").text.replaceAll("\\n", "")
}
