/*
 * Adapts smile's DateTime, CalendarDate, JustTime and Id values to scalikejdbc ParameterBinder so
 * they fill JDBC placeholders, and gives shorthand BSON Document constructors. Each binder keeps
 * its value and writes it at the index scalikejdbc passes when binding.
 */
package com.veltetro

import java.sql.PreparedStatement

import com.veltetro.smile.primitive.{CalendarDate, DateTime, JustTime}
import com.veltetro.smile.Id
import org.bson.Document
import scalikejdbc.ParameterBinder

class DateTimeBinder(val value: DateTime) extends ParameterBinder {
  override def apply(stmt: PreparedStatement, idx: Int): Unit =
    stmt.setTimestamp(idx, value.toTimestamp)
}

class CalendarDateBinder(val value: CalendarDate) extends ParameterBinder {
  override def apply(stmt: PreparedStatement, idx: Int): Unit =
    stmt.setDate(idx, value.toSqlDateAtGMT)
}

class JustTimeBinder(val value: JustTime) extends ParameterBinder {
  override def apply(stmt: PreparedStatement, idx: Int): Unit =
    stmt.setTime(idx, value.toSqlTimeAtGmt)
}

class IdBinder(val value: Id) extends ParameterBinder {
  override def apply(stmt: PreparedStatement, idx: Int): Unit =
    // Ids are bound as text through toString, so the target column must accept a string.
    stmt.setString(idx, value.toString)
}

object DocumentObject {
  def apply(): Document = new Document()

  def apply(key: String, value: Any): Document = new Document(key, value)

  def apply(map: java.util.Map[String, Object]): Document = new Document(map)

  /**
   * Malformed JSON makes Document.parse throw rather than return an empty Document.
   */
  def parse(jsonString: String): Document = Document.parse(jsonString)
}
