/*
 * A message declared in a process module: a private flag, properties, and the generated class and
 * type names under the module's message package. A message with no properties is treated as an
 * object, so its type names get a ".type" suffix.
 */
package com.veltetro.relax.reader.domain

import com.veltetro.relax.reader.GenericPropertyNode
import com.veltetro.relax.reader.process.ProcessModuleRootNode
import com.veltetro.relax.xml.Utils

import scala.beans.BeanProperty
import scala.collection.JavaConverters._
import scala.xml.Node

class MainMessageNode(node: Node, @BeanProperty val moduleRootNode: ProcessModuleRootNode) {

    @BeanProperty
    val name: String = (node \ "@name").text

    @BeanProperty
    val isPrivate: Boolean = (node \ "@private").text == "true"

    /**
     * Strict and not exposed as a bean property. It has the form "module::Name".
     */
    val fqName: String = moduleRootNode.name + "::" + name

    @BeanProperty
    lazy val fqClassName: String = moduleRootNode.processModuleNode.packageName + ".message." + this.name

    @BeanProperty
    val propertyNodes = (node \ "message-property" map { new MessagePropertyNode(_) }).asJava

    @BeanProperty
    lazy val genericPropertyNodes: java.util.List[GenericPropertyNode] = propertyNodes.asScala.map(_.toGenericPropertyNode).asJava

    @BeanProperty
    lazy val isObject = propertyNodes.isEmpty

    /**
     * Passes one "name,typeName" string per property, using the raw type attribute rather than the
     * resolved class.
     */
    @BeanProperty
    lazy val toStringCodeFragment = Utils.toStringCode(propertyNodes.asScala.toList.map(x => x.name + "," + x.typeName))

    /**
     * "Ping" with no properties gives "Ping.type", and fqTypeName gives
     * "<package>.message.Ping.type". With properties both drop the suffix.
     */
    @BeanProperty
    lazy val typeName = if (isObject) name + ".type" else name

    @BeanProperty
    lazy val fqTypeName = if (isObject) fqClassName + ".type" else fqClassName
}
