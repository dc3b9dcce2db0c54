package com.quamevex.spec.data

import play.api.libs.json._

case class ConnectorOrInPartSpecR(
val first : ConnectorInPartSpecR, 
val second : ConnectorInPartSpecR
) {

/**
  * Get a representation of this case class as a JsObject
  *
  * @return A JsObject representation of this object.
  */
  def toJson : JsObject = {
    // The cast cannot fail, since jsonWrites always builds a JsObject; passing it explicitly fixes
    // which Writes is used.
    return Json.toJson(this)(ConnectorOrInPartSpecR.jsonWrites).asInstanceOf[JsObject]
  }

  /**
   * Labels each field by name; the null checks stop a null field from throwing here.
   */
  override def toString() : String = {
    return "ConnectorOrInPartSpecR(" +
      (if (first == null) "first=null" else "first=" + first.toString) + "," +
      (if (second == null) "second=null" else "second=" + second.toString) + ")"
  }
}

object ConnectorOrInPartSpecR extends scala.Serializable {
  /**
    * Convert from the ConnectorOrInPartSpecR object to JSON
    */
  implicit val jsonWrites = new Writes[ConnectorOrInPartSpecR] {
    def writes(me: ConnectorOrInPartSpecR): JsObject = {
      return Json.obj(
        "first" -> Json.toJson(me.first),
        "second" -> Json.toJson(me.second)
      )
    }
  }
}
