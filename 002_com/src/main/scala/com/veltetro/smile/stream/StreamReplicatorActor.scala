/*
 * Schedules replication rounds for one replicator, tuning the delay through ProjectorState after
 * each round. preStart sets the minimum interval and schedules the first Repeat; each round copies
 * entries, updates the state, then schedules the next message after state.current milliseconds.
 */
package com.veltetro.smile.stream

import akka.actor.{Actor, Cancellable}
import com.veltetro.Smile
import com.veltetro.smile.{AsyncService, appLogger}
import com.veltetro.smile.query.ProjectorState
import com.mongodb.client.MongoDatabase

import scala.util.control.NonFatal

trait StreamReplicatorActor extends Actor {
  def replicator: StreamReplicator
  def stateHolder: StateHolder[ProjectorState]
  def state: ProjectorState = stateHolder.state

  private var cancellable: Cancellable = _
  private var consecutiveExceptionCounter: Int = 0

  private def repeat(sourceDB:MongoDatabase): Unit = {
    try {
      val currentSeqNo = replicator.lastSnapshotSeqNumber
      val from = currentSeqNo + 1
      val to = from + state.replayMax - 1

      val newCurrentSeqNo =
        replicator.updateSnapshot(from, to, state.replayMax, sourceDB)

      val gotSomething = newCurrentSeqNo > currentSeqNo
      // Reaching exactly to means the window filled, so more may be waiting; e.g. starting at 100
      // with replayMax 50 gives to 150.
      val thereCouldBeMore = newCurrentSeqNo == to
      consecutiveExceptionCounter = 0

      stateHolder.updateState(
        if (thereCouldBeMore)
          state.immediate(true)
        else if (gotSomething)
          state.atMinimum(true)
        else
          state.increaseInterval(true)
      )
    } catch {
      // Failures lengthen the interval and are published with the updated delay; the counter
      // resets only after a successful round.
      case NonFatal(e) =>
        consecutiveExceptionCounter += 1
        stateHolder.updateState(
          state.increaseInterval(true)
        )
        Smile.grab[AsyncService]
          .publish(StreamReplicationExceptionOccurred(replicator.moduleName, consecutiveExceptionCounter, state.current, e))
    }
  }

  def receive: Receive = {
    case Repeat =>
      appLogger.debug("replication turn..")
      val sourceDB = replicator.getSourceDb
      oneRound(sourceDB)
    case RepeatNow(sourceDB) =>
      appLogger.debug("replication turn..")

      oneRound(sourceDB)
  }

  protected def oneRound(sourceDb: MongoDatabase): Unit = {
    repeat(sourceDb)
    // A zero delay reuses the same source database via RepeatNow, while Repeat looks the source up
    // again.
    val repeatMessage = state.current match {
      case 0 => RepeatNow(sourceDb)
      case _ => Repeat
    }
    cancellable = Smile.grab[AsyncService].executeLaterInMs(
      state.current) {
        self ! repeatMessage
      }
  }

  override def preStart(): Unit = {
    stateHolder.updateState(state.atMinimum(true))

    cancellable = Smile.grab[AsyncService].executeLaterInMs(
      state.current)
      {
        context.self ! Repeat
      }

  }

  /**
   * Cancels the pending scheduled send, if one exists, when the actor stops.
   */
  override def postStop(): Unit = {
    if (cancellable != null && !cancellable.isCancelled) {
      cancellable.cancel()
    }
  }

}
