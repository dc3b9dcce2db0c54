/*
 * Reference from an event consumer to a flow task, with an integer priority. The task is resolved
 * lazily through FlowModuleReader and throws if missing.
 */
package com.veltetro.relax.reader.domain

import com.veltetro.relax.reader.flow.{FlowModuleReader, TaskNode}

import scala.beans.BeanProperty
import scala.xml.Node

class TaskRefNode(node: Node, @BeanProperty val eventConsumerNode: EventConsumerNode) {

    @BeanProperty
    val fqName: String = (node \ "@fqName").text

    @BeanProperty
    val priority: Int = (node \ "@priority").text.toInt

    @BeanProperty
    lazy val taskNode: TaskNode = FlowModuleReader.getTaskNode(fqName).get
}
