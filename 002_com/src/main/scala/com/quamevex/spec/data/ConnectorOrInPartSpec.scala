/*
 * Pairs two connector part specs under the keys first and second, and turns the pair into and out
 * of a Play JSON object. Each side is nested through ConnectorInPartSpec's implicit Writes and
 * Reads, so an error inside either nested object makes the whole read fail.
 */
package com.quamevex.spec.data

import com.veltetro.smile.{Jsonable,JsonReader}
import play.api.libs.json.{JsObject,Json,JsResult,JsPath,Reads,Writes}
import play.api.libs.functional.syntax._
  // Combinator syntax

case class ConnectorOrInPartSpec(
  first : ConnectorInPartSpec
 ,second : ConnectorInPartSpec
) extends Jsonable {

  def toJson = {
    val json = Json.toJson(this)(ConnectorOrInPartSpec.jsonWrites)
    // The cast relies on jsonWrites producing its value with Json.obj.
    json.asInstanceOf[JsObject]
  }

  override def toString(): String =
    "ConnectorOrInPartSpec(" +
      (if (first == null) "first=null" else "first=" + first.toString) +
      "," +
      (if (second == null) "second=null" else "second=" + second.toString) +
      ")"
}

object ConnectorOrInPartSpec extends JsonReader[ConnectorOrInPartSpec] {

  implicit val jsonWrites = new Writes[ConnectorOrInPartSpec] {

    def writes (me : ConnectorOrInPartSpec)
    : JsObject = {

      Json.obj(
        "first" -> me.first
        , "second" -> me.second
      )
    }
  }

  def fromJson (json : JsObject)
  : JsResult[ConnectorOrInPartSpec] = {

    json.validate[ConnectorOrInPartSpec]
  }

  implicit val jsonReads : Reads[ConnectorOrInPartSpec] = (
    (JsPath \ "first").read[ConnectorInPartSpec]
    and (JsPath \ "second").read[ConnectorInPartSpec]
  ) (ConnectorOrInPartSpec.apply _)
}
