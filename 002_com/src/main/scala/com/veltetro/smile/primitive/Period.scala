/*
 * Represents a calendar offset as separate day, month and year counts that are never normalized
 * into one another. It shifts CalendarDate values through a GMT java.util.Calendar.
 */
package com.veltetro.smile.primitive

import java.util.Calendar

object Period {
  lazy val NONE = days(0)

  def days(howMany: Int): Period = {
    Period(howMany, 0, 0)
  }

  /**
   * No week field exists: weeks(2) is Period(14, 0, 0).
   */
  def weeks(howMany: Int): Period = {
    Period(7*howMany, 0, 0)
  }

  def months(howMany: Int): Period = {
    Period(0, howMany, 0)
  }

  def years(howMany: Int): Period = {
    Period(0, 0, howMany)
  }
}

case class Period(days: Int, months: Int, years: Int) {

  def +(other: Period) : Period = {
    val days: Int = this.days + other.days
    val months: Int = this.months + other.months
    val years: Int = this.years + other.years
    Period(days, months, years)
  }

  def -(other: Period) : Period = {
    val days: Int = this.days - other.days
    val months: Int = this.months - other.months
    val years: Int = this.years - other.years
    Period(days, months, years)
  }

  def *(times: Int) : Period = {
    Period(days*times, months*times, years*times)
  }

  /**
   * Units are applied days first, then months, then years, so order matters at month ends: 31
   * January plus Period(1, 1, 0) becomes 1 February, then 1 March; adding the month first would
   * give the end of February, then the next day.
   */
  def addedTo(day: CalendarDate): CalendarDate = {
    val calendar: Calendar = day.toCalendarAtGMT
    calendar.add(Calendar.DAY_OF_MONTH, days)
    calendar.add(Calendar.MONTH, months)
    calendar.add(Calendar.YEAR, years)
    calendar.getTimeInMillis  // recompute ms so other calendar fields are recalculated
    CalendarDate.fromAtGmt(calendar)
  }

  def subtractedFrom(day: CalendarDate): CalendarDate = {
    val calendar: Calendar = day.toCalendarAtGMT
    calendar.add(Calendar.DAY_OF_MONTH, -days)
    calendar.add(Calendar.MONTH, -months)
    calendar.add(Calendar.YEAR, -years)
    calendar.getTimeInMillis // recompute ms so other calendar fields are recalculated
    CalendarDate.fromAtGmt(calendar)
  }

  def startingFrom(start: CalendarDate): DateInterval = {
    DateInterval.startingFrom(start, this)
  }

  /**
   * Period(0, 2, 1) prints as "1 years 2 months"; any period equal to Period(0, 0, 0) prints as
   * "Empty Period".
   */
  override def toString = {
    if (this == Period.NONE) {
      "Empty Period"
    } else {
      var ret: String = ""
      if (years != 0) {
        ret +=  years + " years"
      }
      if (months != 0) {
        ret += " " + months + " months"
      }
      if (days != 0) {
        ret += " " + days + " days"
      }
      ret
    }
  }
}
