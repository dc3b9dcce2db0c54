/*
 * Starts sequencer state at stable number zero with no pending numbers.
 */
package com.veltetro.smile.stream

trait SequencerStateHolder extends StateHolder[SequencerState] {
  def initState: SequencerState = SequencerState(0)
}
