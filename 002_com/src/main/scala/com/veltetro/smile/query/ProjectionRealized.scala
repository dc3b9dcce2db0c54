/*
 * Message pairing a projection name with an event and its event context.
 */
package com.veltetro.smile.query

import com.veltetro.smile._
import com.veltetro.smile.stream.{Event, EventContext}

case class ProjectionRealized(projectionName: String, event: Event, eventContext: EventContext) extends Message
