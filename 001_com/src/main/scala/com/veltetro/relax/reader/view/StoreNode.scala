/*
 * Reads one store of an ads element and derives the names, file paths and import clauses for its
 * state, getters and mutations files under section/<section>/store/<ads lower>/. The state data is
 * looked up lazily by reference; getters and mutations are built eagerly from child elements, and
 * each mutation keeps this store as its parent.
 */
package com.veltetro.relax.reader.view

import com.veltetro.Relax.RichString

import scala.beans.BeanProperty
import scala.collection.JavaConverters._
import scala.xml.Node

case class StoreNode(node : Node, @BeanProperty adsNode: ADSNode) {

  // -- properties

  @BeanProperty
  val name = (node \ "@name").text.trim

  @BeanProperty
  val nameLowerCase = name.toLowerCase

  @BeanProperty
  val nameSmallize = name.smallize

  @BeanProperty
  val stateDataRef: String = (node \ "@state-data-ref").text.trim

  /**
   * Resolved across all loaded view modules; .get throws if the reference is unknown.
   */
  @BeanProperty
  lazy val stateData : ViewDataNode = ViewModuleReader.getViewDataNode(stateDataRef).get

  @BeanProperty
  lazy val vuexFqName = {
    // Namespaced store name, e.g. "Cart/CartStore".
    adsNode.name + "/" + name
  }

  @BeanProperty
  lazy val stateInitClassName = {
    stateData.name + "Init"
  }

  @BeanProperty
  lazy val stateInitFileImportPath = {
    "{" + stateInitClassName + "} from '@/section/" + adsNode.sectionNode.name + "/store/" + adsNode.name.toLowerCase + "/" + gettersCodeClassName + "'"
  }

  @BeanProperty
  val gettersCodeClassName = {
    name + "GettersCode"
  }

  /**
   * Example: store "Cart" in ads "Cart" of section "main" gives "{CartGettersCode} from
   * '@/section/main/store/cart/CartGettersCode'". It must stay below gettersCodeClassName, because
   * eager vals initialize top to bottom and an earlier one would read null.
   */
  @BeanProperty
  val gettersFileImportPath = {
    "{" + gettersCodeClassName + "} from '@/section/" + adsNode.sectionNode.name + "/store/" + adsNode.name.toLowerCase + "/" + gettersCodeClassName + "'"
  }

  val gettersFileNameFragment : String = {
    "section/" + adsNode.sectionNode.name + "/store/" + adsNode.name.toLowerCase + "/" + gettersCodeClassName + ".ts"
  }

  @BeanProperty
  val mutationsCodeClassName = {
    name + "MutationsCode"
  }

  @BeanProperty
  val mutationsFileImportPath = {
    "{" + mutationsCodeClassName + "} from '@/section/" + adsNode.sectionNode.name + "/store/" + adsNode.name.toLowerCase + "/" + mutationsCodeClassName + "'"
  }

  val mutationsFileNameFragment : String = {
    "section/" + adsNode.sectionNode.name + "/store/" + adsNode.name.toLowerCase + "/" + mutationsCodeClassName + ".ts"
  }

  @BeanProperty
  val getterNodeList: java.util.List[ViewPropertyNode] = {
    (node \ "getter" ).map(child => new ViewPropertyNode(child, adsNode.dataPackageDot)).asJava
  }

  @BeanProperty
  val mutationNodeList: java.util.List[MutationNode] = {
    (node \ "mutation").map(child => MutationNode(child, this)).asJava
  }

}
