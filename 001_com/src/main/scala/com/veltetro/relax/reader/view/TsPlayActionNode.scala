/*
 * Wraps a play action with the TypeScript text needed to call it: client data nodes for its input
 * and output classes, their TypeScript types, and an expression that turns response data into
 * those types. Output has three cases, tested in order: a declared output, an output shell, or
 * neither, in which case the response is a string.
 */
package com.veltetro.relax.reader.view

import scala.beans.BeanProperty
import scala.collection.JavaConverters._
import com.veltetro.relax.reader.play.{ActionNode, OutputShellNode}

class TsPlayActionNode(actionNode: ActionNode) {

  val isOutputPresent = actionNode.isOutputPresent

  val multiOutput = actionNode.multiOutput

  val isOutputShellPresent : Boolean = actionNode.isOutputShellPresent

  lazy val outputShellNode : OutputShellNode = actionNode.outputShellNode

  @BeanProperty
    lazy val inputClientDataNode : ClientDataNode = {
      // Class name joins the controller's class name, the action's capitalized name and "$Input",
      // e.g. "User.Load$Input"; each input property is converted with toClientPropertyNode.
      ClientDataNode(actionNode.controllerNode.justClassName + "." + actionNode.capitalizeName + "$Input",
        actionNode.inputNode.allPropertyNodes.asScala.map(_.toClientPropertyNode).asJava)
    }

    @BeanProperty
    lazy val outputClientDataNode : ClientDataNode = {
      ClientDataNode(actionNode.controllerNode.justClassName + "." + actionNode.capitalizeName + "$Output",
        actionNode.viewOutputNodes.asScala.map(_.toClientPropertyNode).asJava)
    }

    @BeanProperty
    lazy val tsInputType = {
      "ServerData." + inputClientDataNode.name
    }

    @BeanProperty
    lazy val tsOutputType = {
      if (isOutputPresent) {
        if (multiOutput) {
          "ServerData." + outputClientDataNode.name + "[]"
        } else {
          "ServerData." + outputClientDataNode.name
        }
      } else if (isOutputShellPresent) {
        // Primitive shells use their TypeScript type directly; others are prefixed "ServerData.".
        if (outputShellNode.isPrimitive) {
          outputShellNode.tsDataTypeText
        } else {
          "ServerData." + outputShellNode.tsDataTypeText
        }
      } else {
        "string"
      }
    }

    @BeanProperty
    lazy val tsExtractFromResponseFragment = {
      if (isOutputPresent) {
        // Multi output: the data is cast to an array and each element is parsed with fromJson.
        if (multiOutput) {
          s"""(response.data as object[]).map((x) => ServerData.${outputClientDataNode.name}.fromJson(x))"""
        } else {
          s"""ServerData.${outputClientDataNode.name}.fromJson(response.data)"""
        }
      } else if (isOutputShellPresent) {
        if (outputShellNode.isPrimitive) {
          "response.data as " + outputShellNode.tsDataTypeText
        } else {
          // Listable is checked before optional, so a listable optional shell parses as a list; an
          // optional shell maps null data to undefined.
          if (outputShellNode.listable) {
            s"""(response.data as object[]).map((x) => ServerData.${outputShellNode.tsJustTypeName}.fromJson(x))"""
          } else if (outputShellNode.optional) {
            s"""(response.data != null) ? ServerData.${outputShellNode.tsJustTypeName}.fromJson(response.data) : undefined"""
          } else {
            s"""ServerData.${outputShellNode.tsJustTypeName}.fromJson(response.data)"""
          }
        }
      } else {
        "response.data as string"
      }
    }

}
