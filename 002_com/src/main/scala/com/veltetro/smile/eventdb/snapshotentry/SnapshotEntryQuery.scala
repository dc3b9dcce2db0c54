/*
 * Declares the typed, queryable fields of snapshot-entry documents on top of the generic Query;
 * each lazy val binds one document key to a field builder the first time it is used.
 */
package com.veltetro.smile.eventdb.snapshotentry

import com.veltetro.Smile
import com.veltetro.smile.mongo.query.Query
import java.util.{Map => JMap}
import java.util.{LinkedHashMap => JLinkedHashMap}

class SnapshotEntryQuery(query: JMap[String, Object] = new JLinkedHashMap, envName: String = Smile.currentEnv.envName, ps: String = "")
  extends Query[SnapshotEntryCollectionTypes](query, ps) {
  /**
   * Any call throws a RuntimeException carrying this message.
   */
  def collectionName: String = sys.error("distinct is not supported in snapshot-entry")

  lazy val _id = fieldId("_id", false)
  lazy val view = fieldString("view", false)
  lazy val seqNo = fieldLong("seqNo", false)
  lazy val timestamp = fieldDateTime("timestamp", false)
  lazy val triedAt = fieldDateTime("triedAt", false)
  lazy val stopReason = fieldString("stopReason", false)
}
object SnapshotEntryQuery {
  def apply() = new SnapshotEntryQuery()
}
