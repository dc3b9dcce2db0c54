/*
 * Holds a net's run-time description: names, archive flag, label, connectors and a schema
 * decorator string. toJson serializes it through the companion's implicit Writes, which maps each
 * field to a JSON key of the same name.
 */
package com.quamevex.spec.data

import play.api.libs.json.Json
import play.api.libs.json.JsObject
import play.api.libs.json.Writes

/**
 * NetSpecR is the run-time representation of a Net.
 */

case class NetSpecR(
  name:                       String,
  fqFlowName:                 String,
  isArchived:                 Boolean,
  netLabel:                   String,
  connectorList:              List[ConnectorSpecR] = Nil,
  initDocumentSchemaDecorator:     String) {

  override def toString(): String =
    // Each String or List field prints as "field=null" when null rather than having toString
    // called on it, so printing a partly built instance doesn't throw; for example, a null name
    // gives "NetSpecR(name=null,...".
    s"NetSpecR(${if (name == null) "name=null" else s"name=${name.toString}"}," +
      s"${if (fqFlowName == null) "fqFlowName=null" else s"fqFlowName=${fqFlowName.toString}"}," +
      s"${s"isArchived=${isArchived.toString}"}," +
      s"${if (netLabel == null) "netLabel=null" else s"netLabel=${netLabel.toString}"}," +
      s"${if (connectorList == null) "connectorList=null" else s"connectorList=${connectorList.toString}"}," +
      s"${if (initDocumentSchemaDecorator == null) "initDocumentSchemaDecorator=null" else s"initDocumentSchemaDecorator=${initDocumentSchemaDecorator.toString}"})"

  /**
   * Json.toJson picks up jsonWrites from the companion; the cast holds because writes always
   * builds a Json.obj.
   */
  def toJson: JsObject = Json.toJson(this).asInstanceOf[JsObject]

}

object NetSpecR {
  implicit val jsonWrites = new Writes[NetSpecR] {
    // Writing connectorList needs an implicit Writes for ConnectorSpecR to be in scope here.
    def writes(me: NetSpecR) = Json.obj(
      "name" -> me.name,
      "fqFlowName" -> me.fqFlowName,
      "isArchived" -> me.isArchived,
      "netLabel" -> me.netLabel,
      "connectorList" -> me.connectorList,
      "initDocumentSchemaDecorator" -> me.initDocumentSchemaDecorator)
  }
}
