/*
 * Repeats the query's four field accessors on the shared Update base, so the same error-entry
 * fields can be written through an update map.
 */
package com.veltetro.smile.eventdb.errorentry

import java.util

import com.veltetro.smile.mongo.query._

class ErrorEntryUpdate(update: util.Map[String, Object] = new util.LinkedHashMap[String, Object](), options: UpdateOptionsBuilder = new UpdateOptionsBuilder, ps: String = "")
  extends Update[ErrorEntryCollectionTypes](update, options, ps) {

  lazy val _id = super.fieldLong("_id", false)
  lazy val extype = super.fieldString("extype", false)
  lazy val error = super.fieldString("error", false)
  lazy val timestamp = super.fieldDateTime("timestamp", false)
}

object ErrorEntryUpdate {

  /**
   * Starts with an empty update map, a fresh options builder and an empty ps.
   */
  def apply(): ErrorEntryUpdate = new ErrorEntryUpdate(new util.LinkedHashMap[String, Object]())
}
