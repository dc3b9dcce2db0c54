package com.veltetro.relax.reader.vue

import scala.xml._
import scala.collection.JavaConverters._
import com.veltetro.Relax._
import scala.beans.BeanProperty

/*---------------------------------------------------
 *
 *       E N U M   V A L U E    N O D E 
 *   
 * **************************************************/

class EnumValueNode(node: Node) {

  @BeanProperty
  val name = (node \ "@name").text
  /**
   * A missing value attribute gives "".
   */
  val value = (node \ "@value").text

  @BeanProperty
  lazy val doclet: String = (node \ "doc").text
  /**
   * The doc text is not trimmed, so whitespace alone counts as present.
   */
  @BeanProperty
  lazy val isDocPresent = doclet != ""

  @BeanProperty
  lazy val nameCapToMinus = name.capToMinus

}
