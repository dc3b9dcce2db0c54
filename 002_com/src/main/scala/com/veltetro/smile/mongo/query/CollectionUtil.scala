package com.veltetro.smile.mongo.query

import scala.collection.JavaConverters._

/**
 * Map helpers of the query and update builders. Operators put under one key are merged into the
 * document already there, so gte and lt on one field give {key: {$gte: a, $lt: b}}.
 */
object CollectionUtil {

  def map(k: String, v: Any): java.util.Map[String, AnyRef] = {
    val m = new java.util.LinkedHashMap[String, AnyRef]()
    m.put(k, v.asInstanceOf[AnyRef])
    m
  }

  def prependToKey(prefix: String, entries: java.util.Map[String, _ <: AnyRef]): java.util.Map[String, AnyRef] =
    prependToKey(prefix, entries.asScala)

  def prependToKey(prefix: String, entries: collection.Map[String, AnyRef]): java.util.Map[String, AnyRef] = {
    val m = new java.util.LinkedHashMap[String, AnyRef]()
    entries.foreach { case (k, v) => m.put(prefix + k, v) }
    m
  }

  /**
   * Merges entries into the document under key; a value there that is no document is replaced.
   */
  def put(result: java.util.Map[String, AnyRef], key: String, entries: java.util.Map[String, AnyRef]): Unit =
    result.get(key) match {
      case existing: java.util.Map[String, AnyRef] @unchecked => existing.putAll(entries)
      case _ => result.put(key, new java.util.LinkedHashMap[String, AnyRef](entries))
    }
}
