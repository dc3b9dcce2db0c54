/*
 * Describes one group of a stream processor: its handler class name and the events it references
 * by name, resolved lazily through StreamModuleReader. A group with a blank name is the default
 * group.
 */
package com.veltetro.relax.reader.flow

import com.veltetro.Relax.RichString
import com.veltetro.relax.reader.stream.{EventNode, StreamModuleReader}

import scala.beans.BeanProperty
import scala.collection.JavaConverters._
import scala.xml.Node

class StreamProcessorGroupNode(node: Node, @BeanProperty val streamProcessorNode: StreamProcessorNode) {
  @BeanProperty val name: String = (node \ "@name").text.trim
  @BeanProperty lazy val isDefault = name == ""

  @BeanProperty val justHandlerClassName = name + streamProcessorNode.name + "ReactorCode"
  /**
   * packageName of the processor already ends with a dot, so this forms a valid qualified class
   * name.
   */
  @BeanProperty val fqHandlerClassName = streamProcessorNode.packageName + justHandlerClassName

  /**
   * Adds the name attribute of each event-ref child; a ref without a name adds nothing.
   */
  val eventRefNameList: java.util.List[String] = (node \ "event-ref").flatMap { eventNode =>
    (eventNode \ "@name").map(_.text)
  }.asJava

  /**
   * A name with no matching event is dropped without error.
   */
  @BeanProperty lazy val eventNodes: java.util.List[EventNode] = eventRefNameList.asScala.flatMap { refName =>
      StreamModuleReader.getEventNode(refName).toList
  }.asJava

  @BeanProperty lazy val dependentEventNodeNames: java.util.List[String] =
                                                eventNodes.asScala.flatMap(_.dependentEventSet).asJava

  @BeanProperty lazy val spacifiedName = name.spacifiedName
}
