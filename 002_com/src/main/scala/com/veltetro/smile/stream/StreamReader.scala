/*
 * Reads counts, sequence bounds, counters and recent entries for one stream module's event and
 * error collections, opening a fresh reader on each call. Empty collections or missing counter
 * rows yield zero rather than failing.
 */
package com.veltetro.smile.stream

import com.veltetro.smile.eventdb.errorentry._
import com.veltetro.smile.eventdb.evententry.{EventEntryQuery, EventEntryReader, EventEntryRow}
import org.bson.Document

import scala.collection.JavaConverters._
class StreamReader(val streamModuleName: String) {

  def count: Long = {
    val reader = EventEntryReader(streamModuleName)
    reader.collection.count()
  }

  /**
   * The stable counter lives in the module's counter collection under an id built from the module
   * name; a missing row reads as 0, and the stored value is cast to Long.
   */
  def readStableSeqNo(): Long = {
    val db = EventEntryReader(streamModuleName).db
    val q = new Document("_id", s"$streamModuleName-stable")
    val row = db.getCollection(s"$streamModuleName-counter").find(q).first()
    if (row==null)
      0
    else
      row.get("currentSeqNo").asInstanceOf[Long]
  }

  def errorCount: Long = {
    val reader = ErrorEntryReader(streamModuleName)
    reader.collection.count()
  }

  /**
   * Pairs each of the newest n error entries with the event entry sharing its _id;
   * findOne(...).get throws if that event entry is absent.
   */
  def lastNErrorEntries(n: Int): List[(EventEntryRow, ErrorEntryRow)] = {
    val entryReader = EventEntryReader(streamModuleName)
    val errorReader = ErrorEntryReader(streamModuleName)

    val list = errorReader.find(ErrorEntryQuery().limit(n)._id.desc)

    list.map { eer =>
      entryReader.findOne(EventEntryQuery()._id.is(eer._id)).get -> eer
    }
  }

  def lastNEventEntry(n: Int): List[EventEntryRow] = {
    val reader = EventEntryReader(streamModuleName)
    val query = EventEntryQuery()._id.desc.limit(n)

    reader.find(query)
  }

  /**
   * Sorting by _id descending and taking one gives the highest sequence number, or 0 when the
   * collection is empty.
   */
  def lastSeqNumber: Long = {
    val reader = EventEntryReader(streamModuleName)
    val query = EventEntryQuery()._id.desc

    val list = reader.collection.find(query.toDocument).sort(query.toOrderDocument).limit(1).asScala
    if (list.isEmpty)
      0
    else
      list.head.get("_id").asInstanceOf[Long]
  }

  def firstSeqNumber: Long = {
    val reader = EventEntryReader(streamModuleName)
    val query = EventEntryQuery()._id.asc

    val list = reader.collection.find(query.toDocument).sort(query.toOrderDocument).limit(1).asScala
    if (list.isEmpty)
      0
    else
      list.head.get("_id").asInstanceOf[Long]
  }

  def tempResolveCounter: Long = {
    val db = EventEntryReader(streamModuleName).db
    val row = db.getCollection(s"$streamModuleName-resolve-temp-counter").find().first()
    if (row==null)
      0
    else
      row.get("currentSeqNo").asInstanceOf[Long]
  }

}
