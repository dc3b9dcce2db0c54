/*
 * Root of a parsed view module: reads its name, route, roles and sections, and flattens the
 * sections' ads, new ads, components and top-level layouts into module-wide lists. Sections get
 * this node during construction and some of their children read its name then, so such fields must
 * be declared above sectionNodeList.
 */
package com.veltetro.relax.reader.view

import com.veltetro.relax.reader.ViewModuleNode

import scala.beans.BeanProperty
import scala.collection.JavaConverters._
import scala.xml.Node

case class ViewModuleRootNode(node : Node, @BeanProperty viewModuleNode: ViewModuleNode) {

  // -- fields

  @BeanProperty
  val name = (node \ "@name").text

  val routeFragment = (node \ "@route").text.trim

  val routePresent: Boolean = {
    routeFragment.length > 0
  }

  val roleNameList: Seq[String] = {
    (node \ "role").map(rnode => (rnode \ "@name").text.trim)
  }

  @BeanProperty
  val sectionNodeList: java.util.List[SectionNode] = {
    (node \ "section").map(child => new SectionNode(child, this)).toList.asJava
  }

  @BeanProperty
  val newAdsNodeList: java.util.List[NewAdsNode] = {
    sectionNodeList.asScala.flatMap(x => x.newAdsNodeList.asScala).asJava
  }

  @BeanProperty
  val adsNodeList: java.util.List[ADSNode] = {
    sectionNodeList.asScala.flatMap(x => x.adsNodeList.asScala).asJava
  }

  @BeanProperty
  val componentNodeList : java.util.List[ViewComponentNode] = {
    sectionNodeList.asScala.flatMap(x => x.componentNodeList.asScala).asJava
  }

  @BeanProperty
  val mainLayoutNodeList : java.util.List[RouteElementNode] = {
    sectionNodeList.asScala.flatMap(x => x.mainLayoutNodeList.asScala).asJava
  }

  @BeanProperty
  lazy val serviceGroupList : java.util.List[ServiceGroup] = {
    // One ServiceGroup per pair of controller name and reader flag; e.g. two reader actions and
    // one writer action of controller User give two groups. Group order follows groupBy's map and
    // is not fixed, and resolving each controller throws on an unknown action reference.
    val serviceNodeList : Seq[ServiceNode] = (node \ "service").map(child => ServiceNode(child))
    serviceNodeList.groupBy(x => (x.controllerNode.name, x.controllerNode.isReader))
      .map { case ((controllerName, isReader), serviceNodes) => ServiceGroup(serviceNodes.map(x => x.actionNode).asJava)
      }.toList.asJava
  }

}
