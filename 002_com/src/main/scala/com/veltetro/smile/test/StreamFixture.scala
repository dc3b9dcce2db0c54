/*
 * Contract that maps a sequence of events to a StreamGiven whose state can be read.
 */
package com.veltetro.smile.test

import com.veltetro.smile.stream.Event

trait StreamFixture {
  def given(events: Seq[Event]): StreamGiven
}
