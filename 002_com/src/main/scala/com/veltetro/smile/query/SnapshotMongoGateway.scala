/*
 * Gives lazy access to the snapshot MongoDB database, built from the snapshot host, port and
 * dbName settings on first use. It creates or drops an ascending compound index on view and seqNo,
 * named viewSeq, on each collection whose name ends in "-snapshot-entry". That index matches the
 * lookups by view ordered by seqNo in SnapshotReader.
 */
package com.veltetro.smile.query

import com.veltetro.Smile
import com.mongodb.MongoClient
import com.mongodb.client.MongoDatabase
import org.bson.Document

import scala.collection.JavaConverters._

object SnapshotMongoGateway {
  lazy val db: MongoDatabase = {
    val moduleConf = Smile.conf
    val host = moduleConf.getStringMust("snapshot.host")
    val port = moduleConf.getIntMust("snapshot.port")
    val dbName = moduleConf.getStringMust("snapshot.dbName")
    new MongoClient(host, port).getDatabase(dbName)
  }

  def createIndices(): Unit = {
    val document = new Document()
    document.put("view", 1)
    document.put("seqNo", 1)

    // The collection list is read at call time, so snapshot collections created later need another
    // call.
    db.listCollectionNames().asScala.filter(_.endsWith("-snapshot-entry")).foreach(collectionName => {
      println("creating index for snapshot collection : " + collectionName)
      val collection = db.getCollection(collectionName)
      val options = new com.mongodb.client.model.IndexOptions().name("viewSeq")
      collection.createIndex(document, options)
    })
  }

  def dropIndices(): Unit = {
    db.listCollectionNames().asScala.filter(_.endsWith("-snapshot-entry")).foreach(collectionName => {
      println("dropping index for snapshot collection : " + collectionName)
      val collection = db.getCollection(collectionName)
      // Dropping uses the name given in createIndices, so the two must stay in step.
      collection.dropIndex("viewSeq")
    })
  }
}
