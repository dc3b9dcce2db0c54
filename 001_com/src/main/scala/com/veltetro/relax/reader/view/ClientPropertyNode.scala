/*
 * Turns one client-side property into TypeScript text for generated classes: its declared type, a
 * default value, and expressions that read it from JSON, write it to JSON and add it to form data.
 * Each fragment chooses its text by matching the triple of pec, a nature of just, option or list,
 * and the bare type name. The companion object maps server type names to client ones before such
 * nodes are built.
 */
package com.veltetro.relax.reader.view

import com.veltetro.relax.reader.play.PlayModuleReader

import scala.beans.BeanProperty

/*
  Pre-calculated fields of a client side property, used for code generation.
   */
case class ClientPropertyNode(
                               @BeanProperty
                               name: String,

                               pec: String,

                               @BeanProperty
                               justDataType: String,

                               @BeanProperty
                               optional: Boolean,

                               @BeanProperty
                               listable: Boolean,

                               @BeanProperty
                               defaultExpr: Option[String] = None,

                               @BeanProperty
                               doclet: String = "",

                               @BeanProperty
                               packageNameDot: String,

                               enumValueMap: Map[String, String] = Map(),

                               decoratorList: List[DecoratorNode] = Nil
                             ) {
  // -- specific properties
  @BeanProperty
  val dataTypeText = {
    // Listable wins over optional, so a listable optional "number" is "number[]"; an optional
    // single type gets "|undefined"; a mandatory "File" becomes "File|null".
    if (listable) {
      justDataType + "[]"
    } else if (optional) {
      justDataType + "|undefined"
    } else {
      if (justDataType == "File") {
        justDataType + "|null"
      } else {
        s"$justDataType"
      }
    }
  }

  @BeanProperty
  val fqDataTypeText = {
    // When built by ViewPropertyNode, packageNameDot is empty for primitives, so only enum and
    // composite types get a prefix such as "Data.Cart.Item".
    packageNameDot + dataTypeText
  }

  val mandatory = !optional && !listable

  val isComposite = pec == "composite"

  val isEnum = pec == "enum"

  /**
   * Default value text for the generated field; every branch prefers the model's expr when one is
   * given.
   */
  @BeanProperty
  lazy val defaultAssignment = {
    // Only optional properties become option or list; a listable property that is not optional is
    // treated as just.
    val optionOne = optional && !listable
    val listOne = optional && listable

    val nature = if (optionOne) "option" else if (listOne) "list" else "just"

    (pec, nature, justDataType) match {
      // Example: with no expr a "number" defaults to "0", a "string" to "''" and a "Date" to "new
      // Date()".
      case ("primitive", "just", "Date") =>
        defaultExpr.getOrElse("new Date()")
      case ("primitive", "just", "boolean") =>
        defaultExpr.getOrElse("false")
      case ("primitive", "just", "number") =>
        defaultExpr.getOrElse("0")
      case ("primitive", "just", "string") =>
        defaultExpr.getOrElse("''")
      case ("primitive", "just", "File") =>
        defaultExpr.getOrElse("null")
      case ("primitive", "just", "object") =>
        defaultExpr.getOrElse("{}")

      // Enums fall back to the type's DEFAULT_VALUE member, e.g. "Color.DEFAULT_VALUE".
      case ("enum", "just", x) =>
        defaultExpr.getOrElse(justDataType + "." + "DEFAULT_VALUE")

      // Composites default to a fresh instance, e.g. "new Address()".
      case ("composite", "just", x) =>
        defaultExpr.getOrElse("new " + justDataType + "()")

      // Optional values default to undefined and optional lists to an empty array, whatever the
      // type.
      case (_, "option", _) =>
        defaultExpr.getOrElse("undefined")

      case (_, "list", _) =>
        defaultExpr.getOrElse("[]")

      case x@_ =>
        x.toString + " - to be implemented ; contact admin"
    }
  }

  @BeanProperty
  lazy val constructorFragment: String = {
    // Example: name "count", type "number", no expr gives "public count: number = 0".
    s"""public $name: $dataTypeText = $defaultAssignment"""
  }

  /**
   * Every branch tests json.<name> != null and otherwise falls back to defaultAssignment, so a
   * missing JSON field gets the same value as a new object.
   */
  @BeanProperty
  lazy val fromJsonFragment: String = {
    val optionOne = optional && !listable
    val listOne = optional && listable

    val nature = if (optionOne) "option" else if (listOne) "list" else "just"

    (pec, nature, justDataType) match {
      case x@("primitive", "just", t) if Set("boolean", "number", "string", "File", "object").contains(t) =>
        s"""(json.$name != null) ? json.$name : ${defaultAssignment}"""
      case x@("primitive", "just", "Date") =>
        // Dates arrive as JSON text and are rebuilt with new Date(...).
        s"""(json.$name != null) ? new Date(json.$name) : ${defaultAssignment}"""

      case x@("primitive", "option", t) if Set("boolean", "number", "string", "File", "object").contains(t) =>
        s"""(json.$name != null) ? json.$name : ${defaultAssignment}"""

      case x@("type-alias", "option", "File") =>
        s"""(json.$name != null) ? json.$name : ${defaultAssignment}"""

      case x@("primitive", "option", "Date") =>
        s"""(json.$name != null) ? new Date(json.$name) : ${defaultAssignment}"""

      case x@("primitive", "list", t) if Set("boolean", "number", "string", "object").contains(t) =>
        s"""(json.$name != null) ? json.$name : ${defaultAssignment}"""
      case x@("primitive", "list", "Date") =>
        // Lists of dates are cast to string[] and converted element by element.
        s"""(json.$name != null) ? (json.$name as string[]).map((x) => new Date(x)) : ${defaultAssignment}"""

      case ("enum", "just", x) =>
        // Enums and composites are rebuilt through their type's fromJson.
        s"""(json.$name != null) ? $justDataType.fromJson(json.$name) : ${defaultAssignment}"""

      case ("enum", "option", x) =>
        s"""(json.$name != null) ? $justDataType.fromJson(json.$name) : $defaultAssignment"""
      case ("enum", "list", x) =>
        s"""(json.$name != null) ? (json.$name as string[]).map((x) => $justDataType.fromJson(x)) : $defaultAssignment"""

      case ("composite", "just", x) =>
        s"""(json.$name != null) ? $justDataType.fromJson(json.$name) : $defaultAssignment"""

      case ("composite", "option", x) =>
        s"""(json.$name != null) ? $justDataType.fromJson(json.$name) : $defaultAssignment"""
      case ("composite", "list", x) =>
        // Composite lists are cast to object[] and each element goes through fromJson.
        s"""(json.$name != null) ? (json.$name as object[]).map((x) => $justDataType.fromJson(x)) : $defaultAssignment"""
      case x@_ =>
        x.toString + " - to be implemented ; contact admin"
    }

  }

  /**
   * Mirrors fromJsonFragment: a null single value serializes as undefined and a null list as [];
   * dates become ISO strings via toISOString.
   */
  @BeanProperty
  lazy val toJsonFragment: String = {
    val optionOne = optional && !listable
    val listOne = optional && listable

    val nature = if (optionOne) "option" else if (listOne) "list" else "just"

    (pec, nature, justDataType) match {
      case x@("primitive", "just", "Date") =>
        s"""(this.$name != null) ? this.$name.toISOString() : undefined"""
      case x@("primitive", "just", t) if Set("boolean", "number", "string", "File", "object").contains(t) =>
        s"""(this.$name != null) ? this.$name : undefined"""

      case x@("primitive", "option", "Date") =>
        s"""(this.$name != null) ? this.$name.toISOString() : undefined"""
      case x@("primitive", "option", t) if Set("boolean", "number", "string", "File", "object").contains(t)  =>
        s"""(this.$name != null) ? this.$name : undefined"""
      case ("type-alias", "option", "File") =>
        s"""(this.$name != null) ? this.$name : undefined"""

      case x@("primitive", "list", "Date") =>
        s"""(this.$name != null) ? this.$name.map((x) => x.toISOString()) : []"""
      case x@("primitive", "list", t) if Set("boolean", "number", "string", "object").contains(t) =>
        s"""(this.$name != null) ? this.$name : []"""

      case x@("enum", "just", _) =>
        // Enum values pass through the enum type's copyMe before toJson.
        s"""(this.$name != null) ?  ${justDataType}.copyMe(this.$name).toJson() : undefined"""
      case x@("enum", "option", _) =>
        s"""(this.$name != null) ? ${justDataType}.copyMe(this.$name).toJson() : undefined"""
      case x@("enum", "list", _) =>
        s"""(this.$name != null) ? this.$name.map((x) => ${justDataType}.copyMe(x).toJson()) : []"""

      case ("composite", "just", _) | ("composite", "option", _) =>
        s"""(this.$name != null) ? this.$name.toJson() : undefined"""
      case ("composite", "list", x) =>
        s"""(this.$name != null) ? this.$name.map((x) => x.toJson()) : []"""

      case x@_ =>
        x.toString + " - to be implemented ; contact admin"
    }
  }

  /**
   * Builds statements that append the property to a form data object named fd in the generated
   * code.
   */
  @BeanProperty
  lazy val toFormDataFragment: String = {
    val optionOne = optional && !listable
    val listOne = optional && listable

    val nature = if (optionOne) "option" else if (listOne) "list" else "just"

    (pec, nature, justDataType) match {
      // Checked first, so every primitive list, files included, is appended element by element
      // under keys like "tags[0]", "tags[1]".
      case ("primitive", "list", _) =>
        s"""for (let i = 0; i < this.$name.length; i++) {fd.append('$name[' + i + ']', this.$name[i]); }"""
      // Files are appended with their own name as the upload file name.
      case ("primitive", _, "File") =>
        s"""if (this.$name != null) {fd.append('$name', this.$name, this.$name.name); }"""

      case ("type-alias", _, "File") =>
        s"""if (this.$name != null) {fd.append('$name', this.$name, this.$name.name); }"""

      // Other primitives are appended as strings, skipped when null.
      case ("primitive", _, _) =>
        s"""if (this.$name != null) {fd.append('$name', this.$name.toString()); }"""

      // Enums and composites give an empty string, so they are not sent as form fields.
      case _ =>
        ""

    }

  }

}

object  ClientPropertyNode {

  /**
   * For primitives, known server names map to string, number, boolean, Date or object and any
   * other name passes through unchanged. For other kinds, the file part type becomes "File" and
   * anything else keeps only the part after the last dot, so "a.b.Address" gives "Address".
   */
  def serverToClientDataTypeConversion(pec: String, justServerDataType: String): String = {
    if (pec == "primitive") {
      justServerDataType match {
        case "Id" | "JustTime" | "String" | "CalendarDate" =>
          "string"
        case "Long" | "BigInt" | "BigDecimal" | "Double" | "Int" =>
          "number"
        case "Boolean" =>
          "boolean"
        case "DateTime" =>
          "Date"
        case "Document" =>
          "object"
        case x@_ =>
          x
      }
    } else {
      if (justServerDataType == PlayModuleReader.FILE_PART) {
        "File"
      } else {
        justServerDataType.split('.').last
      }

    }
  }

}
