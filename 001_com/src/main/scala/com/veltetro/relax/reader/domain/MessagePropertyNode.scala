/*
 * One "message-property" element. It reads the name, type, pec, flags, doc and default expression,
 * resolves justDataType through DataModuleReader by pec, and converts to a GenericPropertyNode.
 */
package com.veltetro.relax.reader.domain

import com.veltetro.relax.reader.data.DataModuleReader
import com.veltetro.relax.reader.GenericPropertyNode

import scala.beans.BeanProperty
import scala.xml.Node

class MessagePropertyNode(node: Node) {

    @BeanProperty
    val name: String  = (node \ "@name").text

    val typeName: String = (node \ "@type").text

    @BeanProperty
    val pec: String  = (node \ "@pec").text

    /**
     * Not exposed as a bean property, but still passed to the generic node.
     */
    val listable: Boolean = (node \ "@listable").text == "true"

    @BeanProperty
    val optional: Boolean = (node \ "@optional").text == "true"

    @BeanProperty
    lazy val doclet: String = (node \ "doc").text.replaceAll("\\n", "")

    @BeanProperty
    lazy val defaultExpr : Option[String] = {
        val ret = (node \ "expr").text.trim()
        // Trimmed; empty text gives None.
        if (ret.equals("")) None else Some(ret)
    }

    /**
     * An unknown or missing pec throws MatchError, and an unresolved type throws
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
    lazy val toGenericPropertyNode: GenericPropertyNode = {

        GenericPropertyNode(name, pec, justDataType, optional, listable, defaultExpr, doclet)
    }
}
