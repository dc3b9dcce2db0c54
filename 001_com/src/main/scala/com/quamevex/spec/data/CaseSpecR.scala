/*
 * Holds a case name and its task strings, written by jsonWrites as a JSON object with name and
 * taskList keys.
 */
package com.quamevex.spec.data

import play.api.libs.json._

object CaseSpecR {

  implicit val jsonWrites = new Writes[CaseSpecR]{
    def writes(me: CaseSpecR): JsObject = Json.obj(
      "name" -> Json.toJson(me.name),
      "taskList" -> Json.toJson(me.taskList)
    )
  }

}

case class CaseSpecR(val name: String, val taskList: List[String] = List()) {
  /**
   * The cast holds because jsonWrites always builds a JsObject.
   */
  def toJson: JsObject = Json.toJson(this).asInstanceOf[JsObject]
}
