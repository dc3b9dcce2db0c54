/*
 * Wraps a net's init-document XML element. It eagerly turns each init-property child into an
 * InitPropertyNode that links back here, and lazily derives class names and a GenericDataNode from
 * the net and flow nodes.
 */
package com.veltetro.relax.reader.flow

import java.util.{List => JList}

import com.veltetro.relax.reader.GenericDataNode

import _root_.scala.beans.BeanProperty
import _root_.scala.collection.JavaConverters._

import xml._

class InitDocumentNode(node: Node, @BeanProperty val netNode: NetNode) {
  @BeanProperty
  lazy val cid = (((node \ "@cid") text) trim) + ".toString"

  @BeanProperty
  lazy val cidTag = ((node \ "@cid-tag") text) trim

  private val initPropertyNodeList: JList[InitPropertyNode] = (node \ "init-property") map { childNode => InitPropertyNode(childNode, this) } asJava

  @BeanProperty
  lazy val justClassName = netNode.flowNode.name + netNode.name + "InitDocument"
  @BeanProperty
  lazy val fqClassName = netNode.flowNode.packageName + justClassName

  @BeanProperty
  lazy val genericPropertyNodes = initPropertyNodeList.asScala map { _.toGenericPropertyNode } asJava

  @BeanProperty
  lazy val dataNode = GenericDataNode(justClassName, genericPropertyNodes)
}
