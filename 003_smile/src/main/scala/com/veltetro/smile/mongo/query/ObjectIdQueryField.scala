/*
 * Fixes QueryField to ObjectId values and adds before and after as aliases for its comparisons.
 */
package com.veltetro.smile.mongo.query

import com.veltetro.smile._
import com.veltetro.smile.mongo.reader.CollectionTypes

class ObjectIdQueryField[DT <: CollectionTypes](query: Query[DT], result: java.util.Map[String, Object], orderMap: java.util.Map[String, Object], fieldKey: String, nullable: Boolean)
  extends QueryField[DT, ObjectId](query, result, orderMap, fieldKey, nullable) {

  /**
   * Passes the value unchanged to lessThan.
   */
  def before(value: ObjectId): DT#Query = lessThan(value)

  /**
   * Passes the value unchanged to greaterThan.
   */
  def after(value: ObjectId): DT#Query = greaterThan(value)
}
