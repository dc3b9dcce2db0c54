/*
 * Converts sub-flow specs between play-json objects and this case class: the companion's Reads
 * builds an instance from a JsObject, and toJson on an instance goes through the companion's
 * Writes to turn it back. On input "netList" may be absent, while both other keys are required.
 */
package com.quamevex.spec.data

import play.api.libs.json._
import play.api.libs.json.Reads._
import play.api.libs.functional.syntax._

import com.veltetro.smile.{Jsonable, JsonReader}

object SubFlowSpec extends JsonReader[SubFlowSpec] {
	implicit val jsonWrites = new Writes[SubFlowSpec] {
		def writes(me: SubFlowSpec): JsObject = Json.obj(
			"fqflowName" -> me.fqflowName,
			"netList" -> me.netList,
			"defaultNet" -> me.defaultNet
		)
	}

	def fromJson(json: JsObject): JsResult[SubFlowSpec] = {
		json.validate[SubFlowSpec](jsonReads)
	}

	/**
	 * A missing "netList" reads as Nil, but a missing or non-string "fqflowName" or "defaultNet"
	 * gives a JsError for that path.
	 */
	implicit val jsonReads : Reads[SubFlowSpec] = (
			(JsPath \ "fqflowName").read[String]  and
			(JsPath \ "netList").readWithDefault[List[String]](Nil) and
			(JsPath \ "defaultNet").read[String]
		)((fqflowName, netList, defaultNet) => SubFlowSpec(
			fqflowName, netList, defaultNet
		))

}

case class SubFlowSpec(
	fqflowName: String,
	netList: List[String] = Nil,
	defaultNet: String
) extends Jsonable {
	/**
	 * The cast holds because jsonWrites always builds a JsObject.
	 */
	def toJson = Json.toJson(this).asInstanceOf[JsObject]

	// String
	override def toString(): String = {
		(
			"SubFlowSpec(" +
			(if (fqflowName == null) "fqflowName=null" else "fqflowName=" + fqflowName.toString) + "," +
			(if (netList == null) "netList=null" else "netList=" + netList.toString) + "," +
			(if (defaultNet == null) "defaultNet=null" else "defaultNet=" + defaultNet.toString) +
			")"
		)
	}

}
