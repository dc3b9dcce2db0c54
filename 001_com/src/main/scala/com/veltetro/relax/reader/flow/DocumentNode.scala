/*
 * Wraps the XML element that describes a flow's document. The property and computed children
 * become DataPropertyNode lists, and the display-id text and its tag attribute are read as trimmed
 * strings. The class name is derived from the owning FlowNode. The properties are then converted
 * to generic form and packaged into a GenericDataNode.
 */
package com.veltetro.relax.reader.flow

import com.veltetro.relax.reader.data.DataPropertyNode
import com.veltetro.relax.reader.{GenericDataNode, GenericPropertyNode}

import scala.beans.BeanProperty
import scala.collection.JavaConverters._
import scala.xml._
import java.util

/**
 * Document node access to all logic.
 *
 */
class DocumentNode(node: Node, @BeanProperty val flowNode: FlowNode) {

    @BeanProperty
    lazy val justClassName: String = flowNode.name + "Document"

    @BeanProperty
    lazy val fqClassName: String = flowNode.packageName + justClassName

    @BeanProperty
    val propertyNodes: util.List[DataPropertyNode] = (node \ "property").
            map(new DataPropertyNode(_)).asJava

    @BeanProperty
    lazy val genericPropertyNodes: util.List[GenericPropertyNode] =
        propertyNodes.asScala.map(_.toGenericPropertyNode).asJava

    @BeanProperty
    val computedNodes: util.List[DataPropertyNode] = (node \ "computed").
            map(new DataPropertyNode(_)).asJava

    @BeanProperty
    lazy val displayExpr: String = (node \ "display-id").text.trim

    @BeanProperty
    lazy val displayIdTag: String = (node \ "display-id" \ "@tag").text.trim

    @BeanProperty
    lazy val dataNode = new GenericDataNode(justClassName, genericPropertyNodes)
}
