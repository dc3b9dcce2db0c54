/*
 * One "constraint" element from a require or verify block: its name, the names it depends on, its
 * expression, and an optional doc and message that together produce the failure text.
 */
package com.veltetro.relax.reader.domain

import com.veltetro.Relax._

import scala.beans.BeanProperty
import scala.collection.JavaConverters._
import scala.xml.Node

case class ConstraintNode(node: Node) {

    @BeanProperty
    val name: String = (node \ "@name").text

    @BeanProperty
    val dependOnNames = (node \ "dependsOn" map { n => (n \ "@name").text}).asJava

    @BeanProperty
    val nameCapToMinus  = name.capToMinus

    @BeanProperty
    lazy val doclet : Option[String] = {
        // Only empty text gives None. Whitespace is not trimmed, so it counts as present.
        val ret =  (node \ "doc").text
        if(ret.length == 0) None else Some(ret)
    }

    @BeanProperty
    lazy val message : Option[String] = {

        val ret =  (node \ "message").text
        if(ret.length == 0) None else Some(ret)
    }

    /**
     * Uses message first, then doc, then "failed:" plus the name, for example
     * "failed:positiveAmount".
     */
    @BeanProperty
    lazy val displayMessage: String = message.orElse(doclet).getOrElse("failed:" + name)

    @BeanProperty
    lazy val expr = (node \ "expr").text.trim

    /**
     * The doc text, or "" when there is none.
     */
    @BeanProperty
    lazy val docs = {
        if(this.doclet.isDefined)
                this.doclet.get
        else
                ""
    }
}
