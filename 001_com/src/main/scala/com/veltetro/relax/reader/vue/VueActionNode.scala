package com.veltetro.relax.reader.vue

import scala.xml._
import scala.collection.JavaConverters._
import com.veltetro.Relax._
import scala.beans.BeanProperty

/*---------------------------------------------------
 *
 *       A C T I O N      N O D E 
 *   
 * **************************************************/

class VueActionNode(node: Node, rootNode: VueModuleRootNode) {

  @BeanProperty
  val name = (node \ "@name").text
}
