/*
 * Wraps a sub-task's input/output XML element. Its computed and property children become
 * DataPropertyNode lists exposed as Java lists. Lazily, the property nodes are converted to
 * generic form and a GenericDataNode named by className is built from them. The display-id child
 * supplies an optional display expression and a tag attribute.
 */
package com.veltetro.relax.reader.flow

import com.veltetro.relax.reader.data.DataPropertyNode

import scala.xml.Node
import scala.collection.JavaConverters._
import com.veltetro.relax.reader.GenericDataNode
import scala.beans.BeanProperty

class SubTaskIONode(node: Node,
                    @BeanProperty val flowNode: FlowNode,
                    @BeanProperty val className: String) {
  @BeanProperty val computedNodes = {
    (node \ "computed").map {
      childNode => new DataPropertyNode(childNode)
    }.asJava
  }
  @BeanProperty val propertyNodes = {
    (node \ "property").map {
      childNode => new DataPropertyNode(childNode)
    }.asJava
  }
  @BeanProperty lazy val genericPropertyNodes = {
    propertyNodes.asScala.map(_.toGenericPropertyNode).asJava
  }
  @BeanProperty lazy val displayExpr: Option[String] = {
    // Because of trim, whitespace-only display-id text counts as absent.
    val ret = (node \ "display-id").text.trim
    if (ret == "") None else Some(ret)
  }
  @BeanProperty lazy val displayIdTag = ((node \ "display-id") \ "@tag").text.trim
  @BeanProperty lazy val displayExprPresent = displayExpr.isDefined
  /**
   * Requires displayExprPresent to be true, since get on None throws.
   */
  @BeanProperty lazy val displayExprString = displayExpr.get
  @BeanProperty lazy val dataNode = new GenericDataNode(className, genericPropertyNodes)
}
