/*
 * Converts a link record, two endpoint strings and an optional condition, to and from Play JSON
 * objects through the companion's implicit Writes and Reads.
 */
package com.quamevex.spec.data

import play.api.libs.json._
import play.api.libs.functional.syntax._
import com.veltetro.smile._

case class MermaidLink(from: String,
                   to: String,
                   condition: Option[String] = None) extends Jsonable {
    def toJson: JsObject = {
        // The cast holds because the implicit jsonWrites builds every value with Json.obj.
        Json.toJson(this).asInstanceOf[JsObject]
    }

    override def toString(): String = s"MermaidLink(from=$from,to=$to,condition=$condition)"
}

object MermaidLink extends JsonReader[MermaidLink] {
    implicit val jsonWrites = new Writes[MermaidLink] {
        def writes(me: MermaidLink): JsObject = Json.obj(
            "from" -> Json.toJson(me.from),
            "to" -> Json.toJson(me.to),
            "condition" -> Json.toJson(me.condition)
        )
    }

    def fromJson(json: JsObject): JsResult[MermaidLink] = {
        json.validate[MermaidLink]
    }

    /**
     * readNullable yields None when "condition" is absent or null, so links without a condition
     * still parse.
     */
    implicit val jsonReads: Reads[MermaidLink] = (
        (JsPath \ "from").read[String] and
        (JsPath \ "to").read[String] and
        (JsPath \ "condition").readNullable[String]
    )(MermaidLink.apply _)
}
