package com.veltetro.smile.eventdb.snapshotentry

import com.veltetro.smile.query._
import com.mongodb.client._
import com.veltetro.smile._
import com.veltetro.smile.mongo.reader._
import com.veltetro.smile.mongo.DocumentWrapper
import com.veltetro.smile.AbsentValue._

case class SnapshotEntryRow(
    val _id: Id = null,
    val view: String = null,
    val seqNo: Long = LongAbsentValue,
    val timestamp: DateTime = null,
    val triedAt: DateTime = null,
    val stopReason: Option[String] = None
    ) extends RowObject {
  /**
   * Reads the six keys in constructor order; stopReason comes back as an Option, the others as
   * plain values.
   */
  def this(wrapper: DocumentWrapper) = {
    this(
      wrapper.getId("_id"),
      wrapper.getString("view"),
      wrapper.getLong("seqNo"),
      wrapper.getDateTime("timestamp"),
      wrapper.getDateTime("triedAt"),
      wrapper.getStringOption("stopReason"))
  }
  def this(document: Document) = this(new DocumentWrapper(document))

  /**
   * Uses the same keys as the wrapper constructor, with put methods matching its get methods.
   */
  def toDocument: Document = {
    val ret = new Document
    val wrapper = new DocumentWrapper(ret)
    wrapper.putId("_id", _id)
    wrapper.putString("view", view)
    wrapper.putLong("seqNo", seqNo)
    wrapper.putDateTime("timestamp", timestamp)
    wrapper.putDateTime("triedAt", triedAt)
    wrapper.putStringOption("stopReason", stopReason)
    ret
  }

  /**
   * Null checks guard the reference fields, which default to null; seqNo is a primitive Long, so
   * an absent value prints as the number held in LongAbsentValue.
   */
  override def toString(): String =
    "SnapshotEntryRow(" +
      (if (_id == null) "_id=null" else "_id=" + _id.toString) + "," +
      (if (view == null) "view=null" else "view=" + view.toString) + "," +
      "seqNo=" + seqNo.toString + "," +
      (if (timestamp == null) "timestamp=null" else "timestamp=" + timestamp.toString) + "," +
      (if (triedAt == null) "triedAt=null" else "triedAt=" + triedAt.toString) + "," +
      (if (stopReason == null) "stopReason=null" else "stopReason=" + stopReason.toString) +
      ")"
}

object SnapshotEntryReader {
  def apply(moduleName: String): SnapshotEntryReader = {
    // For moduleName "orders" this yields "orders-snapshot-entry"; the writer builds the identical
    // name, so both use one collection.
    val collectionName = moduleName + "-snapshot-entry"
    new SnapshotEntryReader(SnapshotMongoGateway.db, collectionName)
  }
}

class SnapshotEntryReader(db: MongoDatabase, collectionName: String) extends MongoReader[SnapshotEntryCollectionTypes](db, collectionName)

object SnapshotEntryWriter {
  def apply(moduleName: String): SnapshotEntryWriter = {
    val collectionName = moduleName + "-snapshot-entry"
    new SnapshotEntryWriter(SnapshotMongoGateway.db, collectionName)
  }
}

class SnapshotEntryWriter(db: MongoDatabase, collectionName: String) extends MongoWriter[SnapshotEntryCollectionTypes](db, collectionName)

trait SnapshotEntryCollectionTypes extends CollectionTypes {
  type Row = SnapshotEntryRow
  type Query = SnapshotEntryQuery
  type Update = SnapshotEntryUpdate
}
