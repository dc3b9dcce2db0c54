/*
 * Handles one event with its context and controller, returning a Boolean.
 */
package com.veltetro.smile.stream

trait StreamHandler {
  def handleGeneric(event: Event, context: EventContext, controller: com.veltetro.smile.actor.SmileActorController): Boolean
}
