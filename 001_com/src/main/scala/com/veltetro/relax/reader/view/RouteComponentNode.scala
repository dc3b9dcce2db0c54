package com.veltetro.relax.reader.view

import scala.beans.BeanProperty
import scala.xml.Node

class RouteComponentNode(node : Node) {

  @BeanProperty
  val slot = (node \ "@slot").text.trim

  val value = (node \ "@value").text.trim

  val isView: Boolean = (node \ "@value-type").text.trim == "view"

  // dots in the value become '$' in the generated name
  val codeFragment: String = {
    val v = value.replace('.', '$')
    // Slot default with value "shop.Home" gives "default : shop$Home".
    slot + " : " + v
  }
}
