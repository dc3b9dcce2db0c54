/*
 * Reads one section of a view module into lists of new ads, ads, components and top-level route
 * elements, each built at construction and given this section or the module as parent. Top-level
 * route elements get a null parent, which RouteElementNode treats as a root when computing fqPath.
 */
package com.veltetro.relax.reader.view

import scala.beans.BeanProperty
import scala.collection.JavaConverters._
import scala.xml.Node

class SectionNode(node : Node, val viewModuleRootNode: ViewModuleRootNode) {

  // -- fields

  @BeanProperty
  val name = (node \ "@name").text

  // -- fields of sub-elements

  @BeanProperty
  val newAdsNodeList: java.util.List[NewAdsNode] = {
    (node \ "new-ads").map(child => new NewAdsNode(child, viewModuleRootNode)).asJava
  }

  @BeanProperty
  val adsNodeList: java.util.List[ADSNode] = {
    (node \ "ads").map(child => ADSNode(child, this)).asJava
  }

  @BeanProperty
  val componentNodeList : java.util.List[ViewComponentNode] = {
    (node \ "component").map(child => new ViewComponentNode(child, this)).asJava
  }

  @BeanProperty
  val mainLayoutNodeList : java.util.List[RouteElementNode] = {
    (node \ "route-element").map(child => new RouteElementNode(child, null, viewModuleRootNode)).asJava
  }

}
