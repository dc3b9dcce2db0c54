/*
 * Models one declared input property of a command and resolves its type from the pec attribute.
 * Primitive and type-alias names pass through unchanged. Enum, composite and adt names are looked
 * up in DataModuleReader to get fully qualified class names. The property converts into a
 * GenericPropertyNode for server-side generation and into a ClientPropertyNode for client code,
 * where enums and composites get client names and a "ServerData." prefix.
 */
package com.veltetro.relax.reader.domain

import com.veltetro.relax.reader._
import com.veltetro.relax.reader.data._
import com.veltetro.relax.reader.view.ClientPropertyNode

import scala.beans.BeanProperty
import scala.xml.Node

class InputPropertyNode(node: Node) {

    @BeanProperty
    val name: String  = (node \ "@name").text

    /**
     * The raw type attribute, not exposed as a bean property. Lookups use it as given.
     */
    val typeName: String  = (node \ "@type").text

    @BeanProperty
    val pec: String  = (node \ "@pec").text

    @BeanProperty
    val listable: Boolean = (node \ "@listable").text == "true"

    @BeanProperty
    val optional: Boolean = (node \ "@optional").text == "true"

    @BeanProperty
    lazy val doclet: String = (node \ "doc").text.replaceAll("\\n", "")

    /**
     * The expression is trimmed, and empty text gives None.
     */
    @BeanProperty
    lazy val defaultExpr : Option[String] = {
        val ret = (node \ "expr").text.trim()

        if(ret.equals("")) None else Some(ret)
    }

    /**
     * Any other pec, including a missing one, throws MatchError on first access. A type not found
     * in DataModuleReader throws NoSuchElementException.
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
    lazy val toGenericPropertyNode: GenericPropertyNode = {

        GenericPropertyNode(name, pec, justDataType, optional, listable, defaultExpr, doclet)
    }

    /**
     * Not lazy, so it is rebuilt on every call. It reads justDataType, so an unknown pec throws
     * here too.
     */
    def toClientPropertyNode: ClientPropertyNode = {

        val tsTypeName = ClientPropertyNode.serverToClientDataTypeConversion(pec, justDataType)

        new ClientPropertyNode(
            name = name,
            pec = pec,
            justDataType = {

                // Composites use the name of their client data node and enums their tsName. Every
                // other pec uses the converted server type.
                if (isData) DataModuleReader.getCompositeNode(typeName).get.clientDataNode.name
                else if (isEnum) DataModuleReader.getEnumNode(typeName).get.tsName
                else tsTypeName
            } ,
            optional = optional,
            listable = listable,
            defaultExpr = defaultExpr,
            doclet = doclet,
            packageNameDot = if(isEnum || isData) "ServerData." else "",
            enumValueMap = if (isEnum) DataModuleReader.getEnumNode(typeName).get.enumValueNodes.map { x =>
                // For an enum, maps each value's name to its value, and a repeated name keeps the
                // last one. Other kinds get an empty map.
                x.name -> x.value}.toMap else Map[String, String]()
        )
    }

    /**
     * Defined only for enum and composite; any other pec throws MatchError. typeName must contain
     * "::": for "sales::Status" the second part is "Status". The first part comes from the data
     * module that DataModuleReader resolves, not from the text.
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

    /**
     * True only for composite; adt does not count.
     */
    @BeanProperty
    lazy val isData : Boolean = pec == "composite"
}
