/*
 * Reads one action of an ads element and ties it to a play action by reference, building its
 * input, pre, output and post parts eagerly. Message and mapper names derive from the capitalized
 * action name, and the service group is found lazily as the group whose actions include the
 * referenced play action.
 */
package com.veltetro.relax.reader.view

import com.veltetro.relax.reader.play.{ActionNode, PlayModuleReader}

import scala.beans.BeanProperty
import scala.collection.JavaConverters._
import scala.xml.Node

case class TsActionNode(node : Node, adsNode: ADSNode) {

  // fields

  @BeanProperty
  val name: String = (node \ "@name").text.trim

  @BeanProperty
  val apiPoint: String = {
    (node \ "@api-point").text
  }

  val isReader: Boolean  = {
    ((node \ "@reader").text.trim) == "true"
  }

  @BeanProperty
  val publishable: Boolean  = {
    ((node \ "@publishable").text.trim) == "true"
  }

  @BeanProperty
  val playActionRef: String = (node \ "@play-action-ref").text.trim

  @BeanProperty
  val nameCapitalize = {
    name.capitalize
  }

  @BeanProperty
  lazy val playActionNode: ActionNode = {
    PlayModuleReader.getActionNode(playActionRef).get
  }

  @BeanProperty
  lazy val serviceGroup : ServiceGroup = {
    // .get throws when no service group of the module includes the referenced play action.
    adsNode.sectionNode.viewModuleRootNode.serviceGroupList.asScala.find(_.playActionNodeList.asScala.map(x => x.fqName).contains(playActionRef)).get
  }

  /**
   * head and (0) throw if the input, pre, output or post element is missing, so all four are
   * required.
   */
  @BeanProperty
  val inputNode: TsActionInputNode = TsActionInputNode((node \ "input").head, this)

  @BeanProperty
  val preNode: TsActionPreNode = TsActionPreNode((node \ "pre").head, this)

  @BeanProperty
  val outputNode: TsActionOutputNode = TsActionOutputNode((node \ "output") (0), this)

  @BeanProperty
  val postNode: TsActionPostNode = TsActionPostNode((node \ "post") (0), this)

  /**
   * Example: ads "Cart" and action "load" give "Cart::Load"; mapper names become "Load$Mapper" and
   * "Load$MapperCode".
   */
  @BeanProperty
  lazy val messageIdentifier: String = adsNode.name + "::" + nameCapitalize

  @BeanProperty
  val mapperInterfaceName: String = nameCapitalize + "$Mapper"

  @BeanProperty
  val mapperImplCode: String = mapperInterfaceName + "Code"

  // -- specific fields

  val storeReferencePresent: Boolean = preNode.present || postNode.present

}
