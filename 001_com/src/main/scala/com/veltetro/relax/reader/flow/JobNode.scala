/*
 * Reads a job element into its name, its property and computed child lists and its display-id
 * text, and names its class under the module package plus ".job.". Generic property nodes and a
 * GenericDataNode named after the job class are derived lazily from the property list.
 */
package com.veltetro.relax.reader.flow

import com.veltetro.relax.reader.data.DataPropertyNode
import com.veltetro.relax.reader.{GenericDataNode, GenericPropertyNode}

import scala.beans.BeanProperty
import scala.collection.JavaConverters._
import scala.xml.Node

class JobNode(node: Node, @BeanProperty val flowModuleRootNode: ProcessModuleRootNode) {
  @BeanProperty val name = (node \ "@name").text
  @BeanProperty val fqName = flowModuleRootNode.name + "::" + name

  val packageName: String = flowModuleRootNode.flowModuleNode.packageName + ".job."
  /**
   * Example: package "com.acme" and name "Invoice" give "com.acme.job.InvoiceJob".
   */
  @BeanProperty lazy val justClassName: String = name + "Job"
  @BeanProperty lazy val fqClassName: String = packageName + justClassName

  @BeanProperty val propertyNodes: java.util.List[DataPropertyNode] = (node \ "property").map { child =>
    new DataPropertyNode(child)
  }.asJava

  @BeanProperty lazy val genericPropertyNodes: java.util.List[GenericPropertyNode] =
    propertyNodes.asScala.map(_.toGenericPropertyNode).asJava

  @BeanProperty val computedNodes: java.util.List[DataPropertyNode] = (node \ "computed").map { child =>
    new DataPropertyNode(child)
  }.asJava

  /**
   * The text of every display-id child joined, then trimmed; empty when there is none.
   */
  @BeanProperty lazy val displayExpr: String = (node \ "display-id").text.trim

  @BeanProperty lazy val displayIdTag: String = ((node \ "display-id") \ "@tag").text.trim

  /**
   * The first access forces justClassName and genericPropertyNodes.
   */
  @BeanProperty lazy val dataNode = new GenericDataNode(justClassName, genericPropertyNodes)
}
