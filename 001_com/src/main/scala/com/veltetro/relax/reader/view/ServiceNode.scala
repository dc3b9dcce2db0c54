/*
 * Reads a service reference to a play action by qualified name and lazily resolves the action, its
 * controller and its lower-cased method; resolution throws if the name is unknown.
 */
package com.veltetro.relax.reader.view

import com.veltetro.relax.reader.play.{ActionNode, ControllerNode, PlayModuleReader}

import scala.beans.BeanProperty
import scala.xml.Node

case class ServiceNode(node : Node) {

  // -- properties

  @BeanProperty
  val fqActionName = (node \ "@play-action-ref").text.trim

  @BeanProperty
  lazy val actionNode : ActionNode = PlayModuleReader.getActionNode(fqActionName).get

  @BeanProperty
  lazy val controllerNode : ControllerNode = actionNode.controllerNode

  @BeanProperty
  lazy val methodLowerCase: String = {
    actionNode.method.toLowerCase()
  }

}
