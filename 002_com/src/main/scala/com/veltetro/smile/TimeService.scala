/*
 * Supplies the current date and time behind a trait so callers fetch it through injection instead
 * of calling the date classes directly.
 */
package com.veltetro.smile

import java.util.TimeZone

/**
 * Gives the current date and time, e.g. TimeService.todayAt(TimeZone...)
 */
trait TimeService {
  def todayAt(timezone : TimeZone) : CalendarDate
  def todayAtGMT: CalendarDate
  def todayAtLocal: CalendarDate
  def todayAtIndia: CalendarDate
  def now : DateTime
}

/**
 * Passes each call straight to the CalendarDate and DateTime companions; SmileCoreBinder binds it
 * as the Singleton TimeService.
 */
class SmileTimeService extends TimeService {
  override def todayAt(timezone: TimeZone): CalendarDate = CalendarDate.todayAt(timezone)

  override def todayAtGMT: CalendarDate = CalendarDate.todayAtGMT

  override def todayAtLocal: CalendarDate = CalendarDate.todayAtLocal

  override def todayAtIndia: CalendarDate = CalendarDate.todayAtIndia

  override def now = DateTime.now
}
