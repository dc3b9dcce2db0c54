package com.veltetro.smile.test

import com.veltetro.smile.stream.Event
import com.veltetro.smile.actor.SmileActorController
import com.veltetro.smile.stream.EventContext
import com.veltetro.smile.primitive.DateTime

/**
 *  As stateless stream is directly from event to event handler
 *  the fixture is just to fire event
 */
trait StatelessStreamFixture {
  protected def fire(events: Seq[Event]): Unit = {

    // every event firing (as a whole entity ) shares the same timestamp
    val timestamp = DateTime.now
    // Indices start at 0 here, and every event shares the one timestamp above.
    events.zipWithIndex.foreach {
      case (event, index) =>
        val resolvedEvent = event.resolve
        val success = resolvedEvent.handler.handleGeneric(
          resolvedEvent,
          EventContext(index, timestamp, None), SmileActorController.NoController)
        // The first failing event stops the loop, so later events are never fired.
        if (!success) {
          throw new Exception("exceptionHandler For " + resolvedEvent + " returns null");
        }
    }
  }
}
