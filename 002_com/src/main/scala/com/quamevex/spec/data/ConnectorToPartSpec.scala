/*
 * Converts connector-to-part specs to and from Play JSON objects, with the companion holding a
 * writer and a reader. The reader fills in defaults for missing lists.
 */
package com.quamevex.spec.data

import com.veltetro.smile.JsonReader
import com.veltetro.smile.Jsonable
import play.api.libs.json._
import play.api.libs.json.Reads._
import play.api.libs.functional.syntax._

case class ConnectorToPartSpec(
  partType: String,
  outTaskList: List[String] = Nil,
  caseList: List[CaseSpec] = Nil) extends Jsonable {
  /**
   * The cast holds because jsonWrites always builds its value with Json.obj.
   */
  def toJson: JsObject = Json.toJson(this)(ConnectorToPartSpec.jsonWrites).asInstanceOf[JsObject]

  // Lists each field by name, printing "null" for missing values
  override def toString(): String =
    "ConnectorToPartSpec(" +
      (if (partType == null) "partType=null" else s"partType=${partType.toString}") + "," +
      (if (outTaskList == null) "outTaskList=null" else s"outTaskList=${outTaskList.toString}") + "," +
      (if (caseList == null) "caseList=null" else s"caseList=${caseList.toString}") + ")"
}

object ConnectorToPartSpec extends JsonReader[ConnectorToPartSpec] {
  /**
   * Empty lists are written as [] and not omitted, so every output carries all three keys.
   */
  implicit val jsonWrites = new Writes[ConnectorToPartSpec] {
    def writes(me: ConnectorToPartSpec) = Json.obj(
      "partType" -> me.partType,
      "outTaskList" -> me.outTaskList,
      "caseList" -> me.caseList
    )
  }

  /**
   * Returns a JsError, not an exception, when validation fails.
   */
  override def fromJson(json: JsObject): JsResult[ConnectorToPartSpec] = json.validate(jsonReads)

  /**
   * Only partType is required, so {"partType":"x"} reads as ConnectorToPartSpec("x", Nil, Nil).
   */
  implicit val jsonReads: Reads[ConnectorToPartSpec] = (
    (JsPath \ "partType").read[String] and
    (JsPath \ "outTaskList").readWithDefault[List[String]](Nil) and
    (JsPath \ "caseList").readWithDefault[List[CaseSpec]](Nil)
  )(ConnectorToPartSpec.apply _)
}
