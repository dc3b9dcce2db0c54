/*
 * Reads a bus element into its list of bus events, each with its parameters, and names the
 * generated bus class as the module package plus ".bus." plus name plus "Bus", e.g.
 * "com.acme.bus.ChatBus" for name "Chat".
 */
package com.veltetro.relax.reader.vue

import scala.xml._
import scala.collection.JavaConverters._
import com.veltetro.Relax._
import scala.beans.BeanProperty

/*---------------------------------------------------
 *
 *       B U S   N O D E 
 *   
 * **************************************************/

class BusNode(node: Node, rootNode: VueModuleRootNode) {

  @BeanProperty
  val name = (node \ "@name").text
  @BeanProperty
  val busEventList = (node \ "bus-event").map(new EventBusNode(_)).asJava

  val packageName = rootNode.vueModuleNode.packageName + ".bus."
  @BeanProperty
  lazy val fqClassName = packageName + name + "Bus"

}
