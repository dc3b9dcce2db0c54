/*
 * Reads a property element of view data, a store getter or a mutation and converts it into a
 * ClientPropertyNode for code generation. Primitive types keep their type name; enum and composite
 * types are resolved by qualified name to the bare name of the view enum or data node.
 */
package com.veltetro.relax.reader.view

import scala.beans.BeanProperty
import scala.xml.Node

class ViewPropertyNode(node : Node, packageDot: String) {

  // -- properties

  @BeanProperty
  val name = (node \ "@name").text

  @BeanProperty
  val pec = (node \ "@pec").text

  @BeanProperty
  val decoratorList : List[DecoratorNode] = (node \ "decorator").map(child => new DecoratorNode(child)).toList

  val isPrimitive: Boolean = {
    pec == "primitive"
  }

  val isEnum: Boolean = {
    pec == "enum"
  }

  val isComposite: Boolean = {
    pec == "composite"
  }

  val fqTypeName = (node \ "@type").text

  val listable: Boolean = (node \ "@listable").text == "true"

  @BeanProperty
  val optional: Boolean = (node \ "@optional").text == "true"

  val mandatory: Boolean = !optional && !listable

  lazy val justDataType = {
    if (isPrimitive) {
      fqTypeName
    } else if (isEnum) {
      // Non-primitive lookups use .get, so an unknown type reference throws on first read.
      ViewModuleReader.getViewEnumNode(fqTypeName).get.name
    } else {
      ViewModuleReader.getViewDataNode(fqTypeName).get.name
    }
  }

  @BeanProperty
  lazy val doclet: String = {
    (node \ "doc").text.trim
  }

  @BeanProperty
  lazy val expr : Option[String] = {
    val ret = (node \ "expr").text.trim
    // An empty or whitespace-only expr element means no default expression.
    if (ret != "")  {
      Some(ret)
    } else {
      None
    }
  }

  // specific fields
  @BeanProperty
  lazy val toClientPropertyNode: ClientPropertyNode = {
    ClientPropertyNode(name, pec, justDataType, optional, listable, expr, doclet,
      if (!isEnum && !isComposite) "" else packageDot, if (isEnum) {
        ViewModuleReader.getViewEnumNode(fqTypeName).get.enumValueNodes.map(x => (x.name, x.value)).toMap
      } else Map(), decoratorList)
  }

}
