/*
 * Holds a named case with its list of task strings and converts it to and from a Play JSON object,
 * with the companion's implicit Writes and Reads handling each direction.
 */
package com.quamevex.spec.data
import com.veltetro.smile.Jsonable
import com.veltetro.smile.JsonReader
import play.api.libs.json.JsObject
import play.api.libs.functional.syntax._
import play.api.libs.json.JsPath
import play.api.libs.json.JsResult
import play.api.libs.json.Json
import play.api.libs.json.Reads
import play.api.libs.json.Writes

case class CaseSpec(

    name: String, 

  taskList: List[String] = List()
) extends Jsonable {
  def toJson = Json.toJson(this).asInstanceOf[JsObject]
  /**
   * A null field prints as, for example, name=null rather than throwing.
   */
  override def toString() = {
      "CaseSpec(" +
  (if (name == null) "name=null" else "name="+name.toString) + "," +
  (if (taskList == null) "taskList=null" else "taskList="+taskList.toString) +
    ")"
  }
}
object CaseSpec extends JsonReader[CaseSpec] {
  implicit val jsonWrites = new Writes[CaseSpec] {
    def writes(me: CaseSpec) = Json.obj(
          "name" -> Json.toJson(me.name),
    "taskList" -> Json.toJson(me.taskList)
    )
  }

  /**
   * Returns a JsError instead of throwing when the object has no string name.
   */
  def fromJson(json: JsObject): JsResult[CaseSpec] = json.validate[CaseSpec]

  /**
   * Only name is required: a missing taskList falls back to an empty list, so {"name":"a"} reads
   * as CaseSpec("a", List()).
   */
  implicit val jsonReads: Reads[CaseSpec] = (
          (JsPath \ "name").read[String] and
    (JsPath \ "taskList").readWithDefault[List[String]](List())
  )(CaseSpec.apply _)

  

}
