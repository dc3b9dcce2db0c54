/*
 * Opens MongoDB databases for named stream modules using each module's configuration. Three
 * Memo-wrapped functions each find the module in SmileModule.streamModuleNodes. They read its
 * host, port and database name under the "store", "source.store" or "alternate.source.store" keys,
 * create a MongoClient and return its database. The public getters apply those functions, and
 * getSourceOrAlternativeDB combines the source and alternate lookups: it probes the source and
 * falls back to the alternate when the probe fails.
 */
package com.veltetro.smile.stream

import com.veltetro.Smile
import com.veltetro.smile.{Memo, SmileModule, smileLogger}
import com.mongodb.MongoClient
import com.mongodb.client.MongoDatabase
import org.bson.Document

import scala.util.{Failure, Success, Try}

object StreamMongoGateway {
  def getDB(moduleName: String): MongoDatabase = {
    memoDbByModuleName(moduleName)
  }

  lazy val memoDbByModuleName: Memo[String, MongoDatabase] = new Memo[String, MongoDatabase](
    moduleName => {
      // Option.get on the find result throws NoSuchElementException when no stream module has this
      // name, so callers must pass a configured module name.
      val moduleConf = SmileModule.streamModuleNodes.find(_.name == moduleName).get.conf
      val host = moduleConf.getStringMust("store.host")
      val port = moduleConf.getIntMust("store.port")
      val dbName = moduleConf.getStringMust("store.dbName")
      val x = new MongoClient(host, port)
      val ret = x.getDatabase(dbName)
      if (Smile.isServerMode) {
        smileLogger.info("created a mongo connection to store for " + moduleName)
      }
      ret
    })

  lazy val memoSourceDbByModuleName: Memo[String, MongoDatabase] = new Memo[String, MongoDatabase](
    moduleName => {
      val moduleConf = SmileModule.streamModuleNodes.find(_.name == moduleName).get.conf
      val host = moduleConf.getStringMust("source.store.host")
      val port = moduleConf.getIntMust("source.store.port")
      val dbName = moduleConf.getStringMust("source.store.dbName")
      val x = new MongoClient(host, port)

      val ret = x.getDatabase(dbName)
      if (Smile.isServerMode) {
        smileLogger.info("created a mongo connection to source store for " + moduleName)
      }
      ret
    })

  lazy val memoAlternateSourceDbByModuleName: Memo[String, Option[MongoDatabase]] = new Memo[String, Option[MongoDatabase]](
    moduleName => {
      val moduleConf = SmileModule.streamModuleNodes.find(_.name == moduleName).get.conf
      // The Option comprehension yields None when any of host, port or dbName is absent, and then
      // no client is created, so a module needs no alternate source settings.
      for {
        host <- moduleConf.getString("alternate.source.store.host")
        port <- moduleConf.getInt("alternate.source.store.port")
        dbName <- moduleConf.getString("alternate.source.store.dbName")
      } yield {
        val x = new MongoClient(host, port)

        val ret = x.getDatabase(dbName)
        if (Smile.isServerMode)
          smileLogger.info("created a mongo connection to alternate source store for " + moduleName)
        ret
      }
    })

  def getSourceDB(moduleName: String): MongoDatabase = {
    memoSourceDbByModuleName(moduleName)
  }

  def getAlternateSourceDB(moduleName: String): Option[MongoDatabase] = {
    memoAlternateSourceDbByModuleName(moduleName)
  }

  /**
    * will first try to connect to the actual source database.
    * if it is not available, the source gateway is gonna return the backup(alternative) source database.
    */
  def getSourceOrAlternativeDB(moduleName: String): MongoDatabase = {
    val sourceDB = getSourceDB(moduleName)
    val alternative = getAlternateSourceDB(moduleName)
    // With no alternate configured there is nothing to fall back to, so the source is returned
    // without the buildInfo probe.
    if (alternative.isEmpty)
      sourceDB
    else {
      val sourceAvailable = Try {
        // buildInfo serves only as a reachability check; any exception it throws is caught by Try
        // as a Failure and selects the alternate.
        sourceDB.runCommand(new Document("buildInfo", 1))
        sourceDB
      }
      sourceAvailable match {
        case Success(db) => db
        case Failure(e) => {
          smileLogger.info("not able to connect source db ; trying alternative source db. ")
          // This get cannot fail, because the empty case already returned above.
          alternative.get
        }
      }
    }
  }

}

/**
  * Builds an event from its type name and stored document.
  */
trait EventResolver {
  def resolveEvent(etype: String, data: Document): Event
}
