/*
 * Advances a stream's stable event number as persisted ranges arrive, writing it out only when it
 * grows, and refreshes the event timeline on a repeating self-sent timer.
 */
package com.veltetro.smile.stream

import com.veltetro.smile.smileLogger
import com.veltetro.smile.actor.SmileActor

trait StreamSequencerActor extends SmileActor {
  protected def streamWriter: StreamWriter
  def stateHolder: StateHolder[SequencerState]
  def state: SequencerState = stateHolder.state

  var cancellable: akka.actor.Cancellable

  case object TimeToSetTimeLine

  override def receive: Receive = {
    case nextEvent: EventSetPersisted =>
      val from = nextEvent.fromEventNo
      val to = nextEvent.toEventNo
      val existingStableNo = state.stableEventNo

      // Ranges may arrive out of order; numbers beyond a gap stay unstable until the gap fills, so
      // the stable number may not move.
      stateHolder.updateState(state.add(from, to))

      if (state.stableEventNo > existingStableNo)
        streamWriter.setStableEventNo(state.stableEventNo)

    case TimeToSetTimeLine =>
      streamWriter.setEventTimeline()
      cancellable = sendToSelf(TimeToSetTimeLine, 60 * 60)
  }

  override def preStart(): Unit = {
    // On start the writer reports the stable number it reached and the last sequence number; a
    // mismatch is logged, and state resumes from the stable value.
    val (till, lastSeqNo) = streamWriter.updateStableEventNo()

    if (till != lastSeqNo) {
      smileLogger.error(s"${streamWriter.moduleName} : gap in stable number($till) and last event no($lastSeqNo):")
    }

    stateHolder.updateState(state.copy(stableEventNo = till))
    streamWriter.setEventTimeline()

    cancellable = sendToSelf(TimeToSetTimeLine, 60 * 60)
  }

  override def postStop(): Unit = {
    cancellable.cancel()

    if (state.unstableSet.nonEmpty) {
      smileLogger.warn(s"${streamWriter.moduleName} : stable number in not updated to the last seq no:")
    }
  }
}
