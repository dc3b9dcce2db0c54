/*
 * Reads an actions element into VueActionNode entries and names its generated classes under the
 * module's actions package. Name "Cart" gives <package>.actions.CartActions and
 * <package>.actions.CartActionsCode.
 */
package com.veltetro.relax.reader.vue

import scala.xml._
import scala.collection.JavaConverters._
import com.veltetro.Relax._
import scala.beans.BeanProperty

/*---------------------------------------------------
 *
 *       A C T I O N S    N O D E 
 *   
 * **************************************************/

class VueActionsNode(node: Node, rootNode: VueModuleRootNode) {

  @BeanProperty
  val name = (node \ "@name").text
  @BeanProperty
  val actionNodeList = (node \ "action").map(new VueActionNode(_, rootNode)).asJava

  val packageName = rootNode.vueModuleNode.packageName + ".actions."
  @BeanProperty
  lazy val fqClassName = packageName + name + "Actions"
  @BeanProperty
  lazy val fqCodeClassName = packageName + name + "ActionsCode"

}
