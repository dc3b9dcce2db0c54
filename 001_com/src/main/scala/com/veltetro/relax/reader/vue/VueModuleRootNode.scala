/*
 * Parses the root element of one Vue module into node objects for its groups, fragments, enums,
 * composite data, store, event buses, actions and backends. Each of them receives this root so
 * that it can reach the module settings. Most lists are built at construction. Those that call
 * into other readers, such as backends, are lazy, so their lookups run when first used rather than
 * while VueModuleReader is still loading modules.
 */
package com.veltetro.relax.reader.vue

import scala.xml._
import scala.collection.JavaConverters._
import com.veltetro.Relax._
import com.veltetro.relax.reader._
import scala.beans.BeanProperty

case class VueModuleRootNode(node: Node, @BeanProperty vueModuleNode: VueModuleNode) {

  @BeanProperty
  val name = (node \ "@name").text

  val routeFragment = (node \ "@route").text.trim

  /**
   * True only when the route attribute has non-blank text.
   */
  val routePresent = (routeFragment.length() > 0)

  // resolve it 
  lazy val importGroupFragmentNodes = (node \ "import-group-fragment").
    map(_ \ "@fq-name").
    map(_.text.trim()).
    map(VueModuleReader.getVueGroupNode(_).get)

  @BeanProperty
  val metaFragmentNodeList = (node \ "meta-fragment").
    map(new MetaFragmentNode(_)).asJava

  val groupNodeList = (node \ "group").map(new VueGroupNode(_, this)).toList

  val fragmentList = (node \ "fragment").map(new FragmentNode(_, this))

  @BeanProperty
  val enumNodeList = (node \ "enum").map(new VueEnumNode(_, this)).toList

  @BeanProperty
  val dataNodeList = (node \ "composite").map(new VueDataNode(_, false, this)).toList.asJava

  /**
   * Only the first store element is read.
   */
  @BeanProperty
  val mayBeStoreNode = (node \ "store").headOption.map(new StoreNode(_, this))

  @BeanProperty
  val busNodes = (node \ "bus").map(new BusNode(_, this)).asJava

  /**
   * Lists the store state first, when a store exists, and then the composite data nodes in file
   * order.
   */
  val stateAndDataNodeList = (mayBeStoreNode.map(_.stateNode).toList ++ dataNodeList.asScala).asJava

  @BeanProperty
  lazy val actionsNodeList = (node \ "actions").map(new VueActionsNode(_, this)).asJava

  /**
   * Empty when the module has no store.
   */
  @BeanProperty
  lazy val gettersNodeList = mayBeStoreNode.map(_.gettersNodeList.asScala.toList).getOrElse(Nil).asJava

  @BeanProperty
  lazy val backendNodeList = (node \ "backend").map(BackendNode(_, this)).asJava

}
