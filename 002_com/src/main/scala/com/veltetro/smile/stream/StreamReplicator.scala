/*
 * Copies event entries from a source database into this module's event store, recording progress
 * as per-view snapshot entries and a stable sequence counter. updateSnapshot drives the copy: it
 * reads the source's stable number, fetches entries in range, and for each group of 100 saves the
 * rows, then writes a snapshot, prunes older snapshots and publishes the new stable number.
 * lastSnapshotSeqNumber gives the point where the next round starts.
 */
package com.veltetro.smile.stream

import com.veltetro.Smile
import com.veltetro.smile.eventdb.evententry.{EventEntryQuery, EventEntryReader, EventEntryWriter}
import com.veltetro.smile.eventdb.snapshotentry.{SnapshotEntryQuery, SnapshotEntryReader, SnapshotEntryRow, SnapshotEntryWriter}
import com.veltetro.smile.{AsyncService, Message, TimeService}
import com.veltetro.smile.actor.SmileActorController
import com.veltetro.smile.primitive.DateTime
import com.veltetro.smile.query.ProjectorState
import com.mongodb.WriteConcern
import com.mongodb.client.MongoDatabase
import com.mongodb.client.model.UpdateOptions
import org.bson.Document

import collection.JavaConverters._

/**
  * Periodically checks source event db and if there is something new in it, tries to copy that
  *
  */
trait StreamReplicator extends SmileActorController {
  def appendToStreamIndicator: Message
  def moduleName: String
  def view: String
  def replication: Boolean

  def snapshotReader: SnapshotEntryReader = SnapshotEntryReader(moduleName)
  def snapshotWriter: SnapshotEntryWriter = SnapshotEntryWriter(moduleName)

  def stateReader: StateReader[ProjectorState]

  def updateNow(): Unit

  def getSourceDb: MongoDatabase = StreamMongoGateway.getSourceOrAlternativeDB(moduleName)

  def sourceEventEntryReader(db: MongoDatabase): EventEntryReader = {
    val collectionName = s"${moduleName}-event-entry"
    new EventEntryReader(db, collectionName)
  }

  def eventEntryReader: EventEntryReader = EventEntryReader(moduleName)
  def eventEntryWriter: EventEntryWriter = EventEntryWriter(moduleName)

  /**
   * Records progress for this view at the given sequence number, stamped with the TimeService's
   * current time.
   */
  def createSnapshotEntry(seqNo: Long): Unit = {
    val now = Smile.grab[TimeService].now
    val row = new SnapshotEntryRow(view = view, seqNo = seqNo, timestamp = now)
    snapshotWriter.collection.insertOne(row.toDocument)
  }

  /**
   * The newest snapshot for this view marks how far copying got; 0 when the view has none.
   */
  def lastSnapshotSeqNumber: Long = {
    val query = SnapshotEntryQuery().view.is(view).seqNo.desc
    val list = snapshotReader.collection.find(query.toDocument).sort(query.toOrderDocument).limit(1).asScala
    if (list.isEmpty)
      0
    else
      list.head.get("seqNo").asInstanceOf[Long]
  }

  def lastTriedAtTime: Option[DateTime] = {
    val reader = SnapshotEntryReader(moduleName)
    val query = SnapshotEntryQuery().view.is(view).seqNo.desc.limit(1)
    reader.find(query).headOption.map(_.triedAt)
  }
  def lastSnapshotUpdatedTime: Option[DateTime] = {
    val reader = SnapshotEntryReader(moduleName)
    val query = SnapshotEntryQuery().view.is(view).seqNo.desc.limit(1)
    reader.find(query).headOption.map(_.timestamp)
  }

  /**
   * Reads the source module's stable counter; nothing above it is copied, and a missing row means
   * 0.
   */
  def readSourceStableSeqNo(sourceDb: MongoDatabase = getSourceDb): Long = {
    val q = new Document("_id", s"$moduleName-stable")
    val document = sourceDb.getCollection(s"$moduleName-counter").find(q).first()
    if (document == null)
      0
    else
      document.get("currentSeqNo").asInstanceOf[Long]
  }

  /**
   * Upserts the local stable counter with acknowledged write concern before publishing
   * appendToStreamIndicator, so the publish follows the write.
   */
  def setStableEventNo(eventNo: Long): Unit = {
    val db = EventEntryWriter(moduleName).database

    val q = new Document("_id", s"$moduleName-stable")
    val u = new Document("$set", new Document("currentSeqNo", eventNo))
    db
      .getCollection(s"$moduleName-counter")
      .withWriteConcern(WriteConcern.ACKNOWLEDGED)
      .updateOne(q, u, new UpdateOptions().upsert(true))

    Smile.grab[AsyncService].publish(appendToStreamIndicator)
  }

  @scala.annotation.tailrec
  final def updateSnapshot(fromSeqNo: Long, toSeqNo: Long, step: Long, sourceDb: MongoDatabase): Long = {
    // Caps the window at step entries without passing toSeqNo; e.g. from 11 with step 10 and
    // toSeqNo 20 gives 20, with toSeqNo 15 gives 15.
    val currentTo = if (fromSeqNo + step - 1 > toSeqNo) toSeqNo else (fromSeqNo + step - 1)

    val maxSeqNo = readSourceStableSeqNo(sourceDb)
    // Entries above the source's stable number are left for a later round.
    val attempted = if (currentTo > maxSeqNo)
      maxSeqNo
    else
      currentTo

    val list =
      sourceEventEntryReader(sourceDb)
        .find(EventEntryQuery()
          ._id.greaterOrEqual(fromSeqNo)
          ._id.lessThan(attempted + 1)
          ._id.asc)

    // Rows are saved before the snapshot and counter move, so a failure partway through a group
    // leaves progress at the previous group's end. Example: from 11, toSeqNo 20, step 10, source
    // stable 15 copies 11..15, then the next call queries from 16 below 16, finds nothing and
    // returns 15.
    val lastOne =
      if (list.nonEmpty) {
        list.grouped(100).foreach { list2 =>
          list2.foreach(row => eventEntryWriter.save(row))
          createSnapshotEntry(list2.last._id)
          deleteSnapshotsBefore(list2.last._id)
          setStableEventNo(list2.last._id)
        }
        list.last._id
      } else
        // With nothing copied, the result is the current snapshot number, which the caller
        // compares with its starting point.
        lastSnapshotSeqNumber

    // keep going until a round copies nothing
    if (list.nonEmpty)
      updateSnapshot(lastOne + 1, toSeqNo, step, sourceDb)
    else
      lastOne
  }

  def deleteAllSnapshots(): Unit = {
    val query = SnapshotEntryQuery().view.is(view)
    snapshotWriter.remove(query)
  }

  /**
   * Called after each group so only the newest snapshot for this view remains.
   */
  def deleteSnapshotsBefore(seqNo: Long): Unit = {
    val query = SnapshotEntryQuery().view.is(view).seqNo.lessThan(seqNo)
    snapshotWriter.remove(query)
  }

}
