/*
 * Holds one task parameter read from the name, ref-name and bang attributes, plus an optional
 * default expression.
 */
package com.veltetro.relax.reader.flow

import scala.collection.JavaConversions._
import scala.xml.Node
import scala.xml.NodeSeq.seqToNodeSeq

class TaskIOParamNode(node: Node) {

  @scala.beans.BeanProperty val name = (node \ "@name").text

  @scala.beans.BeanProperty val refName = (node \ "@ref-name").text

  /**
   * Only the trimmed text true sets bang; a missing attribute gives false.
   */
  @scala.beans.BeanProperty val bang: Boolean = (node \ "@bang" text).trim == "true"

  @scala.beans.BeanProperty lazy val defaultExpr: Option[String] = {
    val ret = (node \ "expr").text.trim
    if (ret == "") None
    else Some(ret)
  }

}
