/*
 * Turns a JSON tree into a flat string map, recursing through objects and arrays and keeping only
 * scalar leaves as text.
 */
package com.veltetro.smile.kplay.action

import play.api.libs.json.JsArray
import play.api.libs.json.JsBoolean
import play.api.libs.json.JsNull
import play.api.libs.json.JsNumber
import play.api.libs.json.JsObject
import play.api.libs.json.JsString
import play.api.libs.json.JsUndefined
import play.api.libs.json.JsValue

object JsonUtils {
  //Flattens json into a map whose keys are paths delimited by '.'
  def fromJsonToMap(js: JsValue): Map[String, String] = fromJson("", js)

  /**
   * For example, {"a":{"b":[true]}} gives "a.b[0]" -> "true"; an array at the top level gives keys
   * like "[0]".
   */
  def fromJson(prefix: String, js: JsValue): Map[String, String] = js match {
    case JsObject(underlying) =>
      underlying
        .map { case (key, value) => fromJson(Option(prefix).filterNot(_.isEmpty).map { _ + "." }.getOrElse("") + key, value) }
        .foldLeft(Map.empty[String, String])(_ ++ _)
    case JsArray(elements)     => elements.zipWithIndex.map { case (value, i) => fromJson(prefix + "[" + i + "]", value) }.foldLeft(Map.empty[String, String])(_ ++ _)
    // Null and undefined values add no entry, so their paths disappear.
    case JsNull                => Map.empty[String, String]
    case JsUndefined()         => Map.empty[String, String]
    case JsBoolean(value)      => Map(prefix -> value.toString())
    case JsNumber(value)       => Map(prefix -> value.toString())
    case JsString(value)       => Map(prefix -> value.toString())
  }
}
