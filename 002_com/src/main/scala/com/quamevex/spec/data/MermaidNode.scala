/*
 * Models one diagram node with four required string fields and an optional sub-flow spec, and
 * converts it to and from Play JSON. toJson goes through the companion's jsonWrites, and fromJson
 * checks an object against jsonReads, which builds the node with the case-class apply.
 */
package com.quamevex.spec.data

import com.veltetro.smile.{Jsonable, JsonReader}
import play.api.libs.functional.syntax._
import play.api.libs.json._

case class MermaidNode(
  id: String,
  text: String,
  ltype: String,
  subType: String,
  subTypeDetails: Option[SubFlowSpec] = None
) extends Jsonable {
  /**
   * The cast holds because jsonWrites builds its result with Json.obj.
   */
  def toJson: JsObject = Json.toJson(this).asInstanceOf[JsObject]

  /**
   * Checks each field for null, so printing a partly filled node does not throw.
   */
  override def toString: String =
    s"MermaidNode(${if (id == null) "id=null" else s"id=${id.toString}"}," +
      s"${if (text == null) "text=null" else s"text=${text.toString}"}," +
      s"${if (ltype == null) "ltype=null" else s"ltype=${ltype.toString}"}," +
      s"${if (subType == null) "subType=null" else s"subType=${subType.toString}"}," +
      s"${if (subTypeDetails == null) "subTypeDetails=null" else s"subTypeDetails=${subTypeDetails.toString}"})"
}

object MermaidNode extends JsonReader[MermaidNode] {
  implicit val jsonWrites = new Writes[MermaidNode] {
    def writes(me: MermaidNode): JsObject = Json.obj(
      "id" -> Json.toJson(me.id),
      "text" -> Json.toJson(me.text),
      "ltype" -> Json.toJson(me.ltype),
      "subType" -> Json.toJson(me.subType),
      "subTypeDetails" -> Json.toJson(me.subTypeDetails)
    )
  }

  /**
   * Returns a JsError if any of the four string fields is missing or is not a string.
   */
  def fromJson(json: JsObject): JsResult[MermaidNode] = json.validate[MermaidNode]

  implicit val jsonReads: Reads[MermaidNode] = (
    (JsPath \ "id").read[String] and
      (JsPath \ "text").read[String] and
      (JsPath \ "ltype").read[String] and
      (JsPath \ "subType").read[String] and
      (JsPath \ "subTypeDetails").readNullable[SubFlowSpec]
    )(MermaidNode.apply _)
}
