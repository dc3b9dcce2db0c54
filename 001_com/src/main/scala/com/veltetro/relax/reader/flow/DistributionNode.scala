/*
 * Reads a distribution element's attributes into bean-readable fields: dtype, role, and optional
 * four-eyes and same-user task names. Empty attributes become None.
 */
package com.veltetro.relax.reader.flow

import scala.xml.Node
import scala.beans.BeanProperty

class DistributionNode(node: Node, taskNode: TaskNode){

  @BeanProperty val dtype: String = (node \ "@dtype").text.trim

  @BeanProperty val isCustom = dtype == "custom"

  @BeanProperty val roleName: String = (node \ "@role").text.trim

  val fourEyes = {
    val ret = (node \ "@four-eyes").text
    if (ret.length == 0) None else Some(ret)
  }
  /**
   * A present four-eyes value x becomes Some of x wrapped in double quotes, ready to paste into
   * generated text; an absent one stays None.
   */
  @BeanProperty val fourEyesString = fourEyes.map("\"" + _ + "\"")

  val sameUser = {
    val ret = (node \ "@same-user-task-name").text
    if (ret.length == 0) None else Some(ret)
  }
  @BeanProperty val sameUserString = sameUser.map("\"" + _ + "\"")

  @BeanProperty val distributionNeeded = false
}
