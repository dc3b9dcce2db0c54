/*
 * Reads one backend element of a Vue module into ServiceNode entries and derives the Scala package
 * and class name for its generated service. The services are split into three lists by what the
 * action found through PlayModuleReader returns. It also walks each action's input data, view
 * outputs and optional output shell, following composite types recursively through
 * DataModuleReader, to collect the composite and enum types the services touch. Action lookups
 * happen at construction, because the split lists are strict vals that force the lazy service
 * list.
 */
package com.veltetro.relax.reader.vue

import scala.xml._
import scala.collection.JavaConverters._
import com.veltetro.Relax._
import scala.beans.BeanProperty
import com.veltetro.relax.reader.data.CompositeNode
import com.veltetro.relax.reader.data.EnumNode
import com.veltetro.relax.reader.GenericPropertyNode
import com.veltetro.relax.reader.data.DataModuleReader

case class BackendNode(node: Node, rootNode: VueModuleRootNode) {

  @BeanProperty
  val name = (node \ "@name").text
  /**
   * Takes the part of name before its last "Backend", lowercased, and puts it under the module
   * package plus ".service.": name "OrderBackend" in package "com.acme" gives
   * "com.acme.service.order". A name without "Backend" makes lastIndexOf return -1, and substring
   * then throws.
   */
  lazy val packageName : String= rootNode.vueModuleNode.packageName + ".service." + name.substring(0,name.lastIndexOf("Backend")).toLowerCase
  lazy val fqScalaServiceClassName = packageName + "." + (name.capitalize)

  @BeanProperty
  lazy val serviceNodeList = (node \ "service").map(ServiceNode(_, this)).asJava

  /**
   * As a strict val this forces serviceNodeList and each service's actionNode during construction,
   * so an fq-action-name that PlayModuleReader cannot find fails here with NoSuchElementException.
   */
  @BeanProperty
  val outputServiceNodeList = serviceNodeList.asScala.filter(_.actionNode.isOutputPresent).asJava

  @BeanProperty
  val outputShellServiceNodeList = serviceNodeList.asScala.filter(_.actionNode.isOutputShellPresent).asJava

  /**
   * Services whose action has neither an output nor an output shell; a service with both appears
   * in the two lists above and not here.
   */
  @BeanProperty
  val resultServiceNodeList = serviceNodeList.asScala.filterNot(x => x.actionNode.isOutputPresent || x.actionNode.isOutputShellPresent).asJava


  /**
   * Gathers composites from three sources per service: input data properties, view outputs, and
   * the output shell when present. Each property yields a set, but those sets are appended into
   * one sequence, so a composite reached through several properties or services appears once per
   * path.
   */
  lazy val referringCompositeNodeList = {

    (

      (for {
        x <- serviceNodeList.asScala
        y <- x.actionNode.inputNode.getDataNode.genericPropertyNodes.asScala
        z <- getAllCompositeDataNode(y)
      } yield (z)) ++

        (for {
          x <- serviceNodeList.asScala
          y <- x.actionNode.viewOutputNodes.asScala.map(_.toGenericPropertyNode)
          z <- getAllCompositeDataNode(y)
        } yield (z)) ++

        (for {
          x <- serviceNodeList.asScala
          y <- x.actionNode.mayBeOutputShellNode.toList.map(_.toGenericPropertyNode)
          z <- getAllCompositeDataNode(y)
        } yield (z))

      ).asJava

  }

  /**
   * Uses the same three sources as referringCompositeNodeList but collects enums, with the same
   * repetition across paths.
   */
  lazy val referringEnumNodeList = {

    (

      (for {
        x <- serviceNodeList.asScala
        y <- x.actionNode.inputNode.getDataNode.genericPropertyNodes.asScala
        z <- getAllEnumDataNode(y)
      } yield (z)) ++

        (for {
          x <- serviceNodeList.asScala
          y <- x.actionNode.viewOutputNodes.asScala.map(_.toGenericPropertyNode)
          z <- getAllEnumDataNode(y)
        } yield (z)) ++

        (for {
          x <- serviceNodeList.asScala
          y <- x.actionNode.mayBeOutputShellNode.toList.map(_.toGenericPropertyNode)
          z <- getAllEnumDataNode(y)
        } yield (z))

      ).asJava

  }

  /**
   * An enum property yields its own EnumNode, and a composite one is expanded through its
   * properties, so enums nested at any depth are found; other kinds give nothing. Lookups use
   * justTypeName and throw if DataModuleReader has no match.
   */
  private def getAllEnumDataNode(genericProperyNode: GenericPropertyNode): Set[EnumNode] = {
    genericProperyNode.pec match {
      case "enum" => Set(
        DataModuleReader.getEnumNodeByFqClassName(genericProperyNode.justTypeName).get
      )
      case "composite" => {
        val thisCompositeNode = DataModuleReader.getCompositeNodeByFqClassName(genericProperyNode.justTypeName).get
        thisCompositeNode.genericPropertyNodes.asScala.toSet.flatMap(getAllEnumDataNode)
      }
      case _ => Set()
    }
  }

  /**
   * Returns the composite itself plus every composite reachable through its properties; a
   * non-composite property ends that branch of the walk.
   */
  private def getAllCompositeDataNode(genericProperyNode: GenericPropertyNode): Set[CompositeNode] = {
    genericProperyNode.pec match {
      case "composite" => {
        val thisCompositeNode = DataModuleReader.getCompositeNodeByFqClassName(genericProperyNode.justTypeName).get
        Set(thisCompositeNode) ++ thisCompositeNode.genericPropertyNodes.asScala.flatMap(getAllCompositeDataNode)
      }
      case _ => Set()
    }
  }

}
