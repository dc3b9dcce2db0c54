/*
 * Reads an enum element of an ads node: its name, qualified names, docs, default value and its
 * values in document order.
 */
package com.veltetro.relax.reader.view

import scala.beans.BeanProperty
import scala.xml.Node

class ViewEnumNode(node : Node, adsNode: ADSNode) {

  // -- properties

  @BeanProperty
  val name = (node \ "@name").text

  val enumValueNodes: Seq[EnumValueNode] = {
    (node \ "enum-value").map(x => new EnumValueNode(x))
  }

  @BeanProperty
  lazy val doclet = {
    (node \ "doc").text
  }

  lazy val fqName = {
    adsNode.fqName + "." + name
  }

  @BeanProperty
  val tsName: String = {
    name
  }

  @BeanProperty
  val fqPackageName: String = {
    adsNode.dataPackageDot + name
  }

  @BeanProperty
  lazy val defaultValue = {
    (node \ "@default-value").text
  }

  @BeanProperty
  lazy val isDocPresent: Boolean = doclet != ""

  /**
   * A repeated value name keeps its first position but the last value, since LinkedHashMap.put
   * does not reorder existing keys.
   */
  @BeanProperty
  val nameValueMap : java.util.LinkedHashMap[String, String] = {
    val map = new java.util.LinkedHashMap[String, String]()
    enumValueNodes.foreach(x => map.put(x.name, x.value))
    map
  }

}
