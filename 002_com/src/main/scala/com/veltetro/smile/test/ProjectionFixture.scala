/*
 * Contract for a fixture that fires a sequence of events and returns nothing.
 */
package com.veltetro.smile.test

import com.veltetro.smile.stream.Event

trait ProjectionFixture {
  def fire(events: Seq[Event]): Unit
}
