/*
 * Describes a sub-flow by flow name, net names and default net, serializable to JSON.
 */
package com.quamevex.spec.data

import play.api.libs.json.JsObject
import play.api.libs.json.Json
import play.api.libs.json.Writes

case class SubFlowSpecR(
  fqflowName: String,
  netList:    List[String] = Nil,
  defaultNet: String) {
  /**
   * The cast holds because jsonWrites always returns a Json.obj.
   */
  def toJson: JsObject = Json.toJson(this).asInstanceOf[JsObject]
}

object SubFlowSpecR {
  implicit val jsonWrites: Writes[SubFlowSpecR] = new Writes[SubFlowSpecR] {
    def writes(me: SubFlowSpecR) = Json.obj(
      "fqflowName" -> me.fqflowName,
      "netList" -> me.netList,
      "defaultNet" -> me.defaultNet)
  }
}
