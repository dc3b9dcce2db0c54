/*
 * Wraps a task's input/output XML element whose param children point at properties of the flow's
 * document node. Each param's refName is resolved lazily against that document. The resulting
 * generic property is renamed to the param's name and given its default. The resulting list, named
 * by className, feeds a GenericDataNode. A display-id child supplies an optional display
 * expression and tag.
 */
package com.veltetro.relax.reader.flow

import com.veltetro.relax.reader.data.DataPropertyNode

import scala.xml.Node
import scala.collection.JavaConverters._
import com.veltetro.relax.reader.GenericDataNode
import scala.beans.BeanProperty

class TaskIONode(node: Node,
                 @BeanProperty val flowNode: FlowNode,
                 @BeanProperty val className: String) {
  @BeanProperty val computedNodes = {
    (node \ "computed").map {
      childNode => new DataPropertyNode(childNode)
    }.asJava
  }
  @BeanProperty val paramNodes = {
    (node \ "param").map {
      childNode => new TaskIOParamNode(childNode)
    }.asJava
  }
  // each param refers to a property or computed node of the flow's document
  @BeanProperty lazy val propertyNodes = {
    // Result order follows paramNodes. Properties are searched before computed nodes, and a
    // refName matching neither makes get throw.
    paramNodes.asScala.map {
      taskIOParamNode =>
        (flowNode.documentNode.propertyNodes.asScala ++ flowNode.documentNode.computedNodes.asScala)
          .find(_.name == taskIOParamNode.refName).get
    }.asJava
  }
  // renamed after the param; a "bang" param makes the property mandatory
  @BeanProperty lazy val genericPropertyNodes = propertyNodes.asScala.map(_.toGenericPropertyNode).map { x =>
    // Matches on the original property name. If two params share a refName, both entries take the
    // first param's name, default and bang.
    val paramNode: TaskIOParamNode = paramNodes.asScala.find(_.getRefName == x.name).get
    val ret = x.copy(name = paramNode.name, defaultExpr = paramNode.defaultExpr)
    if (paramNode.bang)
      ret.copy(optional = false)
    else
      ret
  }.asJava
  @BeanProperty lazy val displayExpr: Option[String] = {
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
