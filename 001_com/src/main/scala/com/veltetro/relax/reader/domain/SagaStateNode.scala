/*
 * Holds a saga's state params, read from the param children of its state element. They are
 * converted lazily to generic property nodes and wrapped in a GenericDataNode named SagaState, and
 * the owning saga is kept only as a bean property.
 */
package com.veltetro.relax.reader.domain

import com.veltetro.relax.reader._
import com.veltetro.relax.reader.data.DataPropertyNode

import scala.beans.BeanProperty
import scala.collection.JavaConverters._

class SagaStateNode(node: scala.xml.Node, @BeanProperty val sagaNode: SagaNode) {

  val propertyNodeList: java.util.List[DataPropertyNode] = (node \ "param").map(paramNode =>
    new DataPropertyNode(paramNode)).asJava

  @BeanProperty
  lazy val genericPropertyNodes = propertyNodeList.asScala
    .map(x => x.toGenericPropertyNode).asJava

  @BeanProperty
  lazy val dataNode: GenericDataNode = new GenericDataNode("SagaState", genericPropertyNodes)

}
