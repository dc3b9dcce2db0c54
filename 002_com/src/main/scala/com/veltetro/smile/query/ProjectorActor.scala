/*
 * Runs a projector on a self-rescheduling timer: each round replays one batch after the last
 * snapshot, then adapts the delay through ProjectorState. A full batch schedules the next round at
 * once, partial progress uses the minimum delay, and no progress or an exception backs off by one
 * step. Only one scheduled Repeat is kept at a time.
 */
package com.veltetro.smile.query

import akka.actor.{Actor, Cancellable}
import com.veltetro.Smile
import com.veltetro.smile.stream.StateHolder
import com.veltetro.smile._

trait ProjectorActor extends Actor {
  def projector: Projector
  def stateHolder: StateHolder[ProjectorState]
  def state: ProjectorState = stateHolder.state

  /**
   * This holds the pending timer, and it is cancelled before it is replaced and on stop.
   */
  private var cancellable: Cancellable = _

  private def repeat(pull: Boolean): Unit = {

    try {
      val currentSeqNo = projector.snapshotReader.lastSnapshotSeqNumber
      projector.deleteEarlierToThisSnapshot(currentSeqNo)

      val from = currentSeqNo + 1
      // With currentSeqNo 500 and replayMax 100, from is 501 and to is 600. A return of 600 means
      // there could be more, 550 means some progress, and 500 means nothing new.
      val to = from + state.replayMax - 1
      val newCurrentSeqNo = projector.replayMessage(from, state.replayMax)

      val gotSomething = newCurrentSeqNo > currentSeqNo
      val thereCouldBeMore = newCurrentSeqNo == to

      val newState = if (thereCouldBeMore) state.immediate(pull)
      else if (gotSomething) state.atMinimum(pull)
      else state.increaseInterval(pull)

      stateHolder.updateState(newState)
    }
    catch {
      // Reading the seqNo for the log is wrapped in Try, so a second failure here cannot escape
      // the handler.
      case ex: Exception =>
        smileLogger.error("exception occurred while projector/reactor update : " + context.self.path +
          ": last snapshot seqNo in db " +
          scala.util.Try(projector.snapshotReader.lastSnapshotSeqNumber).map(_.toString).getOrElse("unavailable"), ex)
        stateHolder.updateState(state.increaseInterval(pull))
    }

  }

  protected def oneRound(pull: Boolean): Unit = {
    appLogger.debug("projector/reactor " + projector.view + " turn.. pull=" + pull)
    repeat(pull)

    if (cancellable != null)  {
      if (!cancellable.isCancelled) cancellable.cancel()
    }

    // The delay uses the state just updated by repeat, so immediate gives 0 ms.
    cancellable = Smile.grab[AsyncService].executeLaterInMs(this.state.current) {
      self ! Repeat
    }
  }

  /**
   * Starts at the minimum interval with the pull counter incremented, then schedules the first
   * Repeat.
   */
  override def preStart(): Unit = {
    stateHolder.updateState(state.atMinimum(true))
    if (cancellable != null)  {
      if (!cancellable.isCancelled) cancellable.cancel()
    }

    cancellable = Smile.grab[AsyncService].executeLaterInMs(this.state.current) {
      context.self ! Repeat
    }

    smileLogger.info("projector/reactor " + projector.view + " started.")
  }

  override def postStop(): Unit = {
    if (cancellable != null)  {
      if (!cancellable.isCancelled) cancellable.cancel()
    }

    smileLogger.info("projector/reactor " + projector.view + " stopped.")
  }

}
