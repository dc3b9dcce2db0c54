/*
 * Holds a part type and a list of tasks, and turns them into and out of a Play JSON object. The
 * companion's Writes always emits both keys. Its Reads requires partType and uses an empty list
 * when taskList is absent.
 */
package com.quamevex.spec.data

import com.veltetro.smile.{Jsonable,JsonReader}
import play.api.libs.json.{JsObject,Json,JsResult,JsPath,Reads,Writes}
import play.api.libs.functional.syntax._
  // Combinator syntax

case class ConnectorInPartSpec(
  partType : String
  , taskList : List[String] = Nil
) extends Jsonable {

  def toJson = {
    val json = Json.toJson(this)(ConnectorInPartSpec.jsonWrites)
    // The cast holds because jsonWrites builds its result with Json.obj, which is already a
    // JsObject.
    json.asInstanceOf[JsObject]
  }

  override def toString(): String =
    "ConnectorInPartSpec(" +
      (if (partType == null) "partType=null" else "partType=" + partType.toString) +
      "," +
      (if (taskList == null) "taskList=null" else "taskList=" + taskList.toString) +
      ")"
}

object ConnectorInPartSpec extends JsonReader[ConnectorInPartSpec] {

  implicit val jsonWrites = new Writes[ConnectorInPartSpec] {

    def writes (me : ConnectorInPartSpec)
    : JsObject = {

      Json.obj(
        "partType" -> me.partType
        , "taskList" -> me.taskList
      )
    }
  }

  def fromJson (json : JsObject)
  : JsResult[ConnectorInPartSpec] = {

    json.validate[ConnectorInPartSpec]
  }

  implicit val jsonReads : Reads[ConnectorInPartSpec] = (
    (JsPath \ "partType").read[String]
    and (JsPath \ "taskList").readWithDefault[List[String]](Nil)
  ) (ConnectorInPartSpec.apply _)
}
