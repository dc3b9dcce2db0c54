/*
 * Links one service entry of a backend to the action it names, looked up lazily through
 * PlayModuleReader, and derives the lowercase HTTP method and a URL template for generated
 * Scala.js calls.
 */
package com.veltetro.relax.reader.vue

import scala.xml._
import scala.collection.JavaConverters._
import com.veltetro.Relax._
import scala.beans.BeanProperty
import com.veltetro.relax.reader.play.ActionNode
import com.veltetro.relax.reader.play.PlayModuleReader

/*---------------------------------------------------
 *
 *       S E R V I C E     N O D E 
 *   
 * **************************************************/

case class ServiceNode(node: Node, backendNode: BackendNode) {
  @BeanProperty
  val name = (node \ "@name").text

  @BeanProperty
  val nameCapitalized = name.capitalize

  @BeanProperty
  val fqActionName = (node \ "@fq-action-name").text.trim

  /**
   * Throws NoSuchElementException when no action has this fq-action-name.
   */
  @BeanProperty
  lazy val actionNode: ActionNode = PlayModuleReader.getActionNode(fqActionName).get

  @BeanProperty
  lazy val methodLowerCase = actionNode.method.toLowerCase()

  @BeanProperty
  lazy val scalajsUrlPath = {
    var urlPath = actionNode.routerEntryUrlPath
    for (x <- actionNode.urlInputStringList.asScala.sortBy(-_.length)) {
      urlPath = urlPath.replace(":" + x, """${input.""" + x + "}")
    }
    urlPath
  }

}
