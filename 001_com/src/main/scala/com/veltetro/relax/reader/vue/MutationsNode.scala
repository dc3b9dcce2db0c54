/*
 * Reads a mutations element into MutationNode entries and names its generated classes under the
 * module's store package. For name "Cart" these are <package>.store.CartMutations and
 * <package>.store.CartMutationsCode.
 */
package com.veltetro.relax.reader.vue

import scala.xml._
import scala.collection.JavaConverters._
import com.veltetro.Relax._
import scala.beans.BeanProperty

/*---------------------------------------------------
 *
 *       M U T A T I O N S            N O D E 
 *   
 * **************************************************/

class MutationsNode(node: Node, rootNode: VueModuleRootNode) {

  @BeanProperty
  val name = (node \ "@name").text
  @BeanProperty
  val mutationNodeList = (node \ "mutation").map(new MutationNode(_)).asJava

  val packageName = rootNode.vueModuleNode.packageName + ".store."
  @BeanProperty
  lazy val fqClassName = packageName + name + "Mutations"
  @BeanProperty
  lazy val fqCodeClassName = packageName + name + "MutationsCode"

}
