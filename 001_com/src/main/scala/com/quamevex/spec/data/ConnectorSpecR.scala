package com.quamevex.spec.data

import play.api.libs.json._

/**
 * The required `to` follows the defaulted Options, so callers relying on those defaults must pass
 * `to` by name.
 */
case class ConnectorSpecR(
	 val name : String, 
	 val in : Option[ConnectorInPartSpecR] = None,
	 val andIn : Option[ConnectorAndInPartSpecR] = None,
	 val orIn : Option[ConnectorOrInPartSpecR] = None,
	 val to : ConnectorToPartSpecR
) {

/**
  * Get a representation of this case class as a JsObject
  *
  * @return A JsObject representation of this object.
  */
  def toJson : JsObject = {
    return Json.toJson(this)(ConnectorSpecR.jsonWrites).asInstanceOf[JsObject]
  }
}

object ConnectorSpecR extends scala.Serializable {
  /**
    * Convert from the ConnectorSpecR object to JSON
    */
  implicit val jsonWrites = new Writes[ConnectorSpecR] {
    def writes(me: ConnectorSpecR): JsObject = {
      // Every key is always written; Play's Option writer turns None into JSON null, not a missing
      // key.
      return Json.obj(
        "name" -> Json.toJson(me.name),
        "in" -> Json.toJson(me.in),
        "andIn" -> Json.toJson(me.andIn),
        "orIn" -> Json.toJson(me.orIn),
        "to" -> Json.toJson(me.to)
      )
    }
  }
}
