/*
 * Defines the JSON contracts used across the program: Jsonable types write themselves as a
 * JsObject, and JsonReader implementations turn a JsObject back into a value. It also declares the
 * log Message hierarchy, whose case classes record web requests and command outcomes, and the
 * DocumentWriter/DocumentReader pair for database documents.
 */
package com.veltetro.smile

import play.api.libs.json.{JsObject, Json, JsResult}
import com.veltetro.smile.domain.command._
import com.veltetro.smile.stream.Event

/**
 * Extending Any lets value classes implement this; toJsonString is built from toJson, so
 * implementers only supply toJson.
 */
trait Jsonable extends Any with Serializable {
	def toJson: JsObject

	def toJsonString: String = toJson.toString()
}

object Jsonable extends Serializable {
	/**
	 * Serializes to the empty object {}.
	 */
	val Empty = new Jsonable {
		def toJson = Json.obj()
	}
}

trait JsonReader[T] {
	def fromJson(json: JsObject): JsResult[T]

	/**
	 * JsResult.get throws when fromJson yields a JsError.
	 */
	def fromJsonUnsafe(json: JsObject): T = fromJson(json).get

	/**
	 * Json.parse throws on malformed text, and the cast throws ClassCastException for valid JSON
	 * that isn't an object, e.g. "[1]"; neither case produces a JsError.
	 */
	def fromJson(jsonString: String): JsResult[T] = fromJson(Json.parse(jsonString).asInstanceOf[JsObject])

	def fromJsonUnsafe(jsonString: String): T = fromJsonUnsafe(Json.parse(jsonString).asInstanceOf[JsObject])
}

/*
Log messages
 */

trait Message

case class CustomMessage(message: Any) extends Message

trait PrivateMessage extends Message

case class WebRequestMessage(id: Long,
							 method: String,
							 path: String,
							 className: String,
							 methodName: String,
							 inputString: String,
							 receivedAt: DateTime,
							 processingTime: Long,
							 responseStatus: Int,
							 contextString: Option[String] = None) extends Message

case class WebRequestException(id: Long,
							   method: String,
							   path: String,
							   className: String,
							   methodName: String,
							   queryString: Map[String, String],
							   bodyAsString: String,
							   header: Map[String, String],
							   receivedAt: DateTime,
							   throwable: Throwable) extends Message

case class CommandRequireFailed(fqCommandName: String,
								input: CommandInput,
								receivedAt: DateTime,
								reqNameSet: Set[String]) extends Message

/**
 * Has the same fields as CommandRequireFailed, so only the type tells the two apart.
 */
case class CommandRequireFailedExpected(fqCommandName: String,
										input: CommandInput,
										receivedAt: DateTime,
										reqNameSet: Set[String]) extends Message

case class CommandPassed(fqCommandName: String,
						 input: CommandInput,
						 receivedAt: DateTime,
						 output: CommandOutput,
						 eventList: List[Event],
						 processingTime: Long) extends Message

case class CommandFailed(fqCommandName: String,
						 input: CommandInput,
						 receivedAt: DateTime,
						 throwable: Throwable) extends Message

trait Alarm extends Message

/*
Database Reader/Writer
 */

trait DocumentWriter {
	def toDocument: Document
}

trait DocumentReader[T] {
	def fromDocument(document: Document): T
}
