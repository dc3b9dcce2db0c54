/*
 * Replays stream events into a view and records progress as per-view snapshot entries, one per
 * handled event and one for each batch end. updateSnapshot drives replayMessage in batches.
 * replayMessage reads dependent events up to the stable sequence number, passes each to the
 * handler, and checks each invariant after each event. The newest snapshot entry's seqNo is the
 * resume point, and its stopReason halts further replays. After each step, older entries for the
 * view are pruned, so normally only the latest entry remains.
 */
package com.veltetro.smile.query

import com.veltetro.Smile
import com.veltetro.smile.actor.SmileActorController
import com.veltetro.smile.eventdb.snapshotentry.{SnapshotEntryQuery, SnapshotEntryRow, SnapshotEntryUpdate, SnapshotEntryWriter}
import com.veltetro.smile.stream.{EventContext, StateReader, StreamHandler, StreamWriter, Tagging}
import com.veltetro.smile._
import com.veltetro.smile.eventdb.evententry.{EventEntryQuery, EventEntryReader}
import com.veltetro.smile.eventdb.snapshotentry.SnapshotEntryReader

trait Projector extends SmileActorController {
  def moduleName: String

  val streamModuleName: String
  def streamWriter: StreamWriter

  def view: String
  def shouldRun: Boolean
  def dependentEventNames: List[String]
  def handler: StreamHandler
  def snapshotReader: SnapshotReader = new SnapshotReader(moduleName, view, streamModuleName, dependentEventNames)

  def lastStableNumber = this.snapshotReader.streamReader.readStableSeqNo()
  def lastSeqNumber = this.snapshotReader.streamReader.lastSeqNumber

  def stateReader: StateReader[ProjectorState]
  def state: ProjectorState = stateReader.state

  def updateNow(): Unit
  def projectedTillEventDetails: (Long, Option[DateTime]) = this.snapshotReader.projectedTillEventDetails

  def deleteAllSnapshots(): Unit = {
    val writer = SnapshotEntryWriter(moduleName)
    val query = SnapshotEntryQuery().view.is(view)

    writer.remove(query)
  }

  def deleteEarlierToThisSnapshot(seqNo: Long): Unit = {
    val snapshotWriter = SnapshotEntryWriter(moduleName)
    val q = SnapshotEntryQuery().view.is(view).seqNo.lessThan(seqNo)
    snapshotWriter.remove(q)
  }

  def createSnapshotEntry(seqNo: Long): Unit = {
    val writer = SnapshotEntryWriter(moduleName)
    val now = Smile.grab[TimeService].now
    val row = new SnapshotEntryRow(view = view, seqNo = seqNo, triedAt = now, timestamp = now)
    writer.collection.insertOne(row.toDocument)
  }

  /**
   * Sets stopReason only on the entry with this exact seqNo, which replayMessage has just created,
   * so it becomes the newest entry that projectionStopReason reads.
   */
  def updateSnapshotEntryForStopReason(seqNo: Long, stopReason: String): Unit = {
    val writer = SnapshotEntryWriter(moduleName)
    val q = SnapshotEntryQuery().seqNo.is(seqNo).view.is(view)
    val u = SnapshotEntryUpdate().stopReason.set(stopReason)

    writer.updateOne(q, u)
  }

  /**
   * Unsets stopReason on every entry of the view, which lets replayMessage run again after an
   * invariant stop.
   */
  def updateSnapshotEntryClearStopReason(): Unit = {
    val writer = SnapshotEntryWriter(moduleName)
    val q = SnapshotEntryQuery().view.is(view)
    val u = SnapshotEntryUpdate().stopReason.unset
    writer.updateMulti(q, u)
  }
  /**
   * An existing entry keeps its original timestamp and only gets a fresh triedAt, so repeated
   * empty batches at the same seqNo leave one row.
   */
  def createOrUpdateSnapshotEntry(seqNo: Long): Unit = {
    val reader = SnapshotEntryReader(moduleName)
    val q = SnapshotEntryQuery().seqNo.is(seqNo).view.is(view)
    if(reader.findOne(q).isEmpty) {
      createSnapshotEntry(seqNo)
    }
    else {
      val u = SnapshotEntryUpdate().triedAt.set(Smile.grab[TimeService].now)
      val writer = SnapshotEntryWriter(moduleName)
      writer.updateOne(q, u)
    }
  }

  @scala.annotation.tailrec
  final def updateSnapshot(fromSeqNo: Long, toSeq: Long, stepSize: Long): Long = {
    val stepsToDo = toSeq - fromSeqNo + 1

    val realStep = if(stepsToDo > stepSize) stepSize else stepsToDo

    val lastOne = replayMessage(fromSeqNo, realStep)

    val remainingStep = stepsToDo - realStep

    val stopped = lastOne < fromSeqNo

    if (remainingStep > 0 && !stopped) {
      println("remaining : " + remainingStep + " : " + DateTime.now.toString("HH:mm:ss.SSS", DateTime.INDIA_TIME_ZONE))
      updateSnapshot(lastOne + 1, toSeq, stepSize)
    } else lastOne
  }


  /**
   * Replays events from fromSeqNo to at most fromSeqNo+step-1, capped at the stable seqNo. It
   * returns the seqNo it stopped at: the last snapshot on a stop reason or handler failure, the
   * failing row on an invariant breach, else the cap.
   */
  private[smile] def replayMessage(fromSeqNo: Long, step: Long): Long = {

    val stopReason = this.snapshotReader.projectionStopReason
    if(stopReason.isDefined) {
      val stoppedAt = this.snapshotReader.lastSnapshotSeqNumber
      println("projection " + this.getClass.getSimpleName + ": STOPPED (" + stopReason.get + ") at " +  stoppedAt + " : " + Smile.grab[TimeService].now.toString("HH:mm:ss.SSS", DateTime.INDIA_TIME_ZONE))
      return stoppedAt
    }

    val maxSeqNo = this.snapshotReader.streamReader.readStableSeqNo()
    // With fromSeqNo 101, step 100 and stable 150, attempted is 150. If stable is below fromSeqNo,
    // attempted falls under it and the query matches nothing.
    val attempted: Long = if((fromSeqNo + step - 1) > maxSeqNo) maxSeqNo else fromSeqNo + step - 1
    val eventEntryReader = EventEntryReader(streamModuleName)
    val q = EventEntryQuery()._id.greaterOrEqual(fromSeqNo)._id.lessThan(attempted + 1)
      .etype.in(dependentEventNames)
      ._id.asc

    val list = eventEntryReader.find(q)
    // A return inside this closure is a non-local return in Scala and exits replayMessage itself,
    // abandoning the remaining rows.
    list.foreach(row => {
      val event = streamWriter.eventResolver.resolveEvent(row.etype, row.data)
      val context = EventContext(row._id, row.timestamp, row.tag.map(new Tagging(_)))
      // On failure, it resumes from the newest snapshot, which is the entry of the previous
      // handled row in this batch, if there is one.
      val success = handler.handleGeneric(event, context, this)
      if(!success) {
        val lastSnapshotSeqNo = this.snapshotReader.lastSnapshotSeqNumber
        this.deleteEarlierToThisSnapshot(lastSnapshotSeqNo)
        smileLogger.warn(" projection update handler returning false : last snapshot number " + lastSnapshotSeqNo)
        return lastSnapshotSeqNo
      }

      this.createSnapshotEntry(row._id)

      // check invariants if all is ok
      val failedInvariantNameSet = invariantMap.transform((k, v) => v.check(event, context)).filter(p => !p._2).keySet
      // Failed invariant names are joined with ", " into the stop reason on this row's entry,
      // which halts later replays until it is cleared.
      if(failedInvariantNameSet.nonEmpty) {
        this.updateSnapshotEntryForStopReason(row._id, failedInvariantNameSet.mkString(", "))
        this.deleteEarlierToThisSnapshot(row._id)
        return row._id
      }
    })

    // Records the batch end even when no event matched, so the next round starts after attempted
    // rather than rescanning skipped ids.
    this.createOrUpdateSnapshotEntry(attempted)
    this.deleteEarlierToThisSnapshot(attempted)

    attempted
  }

  protected def invariantMap: Map[String, ProjectorInvariant]
}
