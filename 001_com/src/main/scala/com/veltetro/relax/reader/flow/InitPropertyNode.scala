/*
 * Reads one init-property element and converts it, through the matching property of the flow's
 * document node, into a generic property node.
 */
package com.veltetro.relax.reader.flow

import _root_.scala.beans.BeanProperty
import _root_.scala.collection.JavaConverters._

import xml._

case class InitPropertyNode(node: Node, initDocumentNode: InitDocumentNode) {
  @BeanProperty
  val name = node \ "@name" text

  @BeanProperty
  val bang = ((node \ "@bang" text) trim) equals "true"

  @BeanProperty
  lazy val defaultExpr: Option[String] = {
    val ret = (node \ "expr" text) trim;

    ret match {
      case "" => None
      case _ => Some(ret)
    }
  }

  def toGenericPropertyNode = {
    // Looks up the document property by exact, untrimmed name, and get throws
    // NoSuchElementException when none matches.
    val propertyNode = initDocumentNode.netNode.flowNode.documentNode.propertyNodes.asScala find { _.name == name } get

    val ret = propertyNode.toGenericPropertyNode.copy(defaultExpr = defaultExpr)

    // HACK: a banged property is never optional
    if (bang) ret.copy(optional = false)
    else ret
  }
}
