/*
 * Describes one typed property, such as a parameter or getter, and renders it as Scala.js source
 * fragments. These are a var declaration with a default value, code that reads the property from a
 * JSON dynamic object, code that writes it back, and a schema entry. The property kind pec
 * (primitive, enum or composite), together with listable, optional and the resolved type, selects
 * each fragment. Enum and composite type names are resolved lazily through VueModuleReader, so the
 * fragments depend on all modules having been loaded.
 */
package com.veltetro.relax.reader.vue

import scala.xml._
import scala.collection.JavaConverters._
import com.veltetro.Relax._
import scala.beans.BeanProperty

/*---------------------------------------------------
 *
 *      V U E   P R O P E R T Y    N O D E 
 *   
 * **************************************************/

class VuePropertyNode(node: Node) {

  @BeanProperty
  val name = (node \ "@name").text
  @BeanProperty
  val pec = (node \ "@pec").text
  /**
   * Primitive types pass through as written. An enum type is looked up by its "module::Enum" key
   * and replaced by the enum's class name. Any other pec is treated as a composite and looked up
   * among the data nodes. A missing enum or data node throws NoSuchElementException.
   */
  lazy val justDataType = {
    val ret = (node \ "@type").text
    pec match {
      case "primitive" => ret
      case "enum" => VueModuleReader.getVueEnumNode(ret).get.fqClassName
      case _ => VueModuleReader.getVueDataNode(ret).get.fqClassName
    }
  }
  val listable = (node \ "@listable").text == "true"
  @BeanProperty
  val optional = (node \ "@optional").text == "true"
  /**
   * Mandatory only when the property is neither optional nor listable.
   */
  val mandatory = !optional && !listable

  /* doc node content */
  @BeanProperty
  lazy val doclet: String = (node \ "doc").text.trim

  @BeanProperty
  lazy val expr = {
    val ret = (node \ "expr").text.trim
    // An expr that is only whitespace counts as absent.
    if (ret == "") None else Some(ret)
  }
  /**
   * Throws NoSuchElementException when expr is absent, so check isExprPresent first.
   */
  @BeanProperty
  lazy val exprString = expr.get
  @BeanProperty
  lazy val isExprPresent = !expr.isEmpty

  /**
   * Listable wins over optional, so an optional list is still JsArray[T]. Example: an optional Int
   * gives UndefOr[Int].
   */
  @BeanProperty
  lazy val dataTypeText = listable match {
    case true => s"""JsArray[${justDataType}]"""
    case false => optional match {
      case true => s"""UndefOr[${justDataType}]"""
      case false => justDataType
    }
  }

  /**
   * Builds one JSON member keyed by name. Enums report type Enum whatever their class and list an
   * options array of id and value pairs. Lists get an Array_ prefix, so a listable enum becomes
   * Array_Enum. The doc text is copied into extra only when it starts with "{"; otherwise extra is
   * {}.
   */
  lazy val schemaFragment = {

    val typeString = {
      val y = if (pec == "enum") "Enum" else justDataType
      val z = if (listable) s"Array_${y}" else y
      s""" "type": "${z}" """
    }

    val enumOptionString = if (pec != "enum") "" else {
      val rawTypeName = (node \ "@type").text
      val y = VueModuleReader.getVueEnumNode(rawTypeName).get.enumValueNodes.map(x => s""" {"id" : "${x.name}", "value" : "${x.value}"} """)
      s""", "options" :[ ${y.mkString(",")} ] """
    }

    val extraDocString = {
      val s = if (doclet.startsWith("{")) doclet else ""
      if (s.isEmpty())
        """, "extra": {}"""
      else
        s""", "extra": ${s} """
    }

    s"""
       |"${name}": {
       |   ${typeString}
       |   ${enumOptionString}
       |   ${extraDocString}
       |        }
     """.stripMargin
  }

  /**
   * Checked in order: an expr wins, then lists get an empty JsArray and other optionals
   * get undefined. After that come type defaults, a new composite, and the enum default or null.
   */
  lazy val defaultAssignment = {

    if (isExprPresent)
      exprString
    else {
      if (listable)
        s"JsArray[${justDataType}]()"
      else if (optional) {
        // Example: an optional String gives (None: Option[String]).orUndefined.
        s"(None: Option[${justDataType}]).orUndefined"
      } else if (justDataType == "Boolean")
        "false"
      else if (justDataType == "Int")
        "0"
      else if (justDataType == "Double")
        "0"
      else if (pec == "composite")
        // A composite starts as a fresh instance: new, then the resolved class name, then ().
        s"new ${justDataType}()"
      else if (pec == "enum") {
        val rawTypeName = (node \ "@type").text
        val enumNode = VueModuleReader.getVueEnumNode(rawTypeName).get
        // If enum Color has a default with default-value Red, this yields Color's fqClassName
        // followed by .Red; without a default the result is null.
        if (enumNode.defaultProvided) {
          s"""${enumNode.fqClassName}.${enumNode.defaultValueProvided}"""
        } else {
          "null"
        }
      } else
        "null"
    }
  }

  /**
   * Example: an Int property count with no expr gives "var count:Int = 0".
   */
  @BeanProperty
  lazy val constructorFragment = s"""var ${name}:${dataTypeText} = ${defaultAssignment}"""

  @BeanProperty
  lazy val scalaJsFromJsFragment = {
    // nature is option for optional non-lists, list for optional lists, and just for everything
    // else, including required lists.
    val optionOne = optional && !listable
    val listOne = optional && listable
    val nature = if (optionOne) "option" else if (listOne) "list" else "just"

    (pec, nature, justDataType) match {
      // Every generated read falls back to defaultAssignment when the JSON field is undefined or
      // null. Dates arrive as strings and are rebuilt with new js.Date.
      case ("primitive", "just", "JsDate") => s"""${name} =  if(js.isUndefined(json.${name}) || json.${name} == null) ${defaultAssignment} else new js.Date(json.${name}.asInstanceOf[String])"""
      case ("primitive", "just", _) => s"""${name} = if(js.isUndefined(json.${name}) || json.${name} == null) ${defaultAssignment} else json.${name}.asInstanceOf[${justDataType}]"""
      case ("primitive", "option", "JsDate") => s"""${name} = if(js.isUndefined(json.${name}) || json.${name} == null) ${defaultAssignment} else Some(new js.Date(json.${name}.asInstanceOf[String])).orUndefined"""
      case ("primitive", "option", _) => s"""${name} = if(js.isUndefined(json.${name}) || json.${name} == null) ${defaultAssignment} else json.${name}.asInstanceOf[UndefOr[${justDataType}]]"""
      case ("primitive", "list", "JsDate") => s"""${name} = if(js.isUndefined(json.${name}) || json.${name} == null) ${defaultAssignment} else json.${name}.asInstanceOf[js.Array[String]].map(x => new js.Date(x))"""
      case ("primitive", "list", _) => s"""${name} = if(js.isUndefined(json.${name}) || json.${name} == null) ${defaultAssignment} else json.${name}.asInstanceOf[js.Array[${justDataType}]]"""
      // Enums are stored as their id string and rebuilt with the enum's withId.
      case ("enum", "just", _) => s"""${name} = if(js.isUndefined(json.${name}) || json.${name} == null) ${defaultAssignment} else ${justDataType}.withId(json.${name}.asInstanceOf[String])"""
      case ("enum", "option", _) => s"""${name} = if(js.isUndefined(json.${name}) || json.${name} == null) ${defaultAssignment} else Some(${justDataType}.withId(json.${name}.asInstanceOf[String])).orUndefined"""
      case ("enum", "list", _) => s"""${name} = if(js.isUndefined(json.${name}) || json.${name} == null) ${defaultAssignment} else json.${name}.asInstanceOf[js.Array[String]].map(x =>${justDataType}.withId(x))"""
      // Composites are rebuilt from the nested dynamic object with the class's fromDynamic.
      case ("composite", "just", _) => s"""${name} = if(js.isUndefined(json.${name}) || json.${name} == null) ${defaultAssignment} else ${justDataType}.fromDynamic(json.${name})"""
      case ("composite", "option", _) => s"""${name} = if(js.isUndefined(json.${name}) || json.${name} == null) ${defaultAssignment} else Some(${justDataType}.fromDynamic(json.${name})).orUndefined"""
      case ("composite", "list", _) => s"""${name} = if(js.isUndefined(json.${name}) || json.${name} == null) ${defaultAssignment} else json.${name}.asInstanceOf[js.Array[js.Dynamic]].map(x =>${justDataType}.fromDynamic(x))"""
      case (_, _, _) => "to be implemented ; contact admin"
    }
  }

  @BeanProperty
  lazy val scalaJsToJsFragment = {
    val optionOne = optional && !listable
    val listOne = optional && listable
    val nature = if (optionOne) "option" else if (listOne) "list" else "just"
    (pec, nature, justDataType) match {
      // Example: a required date property when gives
      // ret.updateDynamic("when")(when.toISOString());
      case ("primitive", "just", "JsDate") => s"""ret.updateDynamic("$name")($name.toISOString());"""
      case ("primitive", "just", _) => s"""ret.updateDynamic("$name")($name);"""
      case ("primitive", "option", "JsDate") => s"""if($name.isDefined) ret.updateDynamic("$name")($name.get.toISOString());"""
      case ("primitive", "option", _) => s"""if($name.isDefined) ret.updateDynamic("$name")($name.get);"""
      case ("primitive", "list", "JsDate") => s"""ret.updateDynamic("$name")($name.map(_.toISOString()).toJSArray);"""
      case ("primitive", "list", _) => s"""ret.updateDynamic("$name")($name.toJSArray);"""

      case ("enum", "just", "JsDate") => s"""ret.updateDynamic("$name")($name.id.toISOString());"""
      case ("enum", "just", _) => s"""ret.updateDynamic("$name")($name.id);"""
      case ("enum", "option", "JsDate") => s"""if($name.isDefined) ret.updateDynamic("$name")($name.get.id.toISOString());"""
      case ("enum", "option", _) => s"""if($name.isDefined) ret.updateDynamic("$name")($name.get.id);"""
      case ("enum", "list", "JsDate") => s"""ret.updateDynamic("$name")($name.map(_.id.toISOString()).toJSArray);"""
      case ("enum", "list", _) => s"""ret.updateDynamic("$name")($name.map(_.id).toJSArray);"""

      case ("composite", _, _) => {
        if (optionOne)
          s"""if(${name}.isDefined) ret.updateDynamic("${name}")(${name}.get.toJson);"""
        else if (listOne)
          s"""ret.updateDynamic("$name")($name.map(_.toJson).toJSArray)"""
        else
          s"""ret.updateDynamic("${name}")($name.toJson)"""
      }
      case (_, _, _) => "to be implemented ; contact admin"
    }
  }
}
