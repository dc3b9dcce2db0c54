/*
 * Holds a named flow net as lists of nodes and links, and converts it to and from Play JSON
 * objects. Serialization goes through the companion's implicit Writes, and parsing goes through
 * fromJson and its Reads, which use the same four keys.
 */
package com.quamevex.spec.data

import com.veltetro.smile.{Jsonable, JsonReader}
import play.api.libs.json._
import play.api.libs.functional.syntax._

case class Mermaid (
  fqFlowName: String,
  netName: String,

  nodes: List[MermaidNode] = Nil,
  links: List[MermaidLink] = Nil

) extends Jsonable {

  /**
   * Json.toJson finds the companion's implicit jsonWrites, whose Json.obj result makes the
   * JsObject cast hold.
   */
  def toJson = Json.toJson(this).asInstanceOf[JsObject]

  // Named fields, with null-safe rendering of each one
  override def toString(): String =
    "Mermaid(" +
      (if (fqFlowName == null) "fqFlowName=null" else "fqFlowName=" + fqFlowName.toString) + "," +
      (if (netName == null) "netName=null" else "netName=" + netName.toString) + "," +
      (if (nodes == null) "nodes=null" else "nodes=" + nodes.toString) + "," +
      (if (links == null) "links=null" else "links=" + links.toString) + ")"

}

object Mermaid extends JsonReader[Mermaid] {

  def fromJson(json: JsObject): JsResult[Mermaid] = json.validate(jsonReads)

  implicit val jsonReads: Reads[Mermaid] = (
    (JsPath \ "fqFlowName").read[String] and
    (JsPath \ "netName").read[String] and
    (JsPath \ "nodes").readWithDefault[List[MermaidNode]](List[MermaidNode]()) and
    (JsPath \ "links").readWithDefault[List[MermaidLink]](List[MermaidLink]())
  )(Mermaid.apply _)

  implicit val jsonWrites = new Writes[Mermaid] {
    def writes(me: Mermaid): JsObject = Json.obj(
      "fqFlowName" -> me.fqFlowName,
      "netName" -> me.netName,
      "nodes" -> me.nodes,
      "links" -> me.links
    )
  }

}
