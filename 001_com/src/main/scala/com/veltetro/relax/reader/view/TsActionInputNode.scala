/*
 * Describes the input of a generated TypeScript action: the view-side type the caller passes and
 * the server-side type sent to the play action. It also gives flags, types and names for short-cut
 * methods taking zero, one or two plain arguments. Without a dataRef the view side reuses the
 * server input type. Argument counts come from the play action's input properties; types and names
 * come from the first and second client properties.
 */
package com.veltetro.relax.reader.view

import scala.beans.BeanProperty
import scala.collection.JavaConverters._
import scala.xml.Node

case class TsActionInputNode(node : Node, tsActionNode : TsActionNode) {

  // -- properties

  @BeanProperty
  val fqDataRef: String = (node \ "@dataRef").text.trim

  /**
   * An empty or missing dataRef attribute means no view-side input data.
   */
  @BeanProperty
  val present: Boolean = fqDataRef != ""

  // -- fields of sub nodes

  lazy val data: ViewDataNode = {
    ViewModuleReader.getViewDataNode(fqDataRef).get
  }

  // -- other fields

  @BeanProperty
  lazy val fromInputType = {
    if (present) {
      data.fqPackageName
    } else {
      s"""ServerData.${tsActionNode.playActionNode.tsPlayActionNode.inputClientDataNode.name}"""
    }
  }

  @BeanProperty
  lazy val toInputType = {
    s"""ServerData.${tsActionNode.playActionNode.tsPlayActionNode.inputClientDataNode.name}"""
  }

  @BeanProperty
  lazy val fromInputJustType = {
    fromInputType
  }

  @BeanProperty
  lazy val toInputJustType = {
    toInputType
  }

  // short cut method fields

  @BeanProperty
  lazy val shortCutMethod0 = {
    tsActionNode.playActionNode.inputNode.allPropertyNodes.size() == 0
  }

  @BeanProperty
  lazy val shortCutMethodNot0 = {
    ! shortCutMethod0
  }

  @BeanProperty
  lazy val shortCutMethod1 = {
    tsActionNode.playActionNode.inputNode.allPropertyNodes.size() == 1
  }

  @BeanProperty
  lazy val shortCutMethod1Type : String = {
    // Uses the view data's first property when present, else the server input's; head throws on an
    // empty list, so this holds only when shortCutMethod1 does.
    if (present) {
      data.clientDataNode.clientPropertyNodeList.asScala.head.fqDataTypeText
    } else {
      tsActionNode.playActionNode.tsPlayActionNode.inputClientDataNode.clientPropertyNodeList.asScala.head.fqDataTypeText
    }
  }

  @BeanProperty
  lazy val shortCutMethod1Name: String = {
    // The name always comes from the server input, even when the type comes from view data.
    tsActionNode.playActionNode.tsPlayActionNode.inputClientDataNode.clientPropertyNodeList.asScala.head.name
  }

  @BeanProperty
  lazy val shortCutMethod2 = {
    tsActionNode.playActionNode.inputNode.allPropertyNodes.size() == 2
  }

  @BeanProperty
  lazy val shortCutMethod2Type : String = {
    // tail.head is the second property and throws with fewer than two.
    if (present) {
      data.clientDataNode.clientPropertyNodeList.asScala.tail.head.fqDataTypeText
    } else {
      tsActionNode.playActionNode.tsPlayActionNode.inputClientDataNode.clientPropertyNodeList.asScala.tail.head.fqDataTypeText
    }
  }

  @BeanProperty
  lazy val shortCutMethod2Name: String = {
    tsActionNode.playActionNode.tsPlayActionNode.inputClientDataNode.clientPropertyNodeList.asScala.tail.head.name
  }

}
