package com.veltetro.smile.eventdb.evententry

import com.mongodb.client.MongoDatabase
import org.bson.Document

import com.veltetro.Smile
import com.veltetro.smile._
import com.veltetro.smile.mongo._
import com.veltetro.smile.mongo.reader._
import com.veltetro.smile.mongo.query._
import com.veltetro.smile.stream._

/**
 *  Data class for a row in the event-entry collection
 */
case class EventEntryRow(
  _id: Long = AbsentValue.LongAbsentValue,
  etype: String = null,      // field name is "et"
  data: Document = null,     // field name is "dt"
  tag: Option[Document] = None,      // field name is "tg"
  timestamp: DateTime = null // field name is "ts"
) extends RowObject {

  // Constructor that takes DocumentWrapper
  def this(wrapper: DocumentWrapper) = this(
    wrapper.getLong("_id"),
    wrapper.getString("et"),
    wrapper.getDocument("dt"),
    wrapper.getDocumentOption("tg"),
    wrapper.getDateTime("ts")
  )

  // Constructor that takes mongoDB document
  def this(document: Document) = this(new DocumentWrapper(document))

  /**
   * Method to convert data object to mongo Document
   */
  def toDocument: Document = {
    val ret: Document = new Document
    val wrapper = new DocumentWrapper(ret)

    // These keys must match the ones read in the DocumentWrapper constructor and those used by
    // EventEntryQuery and EventEntryUpdate.
    wrapper.putLong("_id", _id) // This is Long type
    wrapper.putString("et", etype)
    wrapper.putDocument("dt", data)
    wrapper.putDocumentOption("tg", tag)
    wrapper.putDateTime("ts", timestamp)

    ret
  }

  /**
   *  Method to convert data object to string
   */
  override def toString: String = {
    s"EventEntryRow(" +
      s"_id=${_id.toString}" +
      "," +
      s"etype=${ if(etype == null) "null" else etype.toString}" +
      "," +
      s"data=${ if(data == null) "null" else data.toString}" +
      "," +
      s"tag=${ if(tag == null) "null" else tag.toString}" +
      "," +
      s"timestamp=${ if(timestamp == null) "null" else timestamp.toString}" +
      ")"
  }
}

/**
 * Reader class for event-entry collection
 */
object EventEntryReader {
  // Factory to create default reader from the ModuleName
  def apply(moduleName: String) : EventEntryReader = {
    // The collection name is the module name plus a fixed suffix, e.g. "orders" gives
    // "orders-event-entry"; EventEntryWriter builds the same name and must stay in step.
    val collectionName = moduleName + "-event-entry"
    new EventEntryReader(StreamMongoGateway.getDB(moduleName), collectionName)
  }

  // Method to create index on etype field.
  def createIndexEtype(moduleName: String): Unit = {
    val document = new Document() // Vanilla mongo document
    // The value 1 makes the index on "et" ascending.
    document.put("et", Integer.valueOf(1))
    val collection = EventEntryReader(moduleName).collection

    val options = new com.mongodb.client.model.IndexOptions()
    // The index is named "et" so that dropIndexEtype can drop it by name; change both together.
    options.name("et")

    collection.createIndex(document, options)
  }

  // Method to drop index on etype field.
  def dropIndexEtype(moduleName: String): Unit = {
    val collection = EventEntryReader(moduleName).collection
    // This name must match the one set in createIndexEtype, or the drop finds no index.
    collection.dropIndex("et")
  }
}

class EventEntryReader(db: MongoDatabase, collectionName: String)
  extends MongoReader [EventEntryCollectionTypes](db, collectionName) {
}

/**
 * Writer class for event-entry collection
 */
object EventEntryWriter {
  // Factory to create default writer from the ModuleName
  def apply(moduleName: String) : EventEntryWriter = {
    // Same naming rule as EventEntryReader.apply, so writer and reader use one collection.
    val collectionName = moduleName + "-event-entry"
    new EventEntryWriter(StreamMongoGateway.getDB(moduleName), collectionName)
  }
}

class EventEntryWriter(val db: MongoDatabase, collectionName: String)
  extends MongoWriter [EventEntryCollectionTypes](db, collectionName) {
}

/**
 *   Query class for EventEntry collection.
 */
class EventEntryQuery(
  query: java.util.Map[String, Object] = new java.util.LinkedHashMap[String, Object],
  envName: String = Smile.currentEnv.envName,
  ps: String = ""
) extends Query[EventEntryCollectionTypes](query, ps) {

  def collectionName: String = {
    // Any call always throws a RuntimeException via sys.error, so anything that needs this
    // collection name (such as distinct) fails for event-entry queries.
    sys.error("distinct is not supported in event-entry")
  }

  lazy val _id = fieldLong("_id", false)
  lazy val etype = fieldString("et", false) // NOTE: change field name
  lazy val data = fieldDocument("dt", false)  // NOTE: change field name
  lazy val tag = fieldDocument("tg", false)  // NOTE: change field name
  lazy val timestamp = fieldDateTime("ts", false)  // NOTE: change field name

}

object EventEntryQuery {
  def apply(): EventEntryQuery = new EventEntryQuery()
}

/**
 *   Update class for EventEntry collection.
 */
class EventEntryUpdate(
  update: java.util.Map[String, Object] = new java.util.LinkedHashMap[String, Object],
  options: UpdateOptionsBuilder = new UpdateOptionsBuilder(),
  ps: String = ""
) extends Update[EventEntryCollectionTypes](update, options, ps) {

  lazy val _id = fieldLong("_id", false)
  lazy val etype = fieldString("et", false) // NOTE: change field name
  lazy val data = fieldDocument("dt", false)  // NOTE: change field name
  lazy val tag = fieldDocument("tg", false)  // NOTE: change field name
  lazy val timestamp = fieldDateTime("ts", false)  // NOTE: change field name
}

object EventEntryUpdate {
  def apply(): EventEntryUpdate = new EventEntryUpdate()
}

// Trait which ties together the three classes
trait EventEntryCollectionTypes extends CollectionTypes {
  /**
   * These bind the row, query and update types used by MongoReader and MongoWriter.
   */
  type Row = EventEntryRow
  type Query = EventEntryQuery
  type Update = EventEntryUpdate
}
