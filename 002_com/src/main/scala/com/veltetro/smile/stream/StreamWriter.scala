package com.veltetro.smile.stream

import com.veltetro.Smile
import com.veltetro.smile.eventdb.errorentry.{ErrorEntryQuery, ErrorEntryReader, ErrorEntryRow}
import com.veltetro.smile.eventdb.evententry._
import com.veltetro.smile.eventdb.timelineentry.{EventTimelineQuery, EventTimelineReader, EventTimelineRow, EventTimelineWriter}
import com.veltetro.smile.primitive.DateTime
import com.veltetro.smile.{AsyncService, Message, TimeService}
import com.mongodb.WriteConcern
import com.mongodb.client.model.{FindOneAndUpdateOptions, ReturnDocument, UpdateOptions}
import org.bson.{Document => MongoDocument}
import akka.actor.ActorRef

import scala.annotation.tailrec

import scala.collection.JavaConversions._

// internal message to notify sequencer actor about persisted events
case class EventSetPersisted(fromEventNo: Long, toEventNo: Long)

/*
  Base class for stream writer
 */
trait StreamWriter {
  type StreamEvent <: Event

  def appendToStreamIndicator: Message
  def readOnly: Boolean
  def moduleName: String
  def sequencerActor: Option[ActorRef]
  def streamReader: StreamReader // reference to the reader which is aware of stable event no
  protected def handler: StreamHandler
  def eventResolver: EventResolver

  def setEventTimeline(): Unit = {
    //set initial event timeline row, most recent event
    eventReader.findOne(EventEntryQuery()._id.desc.limit(1)).foreach { eventRow: EventEntryRow =>
      val q = EventTimelineQuery()._id.is(eventRow._id)
      // Inserts only when no timeline row exists for this id, so repeated calls add no duplicates.
      if (EventTimelineReader(moduleName).count(q) == 0) {
        EventTimelineWriter(moduleName).insert(EventTimelineRow(
          eventRow._id,
          eventRow.timestamp
        ))
      }
    }
  }

  def updateEventTimeline(from: Long, to: Long, step: Long): Unit = {
    var temp = from
    // step must be positive, or the loop never ends. Ids with no stored event are skipped.
    while (temp <= to) {
      eventReader.findOne(EventEntryQuery()._id.is(temp)).foreach { eventRow: EventEntryRow =>
        val q = EventTimelineQuery()._id.is(eventRow._id)
        if (EventTimelineReader(moduleName).count(q) == 0) {
          EventTimelineWriter(moduleName).insert(EventTimelineRow(
            eventRow._id,
            eventRow.timestamp
          ))
        }
      }
      temp += step
    }
  }

  /**
   * The $inc with upsert and ReturnDocument.AFTER reserves howMany numbers in one atomic step and
   * returns the new value. On the first call the document is created holding howMany.
   */
  private def nextSequences(howMany: Long): (Long, DateTime) = {
    val db = EventEntryReader(moduleName).db
    val q = new MongoDocument("_id", moduleName)
    val u = new MongoDocument("$inc", new MongoDocument("currentSeqNo", howMany))
    val document = db.
      getCollection(s"$moduleName-counter").
      findOneAndUpdate(q, u, new FindOneAndUpdateOptions().upsert(true).returnDocument(ReturnDocument.AFTER))

    (document.get("currentSeqNo").asInstanceOf[Long], Smile.grab[TimeService].now)
  }

  def setStableEventNo(eventNo : Long): Unit = {
    val db = EventEntryReader(moduleName).db
    // The stable pointer lives in the same counter collection under its own _id, apart from the
    // sequence counter. Dropping that collection in clean resets both.
    val q = new MongoDocument("_id", moduleName + "-stable")
    val u = new MongoDocument("$set", new MongoDocument("currentSeqNo", eventNo))
    db.
      getCollection(s"$moduleName-counter").
      withWriteConcern(WriteConcern.ACKNOWLEDGED).
      updateOne(q, u, new UpdateOptions().upsert(true))

    //send message to publisher that there are new events appended to stream
    Smile.grab[AsyncService].publish(appendToStreamIndicator)
  }

  private def eventWriter = EventEntryWriter(moduleName)
  private def eventReader = EventEntryReader(moduleName)

  private[smile] def appendEventListSmilePrivate(eventList: List[Event], tagging: Option[Tagging],
                                                 writeConcern: WriteConcern = WriteConcern.ACKNOWLEDGED): (List[Long], DateTime) = {
    persistEventList(eventList, tagging, writeConcern)
  }

  protected def persistEventList(eventList: List[Event], tagging: Option[Tagging],
                                 writeConcern: WriteConcern = WriteConcern.ACKNOWLEDGED): (List[Long], DateTime) = {
    // The readOnly check runs before the counter is touched, so a refused write never uses up
    // numbers.
    if (readOnly) {
      sys.error("cannot persist events to stream. readonly event stream!")
    }

    if (eventList.isEmpty) {
      // An empty list returns early, before any sequences are reserved. Without it, sequences.head
      // below would throw.
      return (Nil, Smile.grab[TimeService].now)
    }

    val (last, timestamp) = nextSequences(eventList.size)
    // The counter holds the last reserved number, so the batch takes the range ending at it. For
    // example, a counter at 10 and 3 events gives last 13 and sequences 11, 12, 13.
    val sequences = (last - eventList.size + 1 to last).toList
    val rowList = eventList.zip(sequences).map { case (event, seqNo) =>
      EventEntryRow(
        seqNo,
        event.etype,
        event.payloadData,
        tagging.map(_.toDocument).filter(_.size() > 0),
        timestamp)
    }

    eventWriter.insertMany(rowList: _*)(writeConcern)

    // notify sequencer about persisted event no
    sequencerActor.foreach(_ ! EventSetPersisted(sequences.head, sequences.last))

    (sequences, timestamp)
  }

  protected def persistEvent(event: Event, tagging: Option[Tagging],
                             writeConcern: WriteConcern = WriteConcern.ACKNOWLEDGED): (Long, DateTime) = {
    if (readOnly) {
      sys.error("cannot persist events to stream. readonly event stream!")
    }

    val (seqNo, timestamp) = nextSequences(1)

    val entry = EventEntryRow(
      seqNo,
      event.etype,
      event.payloadData,
      tagging.map(_.toDocument).filter(_.size() > 0),
      timestamp
    )
    eventWriter.insert(entry, writeConcern)

    // notify sequencer about persisted event no
    sequencerActor.foreach(_ ! EventSetPersisted(seqNo, seqNo))

    (seqNo, timestamp)
  }

  def addTag(seqNo: Long, keyValuePair: (String, Any)) {
    val q = EventEntryQuery()._id.is(seqNo)
    val tag = eventReader.findOne(q).flatMap(_.tag).getOrElse(new MongoDocument())
    tag.append(keyValuePair._1, keyValuePair._2)
    val u = EventEntryUpdate().tag.set(tag)
    eventWriter.updateOne(q, u)
  }

  def addTagOnce(seqNo: Long, keyValuePair: (String, Any)) {
    val q = EventEntryQuery()._id.is(seqNo)
    val tag = eventReader.findOne(q).flatMap(_.tag).getOrElse(new MongoDocument())
    // A null value, or one equal to the current value, is not appended. The tag is still written
    // back either way.
    if (keyValuePair._2 != null && tag.get(keyValuePair._1) != keyValuePair._2) {
      tag.append(keyValuePair._1, keyValuePair._2)
    }
    val u = EventEntryUpdate().tag.set(tag)
    eventWriter.updateOne(q, u)
  }

  def removeTag(seqNo: Long, key: String) {
    val q = EventEntryQuery()._id.is(seqNo)
    eventReader.findOne(q).flatMap(_.tag).filter(_.keySet().contains(key)).foreach { tag =>
      tag.remove(key)
      // When the last key is removed the field is unset, matching how inserts never store an empty
      // tag.
      val u = if (tag.isEmpty) EventEntryUpdate().tag.unset() else EventEntryUpdate().tag.set(tag)
      eventWriter.updateOne(q, u)
    }
  }

  // removes underlying mongodb for the stream completely
  // use with caution!
  def destroy(): Unit = {
    EventEntryWriter(moduleName).database.drop()
  }

  // removes all events and counters from stream for restart from the scratch
  // use with caution!
  def clean(): Unit = {
    val db = EventEntryWriter(moduleName).db
    EventEntryWriter(moduleName).remove(EventEntryQuery())
    db.getCollection(moduleName+"-counter").drop()
    db.getCollection(moduleName+"-state-temp-counter").drop()
    db.getCollection(moduleName+"-resolve-temp-counter").drop()
  }

  // return last sequence number of all events, ie most recent events seq no
  def lastSeqNumber: Long = {
    val reader = EventEntryReader(moduleName)
    val query = EventEntryQuery()._id.desc
    val row = reader.collection.find(query.toDocument).sort(query.toOrderDocument).limit(1).first()
    // Returns 0 when the stream has no events.
    if (row == null) 0L else row.get("_id").asInstanceOf[Long]
  }

  // updates event to latest version and returns actual last sequence number
  // if toSeqNo is higher than last seq no it will be adjusted accordingly
  // if fromSeqNo == toSeqNo then only one event will be updated
  def updateResolveEvents(fromSeqNo: Long, toSeqNo: Long): Long = {
    require(fromSeqNo <= toSeqNo, "fromSeqNo must be less than(or equal to) toSeqNo")

    val lsn = lastSeqNumber
    // toSeqNo is capped at the last stored id. On an empty stream actual is 0, nothing is
    // replayed, and 0 is returned.
    val actual = if (toSeqNo < lsn) toSeqNo else lsn

    updateResolveEvent(fromSeqNo, actual, 10000)
    actual
  }

  // Ideally size must be equal to last seq number. If it is less then it means that there are holes.
  def size: Long = {
    val reader = EventEntryReader(moduleName)
    reader.collection.count()
  }

  // Returns value of temp state counter
  def tempStateCounter: Long = {
    val db = EventEntryReader(moduleName).db
    val row = db.getCollection(s"$moduleName-state-temp-counter").find().first()
    // Returns 0 when the temp state counter has never been written.
    if (row == null) 0L else row.get("currentSeqNo").asInstanceOf[Long]
  }

  def errorCount: Long = {
    ErrorEntryReader(moduleName).collection.count()
  }

  def lastNErrorEntries(n: Int): List[(EventEntryRow, ErrorEntryRow)] = {
    val entryReader = EventEntryReader(moduleName)
    val errorReader = ErrorEntryReader(moduleName)
    val list = errorReader.find(ErrorEntryQuery().limit(n)._id.desc)
    // .get throws if an error entry has no matching event row.
    list.map(eer => (entryReader.findOne(EventEntryQuery()._id.is(eer._id)).get, eer))
  }

  def renameEvents(fromEventName: String, toEventName: String) : Int = {
    def writer = EventEntryWriter(moduleName)
    val query = EventEntryQuery().etype.is(fromEventName)
    val update = EventEntryUpdate().etype.set(toEventName)
    writer.updateMulti(query, update)
  }

  @tailrec
  final def updateResolveEvent(fromSeqNo: Long, toSeqNo: Long, step: Long): Unit = {
    // Each chunk spans step + 1 ids and the next one starts after it. For example, 1 to 25000 with
    // step 10000 runs 1..10001, 10002..20002, then 20003..25000.
    val currentTo = if (fromSeqNo + step > toSeqNo) toSeqNo else fromSeqNo + step
    replayResolveEvents(fromSeqNo, currentTo)
    if (currentTo < toSeqNo) {
      updateResolveEvent(currentTo + 1, toSeqNo, step)
    }
  }

  /*
   replays events and updates them to latest+greatest version according to event schema evolution rules specified in event resolver
   */
  private def replayResolveEvents(fromSeqNo: Long, toSeqNo: Long): Unit = {
    def writer = EventEntryWriter(moduleName)
    val streamReader = EventEntryReader(moduleName)

    val q = EventEntryQuery()._id.greaterOrEqual(fromSeqNo)._id.lessOrEqual(toSeqNo)._id.asc

    streamReader.find(q).foreach { row =>
      val event = eventResolver.resolveEvent(row.etype, row.data)
      val updatedRow = row.copy(
        etype = event.etype,
        data = event.payloadData
      )
      writer.save(updatedRow)
      // Records the last resolved id after each saved row, with a journaled write.
      updateTempResolveCounter(row._id)
    }

  }

  def dropResolveCounter(): Unit = {
    EventEntryReader(moduleName).db.getCollection(s"$moduleName-resolve-temp-counter").drop()
  }

  private def updateTempResolveCounter(counter: Long): Unit = {
    val db = EventEntryReader(moduleName).db
    val query = new MongoDocument("_id", moduleName)
    val update = new MongoDocument("$set", new MongoDocument("currentSeqNo", counter))
    db.
      getCollection(s"$moduleName-resolve-temp-counter").
      withWriteConcern(WriteConcern.JOURNALED).
      updateOne(query, update, new UpdateOptions().upsert(true))
  }

  /*
    reviews events and updates stable event no based on success or errors
    returns last stable sequence number and last sequence number
  */
  def updateStableEventNo(): (Long, Long) = {

    val currentStableEventNo = streamReader.readStableSeqNo
    val lastSeqNo = streamReader.lastSeqNumber

    if (currentStableEventNo == lastSeqNo) {
      // nothing to do, no new events appended
      return (lastSeqNo, lastSeqNo)
    }

    val eventEntryReader = EventEntryReader(streamReader.streamModuleName)

    // optimization step, if all events are stable simply move stable pointer to the last event no
    val q = EventEntryQuery()._id.greaterThan(currentStableEventNo)._id.lessOrEqual(lastSeqNo)
    val remaining = eventEntryReader.count(q)
    // If the count equals the span, no ids are missing and the pointer can jump to the end. For
    // example, stable 5, last 9 and 4 rows means every id from 6 to 9 exists.
    if (remaining == lastSeqNo - currentStableEventNo) {
      setStableEventNo(lastSeqNo)
      (lastSeqNo, lastSeqNo)
    } else {
      val till = lastContiguousEventNo(currentStableEventNo, lastSeqNo)
      // Skips the write and the publish when no event can become stable.
      if (till != currentStableEventNo) {
        setStableEventNo(till)
      }
      (till, lastSeqNo)
    }
  }

  private def lastContiguousEventNo(currentStableEventNo: Long, lastSeqNo: Long): Long = {
    val eventEntryReader = EventEntryReader(streamReader.streamModuleName)
    val q = EventEntryQuery()._id.greaterThan(currentStableEventNo)._id.lessOrEqual(lastSeqNo)._id.asc
    var ret = currentStableEventNo
    val rows = eventEntryReader.lazyFind(q)
    try rows.foreach { row =>
      // A return inside foreach leaves the whole method. The pointer stops just before the first
      // missing id, so events past a gap never count as stable.
      if (row._id != ret + 1) {
        // stop at the first gap in the sequence
        return ret
      }
      ret = row._id
    } finally rows.close()
    ret
  }
}
