/*
 * Reads a decorator element: its trimmed name attribute and, lazily, the trimmed text of its json
 * child.
 */
package com.veltetro.relax.reader.view

import scala.beans.BeanProperty
import scala.xml.Node

case class DecoratorNode(node : Node) {

  // -- properties
  @BeanProperty
  val name =
    (node \ "@name").text.trim

  @BeanProperty
  lazy val jsonString : String =
    (node \ "json").text.trim

}
