/*
 * Defines the event contract: each event serializes to JSON and a BSON document, resolves to an
 * event and supplies a StreamHandler, while EventContext bundles sequence number, time and
 * optional tagging.
 */
package com.veltetro.smile.stream

import com.veltetro.smile.{DocumentWriter, Jsonable, Message}
import com.veltetro.smile.primitive.DateTime
import org.bson.Document
import play.api.libs.json.{JsObject, Json}

trait Event extends Jsonable with Message with DocumentWriter {
  def resolve: Event
  def handler: StreamHandler

  // simple class name; objects drop the trailing '$'
  def etype: String = {
    val ret = this.getClass.getSimpleName
    if (ret.last == '$')
      ret.init
    else
      ret
  }

  def payloadData: Document = this.toDocument
}

case class EventContext(seqNo: Long, timestamp: DateTime, tagging: Option[Tagging])

case object PastEvent extends Event {
  override def resolve: Event = PastEvent
  override def toJson: JsObject = Json.obj()

  /**
   * Accepts any event and context, returning true without touching the controller.
   */
  override def handler: StreamHandler = new StreamHandler {
    override def handleGeneric(event: Event, context: EventContext, da: com.veltetro.smile.actor.SmileActorController): Boolean = true
  }

  override def toDocument: Document = new Document()
}
