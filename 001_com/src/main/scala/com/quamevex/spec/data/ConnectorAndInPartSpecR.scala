/*
 * Pairs two connector in-part specs as first and second, writes each one through
 * ConnectorInPartSpecR's writer into a two-key JSON object, and prints them by name.
 */
package com.quamevex.spec.data

import play.api.libs.json._

object ConnectorAndInPartSpecR {

  implicit val jsonWrites = new Writes[ConnectorAndInPartSpecR]{
    def writes(me: ConnectorAndInPartSpecR): JsObject = Json.obj(
      "first" -> Json.toJson(me.first),
      "second" -> Json.toJson(me.second)
    )
  }

}

case class ConnectorAndInPartSpecR(val first: ConnectorInPartSpecR, val second: ConnectorInPartSpecR) {
  def toJson: JsObject = Json.toJson(this).asInstanceOf[JsObject]

  override def toString(): String =
    // A null member prints as first=null or second=null instead of calling its toString.
    s"ConnectorAndInPartSpecR(${if (first == null) "first=null" else s"first=${first.toString}"},${if (second == null) "second=null" else s"second=${second.toString}"})"
}
