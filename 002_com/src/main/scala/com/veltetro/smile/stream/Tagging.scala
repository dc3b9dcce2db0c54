/*
 * Key-value tags backed by a BSON Document: each withTag copies the current document and returns a
 * new Tagging, leaving the receiver's tags unchanged.
 */
package com.veltetro.smile.stream

import org.bson.Document

import collection.JavaConverters._

object Tagging {
  def withTag(key: String, value: AnyRef): Tagging =
    new Tagging(key, value)

  def withTag(first: (String, AnyRef), rest: (String, AnyRef)*): Tagging =
    new Tagging().withTag(first, rest: _*)
}

class Tagging(document: Document = new Document()) {
  /**
   * Copies the given document so later changes to the caller's document do not reach this Tagging.
   */
  private val myDocument = new Document(document)

  def this(key: String, value: AnyRef) = {
    this(new Document(key, value))
  }

  def withTag(key: String, value: AnyRef): Tagging =
    new Tagging(new Document(myDocument).append(key, value))

  def withTag(first: (String, AnyRef), rest: (String, AnyRef)*): Tagging = {
    val ret = new Document(myDocument)

    (first :: List(rest: _*)).foreach { elem =>
      val (key, value) = elem
      ret.append(key, value)
    }
    new Tagging(ret)
  }

  def get(key: String) = myDocument.get(key)

  def keyList: Set[String] = myDocument.keySet().asScala.toSet

  override def toString: String = myDocument.toString

  def toDocument = myDocument

  def isEmpty: Boolean = myDocument.isEmpty
}
