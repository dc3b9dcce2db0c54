package com.veltetro.smile.mongo

import com.mongodb.client.MongoDatabase

trait MongoMeta {
  /**
   * the name of this module
   */
  def moduleName: String

  /**
   * map of all the model name for this module with their corresponding database collection names
   */
  def collectionNameMap: Map[String, String]

  /**
   * get a access to the underlying database store
   */
  def gateway: MongoGateway

  /**
   * the mongo db representing the module's underlying database
   */
  lazy val db: MongoDatabase = gateway.getDb

  /**
   * all the collection names used by this module
   */
  lazy val collectionNames = collectionNameMap.keySet

  /**
   * all the database collection names used by this module
   */
  lazy val dbCollectionNames = collectionNameMap.values.toSet

  def drop(collectionName: String): Unit = {
    // collectionName is a model name, a key of collectionNameMap, not the database collection
    // name. An unknown name fails through error before the database is touched, because the
    // getOrElse default is only evaluated when the key is missing.
    val dbCollectionName = collectionNameMap.getOrElse(collectionName, com.veltetro.smile.error(s"collection name :$collectionName not found in module $moduleName"))
    db.getCollection(dbCollectionName).drop()
  }

  def ensureAllIndices(): Unit

  def ensureIndices(collectionName: String): Unit

  def dropIndices(collectionName: String): Unit = {
    // This uses the same model-name lookup and failure as drop.
    val dbCollectionName = collectionNameMap.getOrElse(collectionName, com.veltetro.smile.error(s"collection name :$collectionName not found in module $moduleName"))
    db.getCollection(dbCollectionName).dropIndexes()
  }

  def dropAllIndices(): Unit = {
    // This iterates the mapped database names as a set, so a collection mapped by several model
    // names has its indexes dropped once.
    dbCollectionNames.foreach(dbcn => db.getCollection(dbcn).dropIndexes())
  }
}
