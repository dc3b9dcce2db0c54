package com.veltetro.relax.reader.vue

import scala.xml._
import scala.collection.JavaConverters._
import com.veltetro.Relax._
import scala.beans.BeanProperty

/*---------------------------------------------------
 *
 *       M E T A F R A G M E N T     N O D E 
 *   
 * **************************************************/

class MetaFragmentNode(node: Node) {

  private val name = (node \ "@name").text.trim
  /**
   * Its text becomes the body of an s-interpolated string, so $arg references in it bind to the
   * generated parameters.
   */
  private val codeFragment = (node \ "code").text
  private val argNameList = (node \ "arg").map(_ \ "@name").map(_.text).asJava

  /**
   * With no args the def takes no parameter list. Example: args a and b give
   * "(a:String,b:String)".
   */
  private val argNameString = argNameList.isEmpty() match {
    case true => ""
    case false => argNameList.asScala.map(_ + ":String").mkString("(", ",", ")")
  }
  @BeanProperty
  lazy val code = s""" def $name$argNameString =  {s\"\"\"$codeFragment\"\"\"} """
}
