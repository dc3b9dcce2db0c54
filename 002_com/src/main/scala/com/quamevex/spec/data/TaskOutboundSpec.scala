/*
 * Reads and writes outbound task specs, each a net name paired with a connector name, as play-json
 * objects keyed "netName" and "connectorName". fromJson and the implicit Reads require both keys,
 * and toJson emits both through the companion's Writes.
 */
package com.quamevex.spec.data

import play.api.libs.json._
import play.api.libs.json.Reads._
import play.api.libs.functional.syntax._

import com.veltetro.smile.{Jsonable, JsonReader}

object TaskOutboundSpec extends JsonReader[TaskOutboundSpec] {
	implicit val jsonWrites = new Writes[TaskOutboundSpec] {
		def writes(me: TaskOutboundSpec): JsObject = Json.obj(
			"netName" -> me.netName,
			"connectorName" -> me.connectorName
		)
	}

	def fromJson(json: JsObject): JsResult[TaskOutboundSpec] = {
		json.validate[TaskOutboundSpec](jsonReads)
	}

	/**
	 * A missing or non-string key fails validation with a JsError, so reads never produce a null
	 * field.
	 */
	implicit val jsonReads : Reads[TaskOutboundSpec] = (
			(JsPath \ "netName").read[String]  and
			(JsPath \ "connectorName").read[String]
		)(TaskOutboundSpec.apply _)
}

case class TaskOutboundSpec(
	val netName: String,
	val connectorName: String
) extends Jsonable {
	def toJson = Json.toJson(this).asInstanceOf[JsObject]

	// String
	override def toString(): String = {
		(
			"TaskOutboundSpec(" +
			(if (netName == null) "netName=null" else "netName=" + netName.toString) + "," +
			(if (connectorName == null) "connectorName=null" else "connectorName=" + connectorName.toString) +
			")"
		)
	}

}
