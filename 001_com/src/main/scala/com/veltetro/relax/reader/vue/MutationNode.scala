package com.veltetro.relax.reader.vue

import scala.xml._
import scala.collection.JavaConverters._
import com.veltetro.Relax._
import scala.beans.BeanProperty

/*---------------------------------------------------
 *
 *       M U T A T I O N      N O D E 
 *   
 * **************************************************/

class MutationNode(node: Node) {

  @BeanProperty
  val name = (node \ "@name").text
  @BeanProperty
  val paramNodeList = (node \ "param").map(new VuePropertyNode(_)).asJava
  @BeanProperty
  val eventName = name.capToUnderscore.toUpperCase

}
