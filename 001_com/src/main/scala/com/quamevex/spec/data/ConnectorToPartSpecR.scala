/*
 * Holds a part type with lists of output task names and cases, defaulting both lists to empty, and
 * turns it into a Play JSON object.
 */
package com.quamevex.spec.data

import play.api.libs.json.{ JsObject, Json, Writes }

object ConnectorToPartSpecR {

  implicit val jsonWrites = new Writes[ConnectorToPartSpecR] {
    def writes(me: ConnectorToPartSpecR) = Json.obj(
      "partType" -> me.partType,
      "outTaskList" -> me.outTaskList,
      "caseList" -> me.caseList)
  }

}

case class ConnectorToPartSpecR(
  partType: String,
  outTaskList: List[String] = Nil,
  caseList: List[CaseSpecR] = Nil) {

  /**
   * The cast holds because the companion's implicit writer always builds the value with Json.obj.
   */
  def toJson: JsObject = Json.toJson(this).asInstanceOf[JsObject]

}
