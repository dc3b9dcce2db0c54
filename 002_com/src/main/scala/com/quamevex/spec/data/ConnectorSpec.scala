/*
 * Defines a named connector spec with three optional input parts and a required target part, and
 * converts it to and from JSON objects. toJson and toString build output from the fields, while
 * the companion's fromJson validates input through jsonReads.
 */
package com.quamevex.spec.data

import com.veltetro.smile.{Jsonable, JsonReader}
import com.quamevex.spec.ext.ConnectorSpecExt
import play.api.libs.functional.syntax.toFunctionalBuilderOps
import play.api.libs.json.{JsObject, Reads, Writes}
import play.api.libs.json.JsPath
import play.api.libs.json.Json

/**
  * Connector specification.
  *
  * @param name   Name of this.
  * @param in     "in" part entity.
  * @param andIn  "andIn" part entity.
  * @param orIn   "orIn" part entity.
  * @param to     "to" part entity.
  */
case class ConnectorSpec(
  val name: String,
  val in: Option[ConnectorInPartSpec] = None,
  val andIn: Option[ConnectorAndInPartSpec] = None,
  val orIn: Option[ConnectorOrInPartSpec] = None,
  val to: ConnectorToPartSpec,
) 
extends ConnectorSpecExt
with Jsonable {
  /**
   * Passes jsonWrites explicitly; its writes builds the value with Json.obj, so the cast to
   * JsObject cannot fail.
   */
  def toJson: JsObject = Json.toJson(this)(ConnectorSpec.jsonWrites).asInstanceOf[JsObject]

  /**
   * Checks each field for null before printing it, so a value built with null arguments still
   * prints; the optional parts show as Some(...) or None.
   */
  override def toString(): String =
    "ConnectorSpec(" +
      (if (name == null) "name=null" else "name=" + name.toString) + "," +
      (if (in == null) "in=null" else "in=" + in.toString) + "," +
      (if (andIn == null) "andIn=null" else "andIn=" + andIn.toString) + "," +
      (if (orIn == null) "orIn=null" else "orIn=" + orIn.toString) + "," +
      (if (to == null) "to=null" else "to=" + to.toString) + ")"
}

/**
  * Json converter object.
  */
object ConnectorSpec extends JsonReader[ConnectorSpec] {

  implicit val jsonWrites = new Writes[ConnectorSpec] {
    // Writes all five keys under the same names that jsonReads looks up.
    def writes(me: ConnectorSpec): JsObject = Json.obj(
      "name" -> Json.toJson(me.name),
      "in" -> Json.toJson(me.in),
      "andIn" -> Json.toJson(me.andIn),
      "orIn" -> Json.toJson(me.orIn),
      "to" -> Json.toJson(me.to)
    )
  }

  /**
   * Returns a JsResult, either JsSuccess with the spec or JsError listing the paths that failed,
   * resolved through the implicit jsonReads.
   */
  def fromJson(json: JsObject) = json.validate[ConnectorSpec]

  /**
   * The name and to keys are required. For the three optional parts, readNullable gives None when
   * the key is missing or null, so {"name":"c","to":...} yields in = None.
   */
  implicit val jsonReads: Reads[ConnectorSpec] = (
    (JsPath \ "name").read[String] and
    (JsPath \ "in").readNullable[ConnectorInPartSpec] and
    (JsPath \ "andIn").readNullable[ConnectorAndInPartSpec] and
    (JsPath \ "orIn").readNullable[ConnectorOrInPartSpec] and
    (JsPath \ "to").read[ConnectorToPartSpec]
  )((name, in, andIn, orIn, to) => ConnectorSpec(name, in, andIn, orIn, to))
}
