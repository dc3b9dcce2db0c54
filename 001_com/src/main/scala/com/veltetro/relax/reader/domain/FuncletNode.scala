/*
 * One "funclet" of a domain: its name, doc, return type, parameters and an optional expression
 * body.
 */
package com.veltetro.relax.reader.domain

import java.util.List

import com.veltetro.Relax._

import scala.beans.BeanProperty
import scala.collection.JavaConverters._
import scala.xml.Node

class FuncletNode(node: Node) {

    @BeanProperty
    val name: String = (node \ "@name").text

    @BeanProperty
    lazy val doclet: String = (node \ "doc").text.replaceAll("\\n", "")

    /**
     * Built at construction from the first "return" child, and throws if there is none. It is
     * exposed only through returnCodeFragment.
     */
    private val returnNode = new ReturnNode((node \ "return")(0))

    @BeanProperty
    lazy val returnCodeFragment: String = returnNode.dataTypeText

    /**
     * ParamNode extends ReturnNode, so each parameter also carries its own type text.
     */
    @BeanProperty
    val paramNodes: List[ParamNode] = (node \ "param" map { n => new ParamNode(n) }).asJava

    @BeanProperty
    val paramPresent = paramNodes.asScala.nonEmpty

    @BeanProperty
    lazy val expr = (node \ "expr").text.trim

    /**
     * expr is trimmed, so a whitespace-only body counts as absent.
     */
    @BeanProperty
    lazy val isExprPresent: Boolean = expr.length > 0

    @BeanProperty
    lazy val isExprAbsent: Boolean = ! isExprPresent

    @BeanProperty
    lazy val spacifiedName: String = name.spacifiedName
}
