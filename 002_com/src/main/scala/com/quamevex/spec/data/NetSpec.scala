/*
 * Describes a net as an immutable record and converts it to and from Play JSON objects. toJson
 * serializes through jsonWrites, and fromJson validates input against jsonReads. A missing
 * connectorList becomes an empty list.
 */
package com.quamevex.spec.data

import com.veltetro.smile.{BooleanReads, Jsonable, JsonReader}
import com.quamevex.spec.ext.NetSpecExt
import play.api.libs.json.{JsObject, JsPath, JsResult, Json, Reads, Writes}
import play.api.libs.functional.syntax._

case class NetSpec(
  val name: String,
  val fqFlowName: String,
  val isArchived: Boolean,
  val netLabel: String,
  val connectorList: List[ConnectorSpec] = List(),
  val initDocumentSchemaDecorator: String
) extends NetSpecExt with Jsonable {

  /**
   * A null reference field prints as "field=null". initDocumentSchemaDecorator is left out of this
   * text.
   */
  override def toString(): String = "NetSpec(" + (if (name == null) "name=null" else ("name=" + name.toString())) + "," + (if (fqFlowName == null) "fqFlowName=null" else ("fqFlowName=" + fqFlowName.toString())) + "," + "isArchived=" + (isArchived.toString()) + "," + (if (netLabel == null) "netLabel=null" else ("netLabel=" + netLabel.toString())) + "," + (if (connectorList == null) "connectorList=null" else ("connectorList=" + connectorList.toString())) + ")"

  /**
   * The cast holds because jsonWrites builds its result with Json.obj.
   */
  def toJson: JsObject = Json.toJson(this)(NetSpec.jsonWrites).asInstanceOf[JsObject]

}

object NetSpec extends JsonReader[NetSpec] {    

  implicit val jsonWrites = new Writes[NetSpec] {
    override def writes(me: NetSpec): JsObject = {
      Json.obj(
        "name" -> me.name,
        "fqFlowName" -> me.fqFlowName,
        "isArchived" -> me.isArchived,
        "netLabel" -> me.netLabel,
        "connectorList" -> me.connectorList,
        "initDocumentSchemaDecorator" -> me.initDocumentSchemaDecorator
      )
    }
  }

  override def fromJson(json: JsObject): JsResult[NetSpec] = {
    json.validate(jsonReads)
  }

  /**
   * The read order must match the constructor parameter order, because apply receives the values
   * by position. Any other missing field, or a wrong type, makes validation return a JsError.
   */
  implicit val jsonReads : Reads[NetSpec]= (
    (JsPath \ "name").read[String] and
    (JsPath \ "fqFlowName").read[String] and
    (JsPath \ "isArchived").read[Boolean] and 
    (JsPath \ "netLabel").read[String] and 
    (JsPath \ "connectorList").readWithDefault[List[ConnectorSpec]](List()) and
    (JsPath \ "initDocumentSchemaDecorator").read[String]
  )(NetSpec.apply _)

}
