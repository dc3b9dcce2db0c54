/*
 * Reads one ads element of a section into the names, paths and child lists that code generation
 * uses. Each enum, composite, store and action child becomes an eagerly built Java list, and each
 * child gets this node so it can reach the section and module. Flags and service imports are
 * derived from the action list.
 */
package com.veltetro.relax.reader.view

import com.veltetro.Relax.RichBoolean

import scala.beans.BeanProperty
import scala.collection.JavaConverters._
import scala.xml.Node

case class ADSNode(node : Node, sectionNode: SectionNode) {

  // -- properties

  @BeanProperty
  val name = (node \ "@name").text.trim

  @BeanProperty
  val nameLower = name.toLowerCase

  /**
   * Module-qualified name: module "shop" and name "Cart" give "shop::Cart"; ViewDataNode and
   * ViewEnumNode append their own names to it.
   */
  lazy val fqName: String = {
    sectionNode.viewModuleRootNode.name + "::" + name
  }

  /**
   * Prefix for generated data types, e.g. "Data.Cart."; child data and enum nodes append their
   * names to it.
   */
  val dataPackageDot = "Data." + name + "."

  val tsActionFileNameFragment: String = {
    s"""action/${name.toLowerCase}-action.ts"""
  }

  // -- fields for sub-ordinate nodes

  @BeanProperty
  val enumNodeList: java.util.List[ViewEnumNode] = {
    (node \ "enum").map(child => new ViewEnumNode(child, this)).asJava
  }

  @BeanProperty
  val dataNodeList: java.util.List[ViewDataNode] = {
    (node \ "composite").map(child => new ViewDataNode(child, false, this)).asJava
  }

  @BeanProperty
  val storeNodeList: java.util.List[StoreNode] = {
    (node \ "store" ).map(child => StoreNode(child, this)).asJava
  }

  @BeanProperty
  val actionNodeList: java.util.List[TsActionNode] = {
    (node \ "action").map(child => TsActionNode(child, this)).asJava
  }

  @BeanProperty
  val actionNodePresent: Boolean = {
    actionNodeList.isEmpty.not
  }

  @BeanProperty
  lazy val clientDataNodeList: java.util.List[ClientDataNode] = {
    dataNodeList.asScala.map(_.clientDataNode).asJava
  }

  @BeanProperty
  lazy val serviceGroupImportPathList : java.util.List[String] = {
    // One import per distinct service group; distinct stops a group shared by several actions from
    // being imported twice.
    actionNodeList.asScala.map(_.serviceGroup.importPath).distinct.asJava
  }

  @BeanProperty
  val storeReferencePresent: Boolean = {
    // True when any action has pre or post store mutations.
    actionNodeList.asScala.exists(x => x.storeReferencePresent)
  }

}
