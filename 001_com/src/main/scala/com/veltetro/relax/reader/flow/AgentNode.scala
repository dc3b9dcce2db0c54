/*
 * Wraps an agent element of a process module, deriving its qualified name and generated class
 * names from the element's name and the module's package. Its job is found lazily by name through
 * ProcessModuleReader.
 */
package com.veltetro.relax.reader.flow

import scala.beans.BeanProperty
import scala.xml.Node

class AgentNode(node: Node, @BeanProperty val processModuleRootNode: ProcessModuleRootNode) {
  @BeanProperty val name = (node \ "@name").text
  @BeanProperty val fqName = processModuleRootNode.name + "::" + name
  val jobRef = (node \ "@job-ref").text
  @BeanProperty val multiStep = (node \ "@multi-step").text.trim == "true"

  /**
   * Lazy because roots are built while ProcessModuleReader's map is still initializing. jobRef
   * must equal a job's "module::name" fqName, or .get throws.
   */
  @BeanProperty lazy val jobNode = ProcessModuleReader.getJobNode(jobRef).get
  @BeanProperty lazy val flowModuleNode = processModuleRootNode.flowModuleNode

  /**
   * Example: package "com.acme" and name "Ship" give fqClassName "com.acme.job.ShipAgent".
   */
  val packageName: String = processModuleRootNode.flowModuleNode.packageName + ".job."
  @BeanProperty val justClassName: String = name + "Agent"
  @BeanProperty val fqClassName: String = packageName + justClassName
  @BeanProperty val fqTestClassName: String = fqClassName + "TestSuite"

  @BeanProperty val justCodeClassName: String = name + "AgentCode"
  @BeanProperty val fqCodeClassName: String = packageName + justCodeClassName
}
