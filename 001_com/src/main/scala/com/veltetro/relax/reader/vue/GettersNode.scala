/*
 * Reads a getters element into its getter properties and derives two generated class names under
 * the module package plus ".store.". Name "Cart" gives <package>.store.CartGetters and
 * <package>.store.CartGettersCode; the package string already ends with a dot.
 */
package com.veltetro.relax.reader.vue

import scala.xml._
import scala.collection.JavaConverters._
import com.veltetro.Relax._
import scala.beans.BeanProperty

/*---------------------------------------------------
 *
 *       G E T T E R S    N O D E 
 *   
 * **************************************************/

class GettersNode(node: Node, rootNode: VueModuleRootNode) {
  @BeanProperty
  val name = (node \ "@name").text
  @BeanProperty
  val getterNodeList = (node \ "getter").map(new VuePropertyNode(_)).asJava

  val packageName = rootNode.vueModuleNode.packageName + ".store."
  @BeanProperty
  lazy val fqClassName = packageName + name + "Getters"
  @BeanProperty
  lazy val fqCodeClassName = packageName + name + "GettersCode"

}
