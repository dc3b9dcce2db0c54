/*
 * Drives test events one by one through their resolved handlers with a running index and the
 * current time, then an optional callback; fireEvents returns the last index so a later call can
 * continue the numbering.
 */
package com.veltetro.smile.test

import com.veltetro.smile.actor.SmileActorController
import com.veltetro.smile.primitive.DateTime
import com.veltetro.smile.stream.Event
import com.veltetro.smile.stream.EventContext

object FixtureHelper {

  def fireEvents(events: List[Event],
                 startingIndex: Int = 0,
                 postFunction: Option[Event => Unit] = None): Int = {
    var myIndex = startingIndex

    events.foreach { event =>
      // The index is raised before firing: startingIndex 0 with three events gives indexes 1, 2, 3
      // and returns 3.
      myIndex += 1
      val timestamp = DateTime.now
      fireAnEvent(event, myIndex, timestamp, postFunction)
    }
    myIndex
  }

  def fireAnEvent(event: Event,
                  index: Int,
                  timestamp: DateTime,
                  postFunction: Option[Event => Unit]): Unit = {
    val resolvedEvent = event.resolve
    val success = resolvedEvent.handler.handleGeneric(
      resolvedEvent,
      EventContext(index, timestamp, None), SmileActorController.NoController)
    // A false result stops the run with an exception; later events and the callback are skipped.
    if (!success) {
      throw new Exception("exceptionHandler For " + resolvedEvent + " returns null");
    }
    postFunction.foreach {
      f => f(resolvedEvent)
    }
  }

}
