/*
 * Reads a type description (type, pec, listable, optional) used for funclet returns and, through
 * ParamNode, for parameters. It resolves the type name by pec through DataModuleReader and renders
 * it as Scala type text.
 */
package com.veltetro.relax.reader.domain

import com.veltetro.relax.reader.data._

import scala.beans.BeanProperty
import scala.xml.Node

class ReturnNode(node: Node) {

    @BeanProperty
    val typeName: String  = (node \ "@type").text

    @BeanProperty
    val listable: Boolean = (node \ "@listable").text == "true"

    @BeanProperty
    val optional: Boolean = (node \ "@optional").text == "true"

    @BeanProperty
    val pec: String = (node \ "@pec").text

    /**
     * An unknown or missing pec throws MatchError. An enum, composite or adt not found throws
     * NoSuchElementException.
     */
    @BeanProperty
    lazy val justDataType: String = pec match {

        case "primitive" => this.typeName
        case "enum" => DataModuleReader.getEnumNode(this.typeName).get.fqClassName
        case "composite" => DataModuleReader.getCompositeNode(this.typeName).get.fqClassName
        case "adt" => DataModuleReader.getAdtNode(this.typeName).get.fqClassName
        case "type-alias" => this.typeName // return the type as is, for primitive types and type aliases
    }

    @BeanProperty
    lazy val dataTypeText: String = {

        // listable wins: Int with listable gives "List[Int]", with only optional gives
        // "Option[Int]", and with neither gives "Int".
        if (this.listable) "List[" + justDataType + "]"
        else if (this.optional) "Option[" + justDataType + "]"
        else justDataType
    }

    /**
     * Enum and composite only; other pecs throw MatchError. The second part comes from splitting
     * typeName on "::", so "m::Color" gives "Color".
     */
    private lazy val dataRef: (String, String) = pec match {

        case "enum" =>
            (DataModuleReader.getEnumNode(this.typeName).get.dataModuleNode.name, this.typeName.split("::")(1))
        case "composite" =>
            (DataModuleReader.getCompositeNode(this.typeName).get.dataModuleNode.name, this.typeName.split("::")(1))
    }

    @BeanProperty
    lazy val dataRefNodeName = dataRef._1

    @BeanProperty
    lazy val dataRefTypeName = dataRef._2

    @BeanProperty
    lazy val isEnum : Boolean = pec == "enum"

    @BeanProperty
    lazy val isData : Boolean = pec == "composite"
}
