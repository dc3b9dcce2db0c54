/*
 * Wraps an XML action-set element and derives the TypeScript class name, file path and import
 * lists from it. Each child action becomes a TsActionNode linked back to this set, and the lazy
 * lists merge and deduplicate that action's import paths.
 */
package com.veltetro.relax.reader.view

import java.util
import scala.beans.BeanProperty
import scala.collection.JavaConverters._
import scala.xml.Node

case class TsActionSetNode(node : Node, viewModuleRootNode : ViewModuleRootNode) {
  @BeanProperty
  val name: String = (node   \ "@name").text.trim
  /**
   * Only the trimmed text "true" marks a reader; a missing attribute yields false.
   */
  val isReader : Boolean = (node \ "@reader").text.trim == "true"
  @BeanProperty
  val tsClassName : String = name + (if(isReader) "ReaderActionSet" else "WriterActionSet")
  val tsFileNameFragment : String = s"action/${tsClassName}.ts"

  @BeanProperty
  val actionNodeList: util.List[TsActionNode] = (node \ "action").map(new TsActionNode(_, this)).asJava

  @BeanProperty
  lazy val importPathList : util.List[String] = {
    (
      actionNodeList.asScala.flatMap(_.inputNode.importPathList) ++
        actionNodeList.asScala.flatMap(_.outputNode.importPathList) ++
        actionNodeList.asScala.flatMap(_.preNode.inputMutationList.asScala.flatMap(_.paramImportPathList)) ++
        actionNodeList.asScala.flatMap(_.postNode.inputMutationList.asScala.flatMap(_.paramImportPathList)) ++
        actionNodeList.asScala.flatMap(_.postNode.outputMutationList.asScala.flatMap(_.paramImportPathList))
      )
      .distinct
      .asJava
  }

  @BeanProperty
  lazy val serviceGroupImportPathList: util.List[String] =
    actionNodeList.asScala.map(_.serviceGroup.importPath).distinct.asJava
}
