package com.veltetro.smile.eventdb.errorentry

import com.veltetro.smile._
import com.veltetro.smile.mongo.reader._
import com.veltetro.smile.mongo.DocumentWrapper
import com.veltetro.smile.stream.StreamMongoGateway
import com.mongodb.client.MongoDatabase

/**
 * The defaults mark fields as unset: an absent-value sentinel for _id, and null for the rest.
 */
case class ErrorEntryRow(
  _id: Long = AbsentValue.LongAbsentValue,
  extype: String = null,
  error: String = null,
  timestamp: DateTime = null
) extends RowObject {
  def this(wrapper: DocumentWrapper) = this(
    _id = wrapper.getLong("_id"),
    extype = wrapper.getString("extype"),
    error = wrapper.getString("error"),
    timestamp = wrapper.getDateTime("timestamp")
  )
  def this(document: Document) = this(new DocumentWrapper(document))

  /**
   * These field names must match the ones read by the wrapper constructor, or rows will not
   * round-trip.
   */
  def toDocument = {
    val ret = new Document()
    val wrapper = new DocumentWrapper(ret)
    wrapper.putLong("_id", _id)
    wrapper.putString("extype", extype)
    wrapper.putString("error", error)
    wrapper.putDateTime("timestamp", timestamp)
    ret
  }

  override def toString(): String =
  	"ErrorEntryRow(" +
    ("_id="+_id.toString) + "," +
    (if (extype == null) "extype=null" else "extype="+extype.toString) + "," +
    (if (error == null) "error=null" else "error="+error.toString) + "," +
    (if (timestamp == null) "timestamp=null" else "timestamp="+timestamp.toString) +
    ")"

  /**
   * Shows only extype, leaving out the id, error text and timestamp.
   */
  def summaryString(): String = "ErrorEntryRow(" +
    (if (extype == null) "extype=null" else "extype="+extype.toString) +
    ")"
}

object ErrorEntryReader {
  /**
   * Create mongo row reader with default parameters
   *
   * @param moduleName business module name
   */
  def apply(moduleName: String): ErrorEntryReader = {
    // For example, module "billing" gives collection "billing-error-entry", the same name the
    // writer builds.
    val collectionName = moduleName + "-" + "error-entry"
    new ErrorEntryReader(StreamMongoGateway.getDB(moduleName), collectionName)
  }
}

class ErrorEntryReader(db: MongoDatabase, collectionName: String)
  extends MongoReader[ErrorEntryCollectionTypes](db, collectionName)

object ErrorEntryWriter {
  /**
   * Create mongo row writer with default parameters
   *
   * @param moduleName business module name
   */
  def apply(moduleName: String): ErrorEntryWriter = {
    val collectionName = moduleName + "-" + "error-entry"
    new ErrorEntryWriter(StreamMongoGateway.getDB(moduleName), collectionName)
  }
}

class ErrorEntryWriter(db: MongoDatabase, collectionName: String)
  extends MongoWriter[ErrorEntryCollectionTypes](db, collectionName)

trait ErrorEntryCollectionTypes extends CollectionTypes {
  type Row = ErrorEntryRow
  type Query = ErrorEntryQuery
  type Update = ErrorEntryUpdate
}
