/*
 * Controller for a sequencer, exposing its state through a read-only view.
 */
package com.veltetro.smile.stream

import com.veltetro.smile.actor.SmileActorController

trait StreamSequencer extends SmileActorController {
  def stateReader: StateReader[SequencerState]
}
