/*
 * Wraps one XML data or store element of a Vue module, exposing its name, doc text and property
 * and computed children as Java lists through bean getters, plus the class names and JSON schema
 * derived from them.
 */
package com.veltetro.relax.reader.vue

import scala.beans.BeanProperty
import scala.collection.JavaConverters._

class VueDataNode(
                   node: scala.xml.Node,
                   isState: Boolean,
                   rootNode: VueModuleRootNode
                 ) {

  @BeanProperty
  val name = (node \ "@name").text

  @BeanProperty
  lazy val doclet = (node \ "doc").text

  lazy val fqName = rootNode.name + "::" + name

  @BeanProperty
  val propertyNodeList = (node \ "property").map(child => {
    new VuePropertyNode(child)
  }).asJava

  @BeanProperty
  val computedNodeList = (node \ "computed").map(child => {
    new VuePropertyNode(child)
  }).asJava

  /**
   * Evaluated eagerly at construction, so rootNode.vueModuleNode must already be set; isState
   * picks the subpackage, e.g. "a.b" gives "a.b.store.".
   */
  val packageName = {
    rootNode.vueModuleNode.packageName + (if (isState) ".store." else ".data.")
  }

  @BeanProperty
  lazy val fqClassName = packageName + name

  lazy val extn = {
    val prop = (node \ "@extn").text;
    // Only the exact text "true" counts; a missing attribute reads as "" and gives false.
    prop == "true"
  }

  @BeanProperty
  lazy val isExtn: Boolean = {
    // extn flag explicitly provided (or) when a computed property has no expression
    extn || computedNodeList.asScala.exists(!_.isExprPresent)
  }

  @BeanProperty
  lazy val fqExtnClassName: String = fqClassName + "Extn"

  @BeanProperty
  lazy val fqInitClassName: String = fqClassName + "Init"

  @BeanProperty
  lazy val schemaInfo =
    // Property fragments are joined with commas; "required" holds only mandatory names and is an
    // empty array when none are.
    s""" {
        | "title" : "${name}",
        | "type": "object",
        | "properties": {
        |   ${propertyNodeList.asScala.map(x => x.schemaFragment).mkString(",")}
        | },
        | "required": [  ${propertyNodeList.asScala.filter(_.mandatory).map(x => s""" "${x.name}" """).mkString(",")}]
        | }
     """.stripMargin
}
