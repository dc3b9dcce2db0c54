/*
 * Reads one enum-value element: its untrimmed name and value attributes, optional doc text, and
 * the name passed through capToMinus for generated identifiers.
 */
package com.veltetro.relax.reader.view

import com.veltetro.Relax.RichString

import scala.beans.BeanProperty
import scala.xml.Node

class EnumValueNode(node  : Node) {

  // -- properties

  @BeanProperty
  val name = {
    (node \ "@name").text
  }

  val value = {
    (node \ "@value").text
  }

  @BeanProperty
  lazy val doclet = {
    (node \ "doc").text
  }

  @BeanProperty
  lazy val isDocPresent: Boolean = doclet != ""

  @BeanProperty
  lazy val nameCapToMinus: String = {
    name.capToMinus
  }

}
