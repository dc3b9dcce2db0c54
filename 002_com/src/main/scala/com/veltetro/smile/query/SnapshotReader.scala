/*
 * Reads a view's snapshot entries and the event stream to report projection progress. The entry
 * with the highest seqNo for the view is treated as current: its seqNo, triedAt, timestamp and
 * stopReason drive replay and scheduling in Projector and ProjectorActor.
 */
package com.veltetro.smile.query

import java.util.Date

import com.veltetro.smile.DateTime
import com.veltetro.smile.eventdb.evententry.{EventEntryQuery, EventEntryReader}
import com.veltetro.smile.eventdb.snapshotentry.{SnapshotEntryQuery, SnapshotEntryReader}
import com.veltetro.smile.stream.StreamReader

import scala.collection.JavaConverters._

class SnapshotReader(moduleName: String, view: String, streamModuleName: String, dependentEventNames: List[String]) {
  val streamReader = new StreamReader(streamModuleName)

  /**
   * Returns 0 when the view has no entries, so replay then starts at seqNo 1.
   */
  def lastSnapshotSeqNumber: Long = {
    val reader = SnapshotEntryReader(moduleName)
    val query = SnapshotEntryQuery().view.is(view).seqNo.desc

    val list = reader.collection.find(query.toDocument).sort(query.toOrderDocument).limit(1).asScala
    if(list.isEmpty) 0 else list.head.get("seqNo").asInstanceOf[Long]
  }

  def lastTriedAtTime: Option[DateTime] = {
    val reader = SnapshotEntryReader(moduleName)
    val query = SnapshotEntryQuery().view.is(view).seqNo.desc.limit(1)

    reader.find(query).headOption.map(snapshot => snapshot.triedAt)
  }

  def lastSnapshotUpdatedTime: Option[DateTime] = {
    val reader = SnapshotEntryReader(moduleName)
    val query = SnapshotEntryQuery().view.is(view).seqNo.desc.limit(1)

    reader.find(query).headOption.map(snapshot => snapshot.timestamp)
  }

  /**
   * Only the newest entry is read, so a stop reason on an older entry is ignored.
   */
  def projectionStopReason: Option[String] = {
    val reader = SnapshotEntryReader(moduleName)
    val query = SnapshotEntryQuery().view.is(view).seqNo.desc.limit(1)

    reader.find(query).headOption.flatMap(snapshot => snapshot.stopReason)
  }

  /**
   * This counts every event entry with an _id above the last snapshot, whatever its event type.
   */
  def remaining: Long = {
    def eventEntryReader: EventEntryReader = EventEntryReader(streamModuleName)
    val query = EventEntryQuery()._id.greaterThan(lastSnapshotSeqNumber)

    eventEntryReader.count(query)
  }

  /**
   * The timestamp is None when no event has exactly that _id, for example when the last snapshot
   * seqNo is 0.
   */
  def projectedTillEventDetails: (Long, Option[DateTime]) = {
    val lastEventNo = this.lastSnapshotSeqNumber

    val reader = EventEntryReader(streamModuleName)
    val query = EventEntryQuery()._id.is(lastEventNo)

    val list = reader.collection.find(query.toDocument).sort(query.toOrderDocument).limit(1).asScala
    (lastEventNo, list.headOption.map(doc => doc.get("ts").asInstanceOf[Date])
      .map(javaDate => DateTime.from(javaDate)))
  }

}
