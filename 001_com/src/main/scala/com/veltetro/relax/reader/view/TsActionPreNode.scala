/*
 * Lists the store mutations an action applies before its call, from input-mutate references
 * resolved lazily against the mutations of every store in the action's ads; an unknown reference
 * throws on first read.
 */
package com.veltetro.relax.reader.view

import scala.beans.BeanProperty
import scala.collection.JavaConverters._
import scala.xml.Node

case class TsActionPreNode(node : Node, tsActionNode : TsActionNode) {

  val inputMutateRefStringList = {
    (node \ "input-mutate").map(child => (child \ "@mutation-ref").text.trim).asJava
  }

  @BeanProperty
  lazy val inputMutationList: java.util.List[MutationNode] = {
    inputMutateRefStringList.asScala.map { inputFqName =>
      tsActionNode.adsNode.storeNodeList.asScala.flatMap(_.mutationNodeList.asScala).find(x => x.fqName == inputFqName).get
    }.asJava
  }

  val present = {
    inputMutateRefStringList.asScala.nonEmpty
  }
}
