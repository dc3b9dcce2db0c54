package com.veltetro.relax.reader.vue

import scala.xml._
import scala.collection.JavaConverters._
import com.veltetro.Relax._
import scala.beans.BeanProperty

/*---------------------------------------------------
 *
 *       E V E N T   B U S   N O D E 
 *   
 * **************************************************/

class EventBusNode(node: Node) {

  @BeanProperty
  val name = (node \ "@name").text
  /**
   * Params are VuePropertyNodes, so they follow the same type and default rules.
   */
  @BeanProperty
  val paramNodeList = (node \ "param").map(new VuePropertyNode(_)).asJava

  @BeanProperty
  val nameCap = name.capitalize

}
