package com.veltetro.smile.mongo.reader

import com.mongodb.WriteConcern
import com.mongodb.client.MongoDatabase
import com.mongodb.client.model.{FindOneAndReplaceOptions, UpdateOptions}
import org.bson.Document

import scala.collection.JavaConverters._
import com.veltetro.smile.mongo.query.{Query, QueryBuilder, UpdateBuilder}

// This trait helps to centralize definition of all types used in both Query, Row Update, Schema
// So they can be override in one definition
trait CollectionTypes
{
  // QueryBuilder is almost the same as Query with type DT
  type Query  <: QueryBuilder
  type Row    <: RowObject
  type Update <: UpdateBuilder
}

/**
 * Anything the writer stores must render itself as a BSON Document; save reads the _id key from
 * that document.
 */
trait RowObject
{
  def toDocument : org.bson.Document
}

class MongoWriter[DT <: CollectionTypes]( val database: MongoDatabase, val collectionName : String )
{
  /**
   * Resolved on first use, so building a writer makes no database call.
   */
  lazy val collection = database.getCollection( collectionName )

  def save(dataObject: DT#Row, writeConcern: WriteConcern = WriteConcern.ACKNOWLEDGED) : Unit = {
    val id = dataObject.toDocument.get( "_id" )
    val q = new Document( "_id", id )
    // A row with no _id, or a null one, is inserted and the driver assigns an id; otherwise the
    // document with that _id is replaced, or inserted when none exists because of upsert.
    if( id == null ) {
      insert( dataObject, writeConcern )
    } else {
      collection.withWriteConcern(writeConcern).findOneAndReplace( q, dataObject.toDocument, new FindOneAndReplaceOptions().upsert(true) )
    }
  }

  def insert( dataObject: DT#Row, writeConcern: WriteConcern = WriteConcern.ACKNOWLEDGED ) : Unit = {
    collection.withWriteConcern(writeConcern).insertOne( dataObject.toDocument )
  }

  def insertMany( dataObjects: DT#Row* )(writeConcern: WriteConcern = WriteConcern.ACKNOWLEDGED) : Integer = {
    val documents = List( dataObjects: _* ).map( dt => dt.toDocument ).asJava
    // An empty input skips the driver call and returns 0; otherwise the result is the number of
    // rows passed in, not a server count.
    if( !documents.isEmpty() )
      collection.withWriteConcern(writeConcern).insertMany( documents )

    dataObjects.length
  }

  def remove(query: Query[DT], writeConcern: WriteConcern = WriteConcern.ACKNOWLEDGED ) : Integer = {
    // The server's deleted count is a Long narrowed to Int.
    collection.withWriteConcern(writeConcern).deleteMany(query.toDocument).getDeletedCount.toInt
  }

  def drop(): Unit = collection.drop()

  def init(): Unit = {
    drop()
    collection.count
  }

  // updateone - Updates a single document within the collection based on the filter.
  // updatemany - Updates multiple documents within the collection based on the filter.

  def updateOne(query: Query[DT], update: DT#Update, writeConcern: WriteConcern = WriteConcern.ACKNOWLEDGED) : Int = {
    // Both guards return 0 without contacting the server when the builder marks itself skipped or
    // builds nothing.
    if( update.updateSkipped )
      return 0

    if( update.build().isEmpty() )
      return 0

    collection.withWriteConcern(writeConcern).updateOne( query.toDocument, update.toDocument ).getModifiedCount.toInt
  }

  def upsertOne(query: Query[DT], update: DT#Update, writeConcern: WriteConcern = WriteConcern.ACKNOWLEDGED) : Int = {
    if( update.updateSkipped )
      return 0

    if( update.build().isEmpty() )
      return 0

    // With upsert, a newly inserted document counts as upserted, not modified, so that case
    // returns 0.
    collection.withWriteConcern(writeConcern).updateOne( query.toDocument, update.toDocument, new UpdateOptions().upsert(true) ).getModifiedCount.toInt
  }

  def updateMulti(query: Query[DT], update: DT#Update, writeConcern: WriteConcern = WriteConcern.ACKNOWLEDGED) : Int = {
    if( update.updateSkipped )
      return 0

    if( update.build().isEmpty() )
      return 0

    collection.withWriteConcern(writeConcern).updateMany( query.toDocument, update.toDocument ).getModifiedCount.toInt
  }
}
