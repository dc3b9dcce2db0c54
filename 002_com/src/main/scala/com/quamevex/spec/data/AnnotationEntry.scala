/*
 * Holds a name/value annotation pair and converts it to and from JSON with Play JSON, using the
 * companion's explicit Writes and Reads.
 */
package com.quamevex.spec.data

import com.veltetro.smile.{Jsonable, JsonReader}
import play.api.libs.functional.syntax._
import play.api.libs.json._

case class AnnotationEntry (
  name: String,

  value: String

) extends Jsonable {
  def toJson: JsObject = {
    // The cast holds because jsonWrites always builds a JsObject.
    Json.toJson(this).asInstanceOf[JsObject]
  }

  override def toString(): String = {
    // A null field prints as, for example, "name=null" instead of failing on toString.
    s"AnnotationEntry(${if (name == null) "name=null" else s"name=${name.toString}"},${if (value == null) "value=null" else s"value=${value.toString}"})"
  }
}

object AnnotationEntry extends JsonReader[AnnotationEntry] {
  implicit val jsonWrites = new Writes[AnnotationEntry] {
    def writes(me: AnnotationEntry): JsObject = Json.obj(
      "name" -> me.name,
      "value" -> me.value
    )
  }

  /**
   * Both keys must be present strings; otherwise validation returns a JsError.
   */
  implicit val jsonReads: Reads[AnnotationEntry] = (
    (JsPath \ "name").read[String] and
    (JsPath \ "value").read[String]
  )(AnnotationEntry.apply _)

  def fromJson(json: JsObject): JsResult[AnnotationEntry] = {
    json.validate[AnnotationEntry]
  }
}
