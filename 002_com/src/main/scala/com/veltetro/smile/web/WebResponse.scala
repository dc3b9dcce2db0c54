/*
 * Defines the JSON wire form of the outcomes a web call can return: seven WebResponse cases, plus
 * the ClientException and ClientError items that two of those cases carry in lists. Each case
 * class serializes itself in toJson through the implicit Writes in its companion, and each
 * companion's fromJson validates a JsObject with that companion's own Reads. WebResponse's
 * companion writes any case by handing it to the matching companion Writes, so the output carries
 * no type tag. It reads by trying the case Reads in a fixed order and refuses shapes that more
 * than one case produces. fold lets callers handle every case with one function per case instead
 * of matching on the type.
 */
package com.veltetro.smile
package web

import com.veltetro.smile.{JsonReader, Jsonable}
import play.api.libs.json._
import play.api.libs.functional.syntax._

/**
 * A problem tied to one field. On reading, message may be absent or null; readNullable turns both
 * into None.
 */
case class ClientException(
        field: String,
        message: Option[String] = None
    ) extends Jsonable {

    /**
     * Json.toJson finds the implicit Writes in the companion. The cast to JsObject holds because
     * that Writes always builds a Json.obj.
     */
    def toJson: JsObject = Json.toJson(this).asInstanceOf[JsObject]
}

object ClientException extends JsonReader[ClientException] {
    
    def fromJson(json: JsObject): JsResult[ClientException] = json.validate[ClientException](jsonReads)

    implicit val jsonWrites = new Writes[ClientException] {
        override def writes(me: ClientException) = Json.obj(
            "field" -> Json.toJson(me.field),
            "message" -> Json.toJson(me.message)
        )
    }

    /**
     * The two paths are read separately and then passed to apply. A missing or non-string field
     * fails the whole read, but a missing message does not.
     */
    implicit val jsonReads: Reads[ClientException] = (
        ((JsPath ) \ "field").read[String] and
        ((JsPath ) \ "message").readNullable[String]
    )(ClientException.apply _)
}

case class ClientError(
    require: String, 
    message: String
) extends Jsonable {

    def toJson: JsObject = Json.toJson(this).asInstanceOf[JsObject]
}

object ClientError extends JsonReader[ClientError] {
    
    def fromJson(json: JsObject): JsResult[ClientError] = json.validate[ClientError](jsonReads)

    implicit val jsonWrites = new Writes[ClientError] {
        override def writes(me: ClientError) = Json.obj(
            "require" -> Json.toJson(me.require),
            "message" -> Json.toJson(me.message)
        )
    }
    
    /**
     * Unlike ClientException, both keys are required strings, so an item that lacks either one
     * fails the read.
     */
    implicit val jsonReads: Reads[ClientError] = (
        ((JsPath ) \ "require").read[String] and
        ((JsPath ) \ "message").read[String] 
    )(ClientError.apply _)
}

sealed trait WebResponse extends Jsonable {
    /**
     * Exactly one of the seven functions runs, chosen by the concrete case, so a caller must
     * supply a handler for every case. Because the trait is sealed, this match covers every
     * subtype in this file.
     */
    def fold[T](okOutputF: OkOutput => T, 
                unauthorizedF: Unauthorized => T,
                forbiddenF: Forbidden => T,
                clientExceptionsF: ClientExceptions => T,
                clientErrorsF: ClientErrors => T, 
                serverErrorF: ServerError => T,
                serverTimeoutF: ServerTimeout => T
          ): T = this match {
              case r: OkOutput => okOutputF(r)
              case r: Unauthorized => unauthorizedF(r)
              case r: Forbidden => forbiddenF(r)
              case r: ClientExceptions => clientExceptionsF(r)
              case r: ClientErrors => clientErrorsF(r)
              case r: ServerError => serverErrorF(r)
              case r: ServerTimeout => serverTimeoutF(r)
          }
}

object WebResponse extends JsonReader[WebResponse] {
    
    def fromJson(json: JsObject): JsResult[WebResponse] = json.validate[WebResponse](jsonReads)
    
    /**
     * Each case keeps its own untagged shape. Unauthorized, Forbidden and ServerError all write
     * {"reason": ...}, and ClientExceptions and ClientErrors both write {"list": [...]}.
     */
    implicit val jsonWrites: Writes[WebResponse] = new Writes[WebResponse] {
        override def writes(me: WebResponse) = me match {
            case m: OkOutput => OkOutput.jsonWrites.writes(m)
            case m: Unauthorized => Unauthorized.jsonWrites.writes(m)
            case m: Forbidden => Forbidden.jsonWrites.writes(m)
            case m: ClientExceptions => ClientExceptions.jsonWrites.writes(m)
            case m: ClientErrors => ClientErrors.jsonWrites.writes(m)
            case m: ServerError => ServerError.jsonWrites.writes(m)
            case m: ServerTimeout => ServerTimeout.jsonWrites.writes(m)
            case _ => sys.error("not a WebResponse")
        }
    }
    
    implicit val jsonReads: Reads[WebResponse] = new Reads[WebResponse] {
        // The shapes that several subtypes write ({"reason":..}, and {"list":[]}) are refused, not
        // guessed; every other shape is read by the one subtype that accepts it.
        override def reads(json: JsValue): JsResult[WebResponse] =
            // Any object with a reason key is refused, whatever other keys it has. A list is
            // refused only when it is exactly empty: {"list":[]} fits both list cases, while
            // {"list":[{"field":"age"}]} goes on to the reads below.
            if ((json \ "reason").isDefined || (json \ "list").toOption.contains(JsArray()))
                JsError("error.webresponse.untagged")
            else
                (OkOutput.jsonReads.reads(json): JsResult[WebResponse]) orElse
                ClientExceptions.jsonReads.reads(json) orElse
                // Reached for lists whose items lack a field string. For example,
                // {"list":[{"require":"x","message":"y"}]} fails ClientExceptions and succeeds
                // here.
                ClientErrors.jsonReads.reads(json) orElse
                // When every read fails, the error returned is this last one, so {} reports the
                // missing msec path.
                ServerTimeout.jsonReads.reads(json)
    }
}

case class OkOutput(
    jsonResult: String
) extends WebResponse {

    def toJson: JsObject = Json.toJson(this).asInstanceOf[JsObject]
}

object OkOutput extends JsonReader[OkOutput] {
    
    def fromJson(json: JsObject): JsResult[OkOutput] = json.validate[OkOutput](jsonReads)

    implicit val jsonWrites = new Writes[OkOutput] {
        override def writes(me: OkOutput) = Json.obj(
            "jsonResult" -> Json.toJson(me.jsonResult)
        )
    }
    
    /**
     * jsonResult is carried as a JSON string, so a result document travels as escaped text rather
     * than as a nested object.
     */
    implicit val jsonReads: Reads[OkOutput] = (
        ((JsPath ) \ "jsonResult").read[String] map OkOutput.apply _
    )
}

case class Unauthorized(
    reason: String
) extends WebResponse {
    def toJson: JsObject = Json.toJson(this).asInstanceOf[JsObject]
}
object Unauthorized extends JsonReader[Unauthorized] {
    
    def fromJson(json: JsObject): JsResult[Unauthorized] = json.validate[Unauthorized](jsonReads)

    implicit val jsonWrites = new Writes[Unauthorized] {
        override def writes(me: Unauthorized) = Json.obj(
            "reason" -> Json.toJson(me.reason)
        )
    }
    
    /**
     * The Reads of Unauthorized, Forbidden and ServerError each accept any object with a string
     * reason. Only the matching companion's fromJson yields these cases, because
     * WebResponse.jsonReads refuses that shape.
     */
    implicit val jsonReads: Reads[Unauthorized] = (
        ((JsPath ) \ "reason").read[String] map Unauthorized.apply _
    )
}

case class Forbidden(
    reason: String
) extends WebResponse {
    def toJson: JsObject = Json.toJson(this).asInstanceOf[JsObject]
}

object Forbidden extends JsonReader[Forbidden] {
    
    def fromJson(json: JsObject): JsResult[Forbidden] = json.validate[Forbidden](jsonReads)

    implicit val jsonWrites = new Writes[Forbidden] {
        override def writes(me: Forbidden) = Json.obj(
            "reason" -> Json.toJson(me.reason)
        )
    }
    
    implicit val jsonReads: Reads[Forbidden] = (
        ((JsPath ) \ "reason").read[String] map Forbidden.apply _
    )
}

case class ClientExceptions(
    list: List[ClientException]
) extends WebResponse {
    def toJson: JsObject = Json.toJson(this).asInstanceOf[JsObject]
}

object ClientExceptions extends JsonReader[ClientExceptions] {
    
    def fromJson(json: JsObject): JsResult[ClientExceptions] = json.validate[ClientExceptions](jsonReads)

    implicit val jsonWrites = new Writes[ClientExceptions] {
        override def writes(me: ClientExceptions) = Json.obj(
            "list" -> Json.toJson(me.list)
        )
    }
    
    /**
     * Each item is read with ClientException.jsonReads, found implicitly through that companion,
     * and one bad item fails the whole list. An empty array yields an empty list here, though
     * WebResponse.jsonReads refuses it.
     */
    implicit val jsonReads: Reads[ClientExceptions] = (
        ((JsPath ) \ "list").read[List[ClientException]] map ClientExceptions.apply _
    )
}

case class ClientErrors(
    list: List[ClientError]
) extends WebResponse {
    def toJson: JsObject = Json.toJson(this).asInstanceOf[JsObject]
}

object ClientErrors extends JsonReader[ClientErrors] {
    
    def fromJson(json: JsObject): JsResult[ClientErrors] = json.validate[ClientErrors](jsonReads)
    
    implicit val jsonWrites = new Writes[ClientErrors] {
        override def writes(me: ClientErrors) = Json.obj(
            "list" -> Json.toJson(me.list)
        )
    }
    
    /**
     * Each item needs both require and message. The list Writes and Reads find ClientError's
     * implicits through its companion.
     */
    implicit val jsonReads: Reads[ClientErrors] = (
        ((JsPath ) \ "list").read[List[ClientError]] map ClientErrors.apply _
    )
}

case class ServerError(
    reason: String
) extends WebResponse {
    def toJson: JsObject = Json.toJson(this).asInstanceOf[JsObject]
}

object ServerError extends JsonReader[ServerError] {
    
    def fromJson(json: JsObject): JsResult[ServerError] = json.validate[ServerError](jsonReads)

    implicit val jsonWrites = new Writes[ServerError] {
        override def writes(me: ServerError) = Json.obj(
            "reason" -> Json.toJson(me.reason)
        )
    }
    
    implicit val jsonReads: Reads[ServerError] = (
        ((JsPath ) \ "reason").read[String] map ServerError.apply _
    )
}

case class ServerTimeout(
    msec: Long
) extends WebResponse {
    def toJson: JsObject = Json.toJson(this).asInstanceOf[JsObject]
}

object ServerTimeout extends JsonReader[ServerTimeout] {
    
    def fromJson(json: JsObject): JsResult[ServerTimeout] = json.validate[ServerTimeout](jsonReads)

    implicit val jsonWrites = new Writes[ServerTimeout] {
        // msec is written as a JSON number, and ServerTimeout is the last case
        // WebResponse.jsonReads tries.
        override def writes(me: ServerTimeout) = Json.obj(
            "msec" -> Json.toJson(me.msec)
        )
    }
    
    // the Reads[Long] comes from the smile package object
    implicit val jsonReads: Reads[ServerTimeout] = (
        ((JsPath ) \ "msec").read[Long] map ServerTimeout.apply _
    )
}
