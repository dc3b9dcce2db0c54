/*
 * Models a closed range of calendar dates with both ends included, and Month and Year extend it.
 * The constructor rejects null ends and an end before the start, so every instance holds at least
 * one day. Membership checks, length and the day list all count the end date.
 */
package com.veltetro.smile.primitive

object DateInterval {

  def apply( start : CalendarDate, end : CalendarDate ) = new DateInterval( start, end )
  def inclusive( start : CalendarDate, end : CalendarDate ) = {
    new DateInterval( start, end )
  }

  def startingFrom( start : CalendarDate, length : Period ) = {
    // Taking off one day makes the interval span exactly length: if start + length falls on Feb 1,
    // the end is Jan 31.
    inclusive( start, ( start + length ).plusDays( -1 ) )
  }
}

class DateInterval( val start : CalendarDate, val end : CalendarDate ) {
  
  require( start != null )
  require( end != null )
  require( start <= end )
  
  def covers( date : CalendarDate ) : Boolean = {
    date >= start && date <= end
  }
  
  def covers( interval : DateInterval ) : Boolean = {
    ( this covers interval.start ) && ( this covers interval.end )
  }
  
  def lengthInDays : Int = {
    val startTime = start.toUtilDateAtGMT.getTime
    // Measuring up to the day after end counts both ends, so an interval whose start equals its
    // end has length 1 and diffInDays 0.
    val endTime = end.plusDays( 1 ).toUtilDateAtGMT.getTime
    val diffMillis = endTime - startTime
    ( diffMillis / JustTime.MS_IN_A_DAY ).toInt
  }
  
  def diffInDays() : Int = lengthInDays - 1
  
  def dateList : List[CalendarDate] = {
    val ret = scala.collection.mutable.ListBuffer.empty[ CalendarDate ]
    var date = start
    while( date <= end ) {
      ret += date
      date = date.nextDay
    }
    ret.toList
  }
  
}
