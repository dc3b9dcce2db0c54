/*
 * Maps documents of a module's event-timeline collection to EventTimelineRow and back, and
 * supplies the reader, writer, query and update types that EventTimelineCollectionTypes ties
 * together. Rows store the timestamp under the key ts, and both the query and update fields use
 * that key, so changing it in only one place would break round trips. The reader and writer
 * factories derive the collection name from the module name and get the database from
 * StreamMongoGateway.
 */
package com.veltetro.smile.eventdb.timelineentry

import com.veltetro.Smile
import com.veltetro.smile.{AbsentValue, DateTime}
import com.veltetro.smile.mongo._
import com.veltetro.smile.mongo.reader._
import com.veltetro.smile.mongo.query._
import org.bson.Document
import com.mongodb.client.MongoDatabase
import com.veltetro.smile.stream.StreamMongoGateway

/**
 * Default values mark an unset row: _id holds the LongAbsentValue sentinel and timestamp is null.
 */
case class EventTimelineRow(_id: Long = AbsentValue.LongAbsentValue, timestamp: DateTime = null)
  extends RowObject {
  def this(wrapper: DocumentWrapper) {
    this(wrapper.getLong("_id"), wrapper.getDateTime("ts"))
  }

  def this(document: Document) {
    this(new DocumentWrapper(document))
  }

  override def toDocument: Document = {
    val ret = new Document
    val wrapper = new DocumentWrapper(ret)
    wrapper.putLong("_id", _id)
    wrapper.putDateTime("ts", timestamp)
    ret
  }

  /**
   * A null timestamp is checked explicitly because calling toString on it would throw.
   */
  override def toString(): String = "EventTimelineRow(" +
    "_id=" + _id.toString + "," +
    (if (timestamp == null) "timestamp=null" else "timestamp=" + timestamp.toString) +
    ")"
}

// Collection : event-timeline

class EventTimelineReader(db: MongoDatabase, collectionName: String)
  extends MongoReader[EventTimelineCollectionTypes](db, collectionName) {}

object EventTimelineReader {
  def apply(moduleName: String) = {
    // For the module name "orders" this yields "orders-event-timeline".
    val collectionName: String = moduleName + "-event-timeline"
    new EventTimelineReader(StreamMongoGateway.getDB(moduleName), collectionName)
  }
}

class EventTimelineWriter(db: MongoDatabase, collectionName: String)
  extends MongoWriter[EventTimelineCollectionTypes](db, collectionName) {}

object EventTimelineWriter {
  def apply(moduleName: String) = {
    val collectionName: String = moduleName + "-event-timeline"
    new EventTimelineWriter(StreamMongoGateway.getDB(moduleName), collectionName)
  }
}

class EventTimelineQuery(query: java.util.Map[String, Object] = new java.util.LinkedHashMap[String, Object](),
                         envName: String = Smile.currentEnv.envName, ps: String = "")
  extends Query[EventTimelineCollectionTypes](query, ps) {
  /**
   * Any call reaches sys.error, which throws a RuntimeException carrying this message instead of
   * returning a name.
   */
  override def collectionName: String = sys.error("distinct is not supported in event-timeline")
  lazy val _id = fieldLong("_id", false)
  lazy val timestamp = fieldDateTime("ts", false)
}

object EventTimelineQuery {
  def apply() = new EventTimelineQuery()
}

class EventTimelineUpdate(update: java.util.Map[String, Object] = new java.util.LinkedHashMap[String, Object](),
                          options: UpdateOptionsBuilder = new UpdateOptionsBuilder, ps: String = "")
  extends Update[EventTimelineCollectionTypes](update, options, ps) {
  lazy val _id = fieldLong("_id", false)
  lazy val timestamp = fieldDateTime("ts", false)
}

object EventTimelineUpdate {
  def apply() = new EventTimelineUpdate()
}

trait EventTimelineCollectionTypes extends CollectionTypes {
  type Row = EventTimelineRow
  type Query = EventTimelineQuery
  type Update = EventTimelineUpdate
}
