/*
 * Describes a connector part by a type string and task list, writes them as a JSON object with
 * partType and taskList keys, and prints null fields by name.
 */
package com.quamevex.spec.data

import play.api.libs.json._

object ConnectorInPartSpecR {

  implicit val jsonWrites = new Writes[ConnectorInPartSpecR]{
    def writes(me: ConnectorInPartSpecR): JsObject = Json.obj(
      "partType" -> Json.toJson(me.partType),
      "taskList" -> Json.toJson(me.taskList)
    )
  }

}

/**
 * With taskList left out, toJson gives an empty array, e.g. {"partType":"x","taskList":[]}.
 */
case class ConnectorInPartSpecR(val partType: String, val taskList: List[String] = List()) {
  def toJson: JsObject = Json.toJson(this).asInstanceOf[JsObject]

  override def toString(): String =
    s"ConnectorInPartSpecR(${if (partType == null) "partType=null" else s"partType=${partType.toString}"},${if (taskList == null) "taskList=null" else s"taskList=${taskList.toString}"})"
}
