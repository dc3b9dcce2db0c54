/*
 * Wraps one action node and derives the TypeScript text needed to call it: a client data node for
 * its input and for its output, the declared result type, and an expression that turns
 * `response.data` into that type. Data node names join the controller's class name, the
 * capitalized action name and a `$Input` or `$Output` suffix. `@BeanProperty` adds getters for
 * each derived value.
 */
package com.veltetro.relax.reader.play

import com.veltetro.relax.reader.view.ClientDataNode
import scala.collection.JavaConverters._

import scala.beans.BeanProperty

class TsPlayActionNode(actionNode: ActionNode) {
  // Part 1. Pass thru
  val isOutputPresent                   = actionNode.isOutputPresent
  val multiOutput                       = actionNode.multiOutput
  val isOutputShellPresent              = actionNode.isOutputShellPresent
  lazy val outputShellNode              = actionNode.outputShellNode


  // Part 2. Input and output data nodes
  @BeanProperty lazy val inputClientDataNode: ClientDataNode = new ClientDataNode(
    actionNode.controllerNode.justClassName + "." + actionNode.capitalizeName + "$Input",
    actionNode.inputNode.allPropertyNodes.asScala.map(_.toClientPropertyNode).asJava)

  @BeanProperty lazy val outputClientDataNode: ClientDataNode = new ClientDataNode(
    actionNode.controllerNode.justClassName + "." + actionNode.capitalizeName + "$Output",
    actionNode.viewOutputNodes.asScala.map(_.toClientPropertyNode).asJava)

  // Part 3. ts versions
  @BeanProperty lazy val tsInputType = s"ServerData.${inputClientDataNode.name}"
  /**
   * A present output node takes precedence over an output shell; with neither, the result falls
   * back to `string`. When `multiOutput` is set, `[]` is appended to the type name.
   */
  @BeanProperty lazy val tsOutputType: String = {
    if (isOutputPresent) {
      if (multiOutput) {
        s"ServerData.${outputClientDataNode.name}[]"
      } else {
        s"ServerData.${outputClientDataNode.name}"
      }
    } else {
      if (isOutputShellPresent) {
        if (outputShellNode.isPrimitive) {
          outputShellNode.tsDataTypeText
        } else {
          s"ServerData.${outputShellNode.tsDataTypeText}"
        }
      } else {
        "string"
      }
    }
  }
  /**
   * Uses the same branch order as `tsOutputType`. Primitive shells are only cast, while other
   * types are built through `fromJson`.
   */
  @BeanProperty lazy val tsExtractFromResponseFragment: String = {
    if (isOutputPresent) {
      if (multiOutput) {
        s"(response.data as object[]).map((x) => ServerData.${outputClientDataNode.name}.fromJson(x))"
      } else {
        s"ServerData.${outputClientDataNode.name}.fromJson(response.data)"
      }
    } else {
      if (isOutputShellPresent) {
        if (outputShellNode.isPrimitive) {
          s"response.data as ${outputShellNode.tsDataTypeText}"
        } else {
          // A listable shell maps each array element through `fromJson`, and these branches use
          // `tsJustTypeName` rather than `tsDataTypeText`.
          if (outputShellNode.listable) {
            s"(response.data as object[]).map((x) => ServerData.${outputShellNode.tsJustTypeName}.fromJson(x))"
          } else {
            s"ServerData.${outputShellNode.tsJustTypeName}.fromJson(response.data)"
          }
        }
      } else {
        "response.data as string"
      }
    }
  }
}
