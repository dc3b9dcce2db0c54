/*
 * Reads an enum element of a Vue module, with its values, doc text and optional default, and gives
 * it a qualified lookup name and a generated class name.
 */
package com.veltetro.relax.reader.vue

import scala.xml._
import scala.collection.JavaConverters._
import com.veltetro.Relax._
import scala.beans.BeanProperty

/*---------------------------------------------------
 *
 *       V U E      E N U M    N O D E 
 *   
 * **************************************************/

class VueEnumNode(node: Node, rootNode: VueModuleRootNode) {
  @BeanProperty
  val name = (node \ "@name").text
  val enumValueNodes: Seq[EnumValueNode] = (node \ "enum-value").map(new EnumValueNode(_))

  @BeanProperty
  lazy val doclet = (node \ "doc").text

  /**
   * This is the key used by VueModuleReader.getVueEnumNode. Enum Color in module root shop gives
   * "shop::Color", and its fqClassName is <package>.enums.Color.
   */
  lazy val fqName = rootNode.name + "::" + name
  @BeanProperty
  lazy val fqClassName = rootNode.vueModuleNode.packageName + ".enums." + name

  @BeanProperty
  lazy val jEnumValueNodes = enumValueNodes.asJava

  /**
   * Fixed to false; isExtn and isObjectExtn expose these constants.
   */
  lazy val extn = false

  /**
   * Only the exact attribute text "true" enables the default; VuePropertyNode then appends
   * defaultValueProvided to the class name.
   */
  @BeanProperty
  lazy val defaultProvided: Boolean = (node \ "@default").text == "true"
  @BeanProperty
  lazy val defaultValueProvided: String = (node \ "@default-value").text

  @BeanProperty
  lazy val isExtn = extn
  lazy val objectExtn = false

  @BeanProperty
  lazy val isObjectExtn = objectExtn

  @BeanProperty
  lazy val isDocPresent = doclet != ""

}
