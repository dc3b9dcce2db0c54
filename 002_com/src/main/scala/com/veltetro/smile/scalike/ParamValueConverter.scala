/*
 * Maps library value types, bare or inside Some, to JDBC-friendly values before binding:
 * timestamps, SQL dates and times, ObjectId strings and enum ids; other values pass through
 * unchanged.
 */
package com.veltetro.smile.scalike

import com.veltetro.smile.primitive.{CalendarDate, DateTime, JustTime, SmileEnum}
import org.bson.types.ObjectId

object ParamValueConverter {
  def convert(given: Any) = given match {
    case v: DateTime => v.toTimestamp()
    case Some(v: DateTime) => Some(v.toTimestamp())

    case v: CalendarDate => v.toSqlDateAtGMT()
    case Some(v: CalendarDate) => Some(v.toSqlDateAtGMT())

    case v: JustTime => v.toSqlTimeAtGmt()
    case Some(v: JustTime) => Some(v.toSqlTimeAtGmt())

    case v: ObjectId => v.toString
    case Some(v: ObjectId) => Some(v.toString)

    case v: SmileEnum => v.id
    case Some(v: SmileEnum) => Some(v.id)

    // None, and Some holding any other type, fall through here and are returned as given.
    case v: Any => v
  }
}
