/*
 * Binds UpdateField to ObjectId values, passing every constructor argument straight through and
 * adding no members.
 */
package com.veltetro.smile.mongo.query

import com.veltetro.smile._
import com.veltetro.smile.mongo.reader.CollectionTypes

class ObjectIdUpdateField[DT <: CollectionTypes](update: Update[DT], result: java.util.Map[String, Object], fieldKey: String, nullable: Boolean)
  extends UpdateField[DT, ObjectId](update, result, fieldKey, nullable) {
}
