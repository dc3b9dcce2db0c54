/*
 * Gives error-entry documents typed, lazily built accessors for the _id, extype, error and
 * timestamp fields, on top of the shared Query base that takes the filter map and ps.
 */
package com.veltetro.smile.eventdb.errorentry

import com.veltetro.smile.mongo.query._
import java.util
import com.veltetro.Smile

class ErrorEntryQuery(query: util.Map[String, Object] = new util.LinkedHashMap[String, Object](), envName: String = Smile.currentEnv.envName, ps: String = "")
    extends Query[ErrorEntryCollectionTypes](query, ps) {

  /**
   * Calling this always throws, so anything asking this query for a collection name fails.
   */
  def collectionName: String = sys.error("distinct is not supported in error-entry")

  lazy val _id = super.fieldLong("_id", false)
  lazy val extype = super.fieldString("extype", false)
  lazy val error = super.fieldString("error", false)
  lazy val timestamp = super.fieldDateTime("timestamp", false)
}

object ErrorEntryQuery {

  def apply() = new ErrorEntryQuery(new util.LinkedHashMap[String, Object]())
}
