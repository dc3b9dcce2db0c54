/*
 * Lists the store mutations an action applies after its call, split into input-mutate and
 * output-mutate references. Each reference is matched against fqName of every mutation in every
 * store of the action's ads, and an unmatched one throws when its lazy list is first read. present
 * is true when either list has a reference.
 */
package com.veltetro.relax.reader.view

import scala.beans.BeanProperty
import scala.collection.JavaConverters._
import scala.xml.Node

case class TsActionPostNode(node : Node, tsActionNode : TsActionNode) {

  val inputMutateRefStringList = {
    (node \ "input-mutate").map(child => (child \ "@mutation-ref").text.trim).asJava
  }

  @BeanProperty
  lazy val inputMutationList: java.util.List[MutationNode] = {
    inputMutateRefStringList.asScala.map { inputFqName =>
      tsActionNode.adsNode.storeNodeList.asScala.flatMap(_.mutationNodeList.asScala).find(x => x.fqName == inputFqName).get
    }.asJava
  }

  val outputMutateRefStringList = {
    (node \ "output-mutate").map(child => (child \ "@mutation-ref").text.trim).asJava
  }

  @BeanProperty
  lazy val outputMutationList: java.util.List[MutationNode] = {
    outputMutateRefStringList.asScala.map { inputFqName =>
      tsActionNode.adsNode.storeNodeList.asScala.flatMap(_.mutationNodeList.asScala).find(x => x.fqName == inputFqName).get
    }.asJava
  }

  val present = {
    inputMutateRefStringList.asScala.nonEmpty ||
      outputMutateRefStringList.asScala.nonEmpty
  }
}
