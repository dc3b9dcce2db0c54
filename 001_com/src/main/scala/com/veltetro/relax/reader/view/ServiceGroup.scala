/*
 * Groups the play actions of one controller into one generated TypeScript service class, deriving
 * its class name, file paths and import. It also collects the composite and enum data nodes that
 * the actions' inputs and outputs refer to, directly or through nested composites.
 * ViewModuleRootNode builds one group per controller name and reader flag, so each group it builds
 * is non-empty and its first action speaks for all.
 */
package com.veltetro.relax.reader.view

import com.veltetro.relax.reader.data.{CompositeNode, DataModuleReader, EnumNode}
import com.veltetro.relax.reader.GenericPropertyNode
import com.veltetro.relax.reader.play.ActionNode

import scala.beans.BeanProperty
import scala.collection.JavaConverters._

case class ServiceGroup(@BeanProperty playActionNodeList : java.util.List[ActionNode]) {

  // -- properties

 @BeanProperty
 val controllerNode = playActionNodeList.asScala.head.controllerNode

  val playModuleName = controllerNode.playModuleRootNode.name.toLowerCase()

  val isReader = controllerNode.isReader

  val controllerName = controllerNode.name

  @BeanProperty
  val tsClassName = {
    // Example: controller "User" with isReader gives "UserReaderService", otherwise
    // "UserWriterService".
    controllerName + (if (isReader) "ReaderService" else "WriterService")
  }

  @BeanProperty
  val tsFileNameFragmentWithoutExtn = {
    s"service/$playModuleName/$tsClassName"
  }

  val tsImportNameFragment : String = {
    s"service/$playModuleName/$tsClassName"
  }

  val tsFileNameFragment : String = {
    s"$tsImportNameFragment.ts"
  }

  @BeanProperty
  lazy val importPath : String = {
    // Relative import one level up, e.g. "UserReaderService from
    // './../service/shop/UserReaderService'".
    tsClassName + " from './../" + tsImportNameFragment + "'"
  }

  // list data nodes referred by this service
  val referringCompositeNodeList: java.util.List[CompositeNode] = {
    (playActionNodeList.asScala.flatMap(x => x.inputNode.getDataNode().genericPropertyNodes.asScala.flatMap(getAllCompositeDataNode)) ++
      playActionNodeList.asScala.flatMap(x => x.viewOutputNodes.asScala.map(_.toGenericPropertyNode).flatMap(getAllCompositeDataNode)) ++
      playActionNodeList.asScala.flatMap(x => x.mayBeOutputShellNode.toList.map(_.toGenericPropertyNode).flatMap(getAllCompositeDataNode))
      ).asJava
  }

  // Same three sources as the composite list: input properties, view outputs and the optional
  // output shell. Each property yields a set, but the sets are concatenated into a sequence, so a
  // node reached from more than one property appears more than once.
  val referringEnumNodeList: java.util.List[EnumNode] = {
    (playActionNodeList.asScala.flatMap(x => x.inputNode.getDataNode().genericPropertyNodes.asScala.flatMap(getAllEnumDataNode)) ++
      playActionNodeList.asScala.flatMap(x => x.viewOutputNodes.asScala.map(_.toGenericPropertyNode).flatMap(getAllEnumDataNode)) ++
      playActionNodeList.asScala.flatMap(x => x.mayBeOutputShellNode.toList.map(_.toGenericPropertyNode).flatMap(getAllEnumDataNode))
      ).asJava
  }

  // An enum property yields its own enum node; a composite yields the enums of its properties,
  // searched recursively, but not itself; other kinds yield nothing. Lookups use .get, so an
  // unknown class name throws.
  private def getAllEnumDataNode(genericPropertyNode: GenericPropertyNode): Set[EnumNode] = {
    genericPropertyNode.pec match {
      case "enum" =>
        Set(DataModuleReader.getEnumNodeByFqClassName(genericPropertyNode.justTypeName).get)

      case "composite" =>
        val thisCompositeNode = DataModuleReader.getCompositeNodeByFqClassName(genericPropertyNode.justTypeName).get

        thisCompositeNode.genericPropertyNodes.asScala.toSet.flatMap(getAllEnumDataNode)

      case _ =>
        Set()
    }

  }

  // A composite yields itself plus every composite reachable through its properties; other kinds
  // yield an empty set.
  private def getAllCompositeDataNode(genericPropertyNode: GenericPropertyNode):  Set[CompositeNode] = {
    genericPropertyNode.pec match {
      case "composite" =>
        val thisCompositeNode = DataModuleReader.getCompositeNodeByFqClassName(genericPropertyNode.justTypeName).get

        val allDirectChildCompositeNodes = thisCompositeNode.genericPropertyNodes.asScala.flatMap(x => getAllCompositeDataNode(x))

        Set(thisCompositeNode) ++ allDirectChildCompositeNodes

      case _ =>
        Set()
    }

  }

}
