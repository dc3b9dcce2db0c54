/*
 * Describes the output of a generated TypeScript action: the server-side type returned by the play
 * action (from) and the view-side type passed on (to). The server type follows the play action:
 * its output class, a list of it, an output shell type, or string when it has neither. Without a
 * dataRef the view type equals the server type; with one it is the view data type, marked as list
 * or optional.
 */
package com.veltetro.relax.reader.view

import scala.beans.BeanProperty
import scala.xml.Node

case class TsActionOutputNode(node : Node, tsActionNode : TsActionNode) {

  // -- properties

  @BeanProperty
  val fqDataRef: String = (node \ "@dataRef").text.trim

  @BeanProperty
  val optionalOutput = {
    (node \ "@optional").text.trim == "true"
  }

  @BeanProperty
  val multiOutput = {
    (node \ "@multi").text.trim == "true"
  }

  @BeanProperty
  val present: Boolean = {
    fqDataRef != ""
  }

  @BeanProperty
  val presentAndMulti: Boolean = {
    present && multiOutput
  }

  // -- child nodes
  lazy val data: ViewDataNode = {
    ViewModuleReader.getViewDataNode(fqDataRef).get
  }

  // -- calculated fields

  @BeanProperty
  lazy val fromOutputType: String = {
    val play = tsActionNode.playActionNode

    if (play.isOutputPresent) {
      if (play.multiOutput) {
        s"""ServerData.${play.tsPlayActionNode.outputClientDataNode.name}[]"""
      } else {
        s"""ServerData.${play.tsPlayActionNode.outputClientDataNode.name}"""
      }
    } else if (play.isOutputShellPresent) {
      // Composite and enum shells are prefixed with "ServerData."; other shells use their type
      // bare.
      if (play.outputShellNode.isComposite || play.outputShellNode.isEnum) {
        s"""ServerData.${play.outputShellNode.tsDataTypeText}"""
      } else {
        s"""${play.outputShellNode.tsDataTypeText}"""
      }
    } else {
      s"""string"""
    }
  }

  @BeanProperty
  lazy val toOutputType: String = if (present) {
    // Multi wins over optional, e.g. "Data.Cart.Item[]" rather than "Data.Cart.Item|undefined".
    if (multiOutput) {
      data.fqPackageName + "[]"
    } else if (optionalOutput) {
      data.fqPackageName + "|undefined"
    } else {
      data.fqPackageName
    }
  } else {
    fromOutputType
  }

  @BeanProperty
  lazy val fromOutputJustType: String = {
    // Same choice as fromOutputType, without the list suffix and with the shell's just type name.
    val play = tsActionNode.playActionNode
    if (play.isOutputPresent) {
      s"""ServerData.${play.tsPlayActionNode.outputClientDataNode.name}"""
    } else if (play.isOutputShellPresent) {
      if (play.outputShellNode.isComposite || play.outputShellNode.isEnum) {
        s"""ServerData.${play.outputShellNode.tsJustTypeName}"""
      } else {
        s"""${play.outputShellNode.tsJustTypeName}"""
      }
    } else {
      s"""string"""
    }
  }

  @BeanProperty
  lazy val toOutputJustType: String = if (present) {
    data.fqPackageName
  } else {
    fromOutputJustType
  }

}
