package com.veltetro.smile.flow

import com.veltetro.smile.Jsonable
import play.api.libs.json._

object FlowData {
	implicit val jsonWrites = new Writes[FlowData] {
		def writes(me: FlowData) = Json.obj(
			"fqName" -> me.fqName,
			"moduleName" -> me.moduleName,
			"flowName" -> me.flowName,
			"description" -> me.description
		)
	}
}

/**
 * Flow meta data
 * This is what we use to support flow engine
 * This is NOT what defines a flow
 */
case class FlowData(
	fqName: String,
	moduleName: String,
	flowName: String,
	description: Option[String] = None
) extends Jsonable {
	/**
	 * The cast holds only because jsonWrites always builds a Json.obj; any other JsValue would
	 * fail here.
	 */
	def toJson = Json.toJson(this).asInstanceOf[JsObject]
}
