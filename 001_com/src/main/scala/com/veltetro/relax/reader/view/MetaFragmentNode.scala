/*
 * Builds one TypeScript constant from a meta fragment element: the text of its code child is
 * placed inside backticks and assigned to a constant named after the element. When arg children
 * exist their names follow the constant name as "(a:string,b:string)"; with none nothing is added.
 */
package com.veltetro.relax.reader.view

import scala.beans.BeanProperty
import scala.collection.JavaConverters._
import scala.xml.Node

class MetaFragmentNode(node : Node) {

  // -- properties

  private val name = (node \ "@name").text.trim

  private val codeFragment = (node \ "code").text

  private val argNameList : java.util.List[String] = (node \ "arg").map(child => (child \ "@name").text).asJava

  private val argNameString: String = {
    if (argNameList.isEmpty)
      ""
    else {
      argNameList.asScala.map(x =>
        s"""${x}:string""").mkString("(", ",", ")")
    }
  }

  @BeanProperty
  lazy val code: String = {
    s"""const $name$argNameString =  `$codeFragment`;"""
  }

}
