/*
 * Pairs two ConnectorInPartSpec values as first and second and maps the pair to and from a JSON
 * object with those two keys. Each half goes through ConnectorInPartSpec's own implicit JSON
 * converters, which must be in scope for this to compile.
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

case class ConnectorAndInPartSpec(

    first: ConnectorInPartSpec, 

    second: ConnectorInPartSpec
) extends Jsonable {
  /**
   * The cast holds because jsonWrites builds its result with Json.obj.
   */
  def toJson = Json.toJson(this).asInstanceOf[JsObject]
  /**
   * A null half prints as first=null or second=null instead of failing.
   */
  override def toString() = {
      "ConnectorAndInPartSpec(" +
  (if (first == null) "first=null" else "first="+first.toString) + "," +
  (if (second == null) "second=null" else "second="+second.toString) +
    ")"
  }
}
object ConnectorAndInPartSpec extends JsonReader[ConnectorAndInPartSpec] {
  implicit val jsonWrites = new Writes[ConnectorAndInPartSpec] {
    def writes(me: ConnectorAndInPartSpec) = Json.obj(
          "first" -> Json.toJson(me.first),
    "second" -> Json.toJson(me.second)
    )
  }

  def fromJson(json: JsObject): JsResult[ConnectorAndInPartSpec] = json.validate[ConnectorAndInPartSpec]

  /**
   * Both keys are required, unlike CaseSpec's defaulted list; if either half is missing or
   * malformed, the read fails and the errors from both halves are gathered into one JsError.
   */
  implicit val jsonReads: Reads[ConnectorAndInPartSpec] = (
          (JsPath \ "first").read[ConnectorInPartSpec] and
    (JsPath \ "second").read[ConnectorInPartSpec]
  )(ConnectorAndInPartSpec.apply _)

  

}
