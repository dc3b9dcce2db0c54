/*
 * Reads a composite data element of an ads node: its name, names qualified by the ads node, and
 * its properties. clientDataNode builds a new ClientDataNode on every call from the same lazily
 * converted property list.
 */
package com.veltetro.relax.reader.view

import scala.beans.BeanProperty
import scala.collection.JavaConverters._
import scala.xml.Node

class ViewDataNode(node : Node, isState: Boolean, adsNode: ADSNode) {

  // -- properties

  @BeanProperty
  val name = {
    (node \ "@name").text
  }

  @BeanProperty
  lazy val doclet = {
    (node \ "doc").text
  }

  /**
   * Form matched by getViewDataNode, e.g. "shop::Cart.Item".
   */
  val fqName = {
    adsNode.fqName + "." + name
  }

  @BeanProperty
  val fqPackageName: String = {
    adsNode.dataPackageDot + name
  }

  // child ref
  @BeanProperty
  val propertyNodeList: java.util.List[ViewPropertyNode] = {
    (node \ "property").map(x => new ViewPropertyNode(x, adsNode.dataPackageDot)).asJava
  }

  lazy val clientPropertyNodeList: java.util.List[ClientPropertyNode] = {
    propertyNodeList.asScala.map(x => x.toClientPropertyNode).asJava
  }

  def clientDataNode: ClientDataNode = {
    ClientDataNode(this.name, clientPropertyNodeList)
  }

}
