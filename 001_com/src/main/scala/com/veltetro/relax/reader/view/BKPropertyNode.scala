/*
 * Reads a bk-property element's name and type; when multi is "true" the type gets "[]", so "Foo"
 * becomes "Foo[]".
 */
package com.veltetro.relax.reader.view

import scala.beans.BeanProperty
import scala.xml.Node

class BKPropertyNode(node : Node) {

  // -- properties

  @BeanProperty
  val name = (node \ "@name").text.trim

  @BeanProperty
  val justDataTypeText = (node \ "@just-data-type").text.trim

  val multi: Boolean = (node \ "@multi").text.trim == "true"

  @BeanProperty
  val fqDataTypeText = if (multi) {
    justDataTypeText + "[]"
  } else {
    justDataTypeText
  }

}
