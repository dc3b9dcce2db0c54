/*
 * Defines a rule checked after each replayed event. check returns false only when shouldItRun and
 * when both hold and what fails, and otherwise returns true.
 */
package com.veltetro.smile.query

import com.veltetro.smile.stream.{Event, EventContext}

trait ProjectorInvariant {
  protected def shouldItRun: Boolean
  protected def when(event: Event, context: EventContext): Boolean
  protected def what(event: Event, context: EventContext): Boolean
  final def check(event: Event, context: EventContext): Boolean = shouldItRun match {
    case true => when(event, context) match {
      case true => val success = what(event, context)
        success
      case _ => true
    }
    case _ => true
  }
}
