package com.veltetro.relax.reader.mongo

import scala.xml._
import scala.beans._

// node is xml version of a constraint
case class ConstraintNode(node: Node) {
  @BeanProperty val name: String = (node \ "@name").text;

  // falls back to the constraint name when there is no doc text
  @BeanProperty lazy val doclet: String = {
    val ret = (node \ "doc").text;
    if (ret.length() == 0) name else ret;
  }

  @BeanProperty lazy val expr: String = {
    // Trimmed text is wrapped in braces, so a missing expr element yields "{}".
    val ret = (node \ "expr").text.trim();
    "{" + ret + "}";
  }
}
