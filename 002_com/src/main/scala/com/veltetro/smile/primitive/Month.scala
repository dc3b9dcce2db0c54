/*
 * Represents a calendar month as a DateInterval. The companion builds the month for a given year,
 * or the current month as seen from the local zone, India, GMT or a given time zone.
 */
package com.veltetro.smile.primitive

import java.util

object Month {
  def of( year : Int, month : Int ) = new Month( year, month )
  def ofCurrentYear( month : Int ) = new Month( CalendarDate.todayAtLocal.year, month )
  def currentAt(timezone : util.TimeZone) = {
    val today = CalendarDate.todayAt(timezone)
    new Month(today.year, today.month)
  }
  def currentAtLocal() = {
    val today = CalendarDate.todayAtLocal
    new Month(today.year, today.month)
  }
  def currentAtIndia() = {
    val today = CalendarDate.todayAtIndia
    new Month(today.year, today.month)
  }
  def currentAtGMT() = {
    val today = CalendarDate.todayAtGMT
    new Month(today.year, today.month)
  }
}

case class Month( val year : Int, val month : Int )
  extends DateInterval( new CalendarDate(year, month, 1), new CalendarDate(year, month, 1).plusMonths(1).previousDay ) {
  def MMM : String = start.toString( "MMM" )
}
