/*
 * Reads a store element: its first state child becomes the state data node, and each getters and
 * mutations child becomes a named group. The store class is always <package>.store.Store. A store
 * without a state element fails at construction, because head is called on an empty sequence.
 */
package com.veltetro.relax.reader.vue

import scala.xml._
import scala.collection.JavaConverters._
import com.veltetro.Relax._
import scala.beans.BeanProperty

/*---------------------------------------------------
 *
 *       S T O R E    N O D E 
 *   
 * **************************************************/

class StoreNode(node: Node, rootNode: VueModuleRootNode) {
  @BeanProperty
  val stateNode = new VueDataNode((node \ "state").head, true, rootNode)
  @BeanProperty
  val gettersNodeList = (node \ "getters").map(new GettersNode(_, rootNode)).asJava
  @BeanProperty
  val mutationsNodeList = (node \ "mutations").map(new MutationsNode(_, rootNode)).asJava

  val packageName = rootNode.vueModuleNode.packageName + ".store."
  @BeanProperty
  lazy val fqClassName = packageName + "Store"

}
