/*
 * Builds a MongoDB update document for snapshot entries, binding each document key to a typed
 * update field through the inherited field helpers over the shared update map. The options and ps
 * values pass straight to Update. The defaults start from an empty insertion-ordered
 * LinkedHashMap, so apply yields a fresh, empty update on each call.
 */
package com.veltetro.smile.eventdb.snapshotentry

import com.veltetro.smile.mongo.query.{StringUpdateField, DateTimeUpdateField, LongUpdateField, IdUpdateField}
import com.veltetro.smile.mongo.query.{Update, UpdateOptionsBuilder}

class SnapshotEntryUpdate(update: java.util.Map[String, Object] = new java.util.LinkedHashMap[String, Object](),
                    options: UpdateOptionsBuilder = new UpdateOptionsBuilder, ps: String = "")
  extends Update[SnapshotEntryCollectionTypes](update, options, ps) {

  /**
   * Key names here match the Scala member names one to one, unlike event-timeline, which stores
   * timestamp as ts.
   */
  lazy val _id: IdUpdateField[SnapshotEntryCollectionTypes] = fieldId("_id", false)
  lazy val view: StringUpdateField[SnapshotEntryCollectionTypes] = fieldString("view", false)
  lazy val seqNo: LongUpdateField[SnapshotEntryCollectionTypes] = fieldLong("seqNo", false)
  lazy val timestamp: DateTimeUpdateField[SnapshotEntryCollectionTypes] = fieldDateTime("timestamp", false)
  lazy val triedAt: DateTimeUpdateField[SnapshotEntryCollectionTypes] = fieldDateTime("triedAt", false)
  lazy val stopReason: StringUpdateField[SnapshotEntryCollectionTypes] = fieldString("stopReason", false)
}

object SnapshotEntryUpdate {
  def apply() = new SnapshotEntryUpdate()
}
