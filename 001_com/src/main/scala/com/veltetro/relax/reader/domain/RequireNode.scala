/*
 * Splits a "require" element into let bindings and constraints, kept as Scala sequences.
 * CommandNode converts them to Java lists.
 */
package com.veltetro.relax.reader.domain

import com.veltetro.relax.reader.data._

import scala.beans.BeanProperty
import scala.xml.Node

case class RequireNode(node: Node) {

    @BeanProperty
    val letNodes = node \ "let" map { n => new DataPropertyNode(n) }

    @BeanProperty
    val constraintNodes  = node \ "constraint" map { n => new ConstraintNode(n) }
}
