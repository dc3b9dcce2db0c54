/*
 * Represents a time of day with no date as a count of milliseconds since midnight, held in a case
 * class that checks its range when built. The companion builds values from field numbers, from
 * "HH:MM:SS[.mmm]" text, or from a Calendar, Date or java.sql.Time read in a chosen zone. Every
 * path ends in the four-field from, which checks each field and folds them into milliseconds. The
 * arithmetic methods wrap around midnight, and toSqlTimeAt turns the value back into a
 * java.sql.Time.
 */
package com.veltetro.smile.primitive

import java.sql.Time
import java.util.{Calendar, TimeZone, Date}

object JustTime {

  def atMidNight: JustTime = from( 0, 0, 0, 0 )
  def atMidDay: JustTime = from( 12, 0, 0, 0 )

  /**
   * 86,400,000, the exclusive upper bound for msec.
   */
  val MS_IN_A_DAY = 24*60*60*1000

  implicit object JustTimeOrdering extends Ordering[JustTime] {
    /**
     * Orders by msec alone, so earlier in the day sorts first.
     */
    def compare( first: JustTime, second: JustTime ): Int = if( first.msec < second.msec ) -1 else if( first.msec > second.msec )  1  else 0
  }

  /**
   * Reads the current wall-clock fields in the given zone and drops the date.
   */
  def nowAt( timeZone: TimeZone ) = {
    val calendar = Calendar.getInstance( timeZone )
    val hr = calendar.get( Calendar.HOUR_OF_DAY )
    val min = calendar.get( Calendar.MINUTE )
    val sec = calendar.get( Calendar.SECOND )
    val ms = calendar.get( Calendar.MILLISECOND )

    from( hr, min, sec, ms )
  }

  def from( hour: Int, min: Int, sec: Int, msec: Int ) : JustTime = {

    require( hour >=0 && hour < 24 )
    require( min >=0 && min < 60 )
    require( sec >=0 && sec < 60 )
    require( msec >=0 && msec < 1000 )

    // For example, 09:05:07.000 gives ((9*60+5)*60+7)*1000 = 32,707,000.
    new JustTime( ( ( ( hour * 60 + min ) * 60 ) + sec ) * 1000 + msec )
  }

  def fromHM( hmTime: String ) : JustTime = fromHMS( hmTime + ":00" )

  /**
   * Input that already has a ".mmm" part ends up with two dots and fails in from.
   */
  def fromHMS( time: String ) : JustTime = from( time + ".000" )

  // expects "HH:MM:SS" with an optional ".mmm" suffix
  def from( time: String ) : JustTime = {
    val parts = time.trim().split("\\.")
    // With no fractional part the milliseconds default to "0". More than one dot leaves too many
    // parts, and the pattern match throws a MatchError.
    val Array(rest, msec) = if( parts.length == 1 ) Array(parts(0), "0") else parts
    val Array(h,m,s) = rest.split(":")

    from( h.toInt, m.toInt, s.toInt, msec.toInt )
  }

  /**
   * Converts through a GMT calendar so that the zone offset is applied only once, in the Calendar
   * overload.
   */
  def fromAt( stime: java.sql.Time, timeZone: TimeZone ) : JustTime = {
    val calendar = Calendar.getInstance( TimeZone.getTimeZone( "GMT" ) )
    calendar.setTimeInMillis( stime.getTime )

    fromAt( calendar, timeZone )
  }

  def fromAtGmt( stime: java.sql.Time ) : JustTime = fromAt( stime, TimeZone.getTimeZone( "GMT" ) )
  def fromAtLocal( stime: java.sql.Time ) : JustTime = fromAt( stime, TimeZone.getDefault() )

  def fromAt( date: Date, timeZone: TimeZone ): JustTime = {
    val calendar = Calendar.getInstance( TimeZone.getTimeZone( "GMT" ) )
    calendar.setTimeInMillis( date.getTime )

    fromAt( calendar, timeZone )
  }

  def fromAtGmt( date: Date ) : JustTime = fromAt( date, TimeZone.getTimeZone( "GMT" ) )
  def fromAtLocal( date: Date ) : JustTime = fromAt( date, TimeZone.getDefault )

  def nowAtGmt = nowAt( TimeZone.getTimeZone( "GMT" ) )
  def nowAtLocal = nowAt( TimeZone.getDefault() )

  // shifts the instant by the zone's offset and reads the fields in GMT
  def fromAt( calendar: Calendar, timezone: TimeZone ): JustTime = {
    require( calendar != null )
    val timeSinceEpoch = calendar.getTimeInMillis
    // The offset is taken at that instant, so daylight saving is counted. For example, 10:00 GMT
    // in Asia/Kolkata (+5:30) reads as 15:30.
    val offSet = timezone.getOffset( timeSinceEpoch )
    val temp: Calendar = Calendar.getInstance( TimeZone.getTimeZone( "GMT" ) )
    temp.setTimeInMillis( timeSinceEpoch + offSet )
    temp.getTimeInMillis

    val hour = temp.get( Calendar.HOUR_OF_DAY )
    val min = temp.get( Calendar.MINUTE )
    val sec = temp.get( Calendar.SECOND )
    val msec = temp.get( Calendar.MILLISECOND )

    from( hour, min, sec, msec )
  }

  def fromAtGmt( calendar: Calendar ) : JustTime = fromAt( calendar, TimeZone.getTimeZone( "GMT" ) )

  def fromAtLocal( calendar: Calendar ) : JustTime = fromAt( calendar, TimeZone.getDefault() )

  def fromAtIndia( calendar: Calendar ) : JustTime = {
    fromAt( calendar, TimeZone.getTimeZone( "Asia/Kolkata" ) )
  }

}

case class JustTime (
                      msec: Int // ms from midnight
                      ) extends Ordered[ JustTime ] // Ordered gives < > <= >= operators
{
  // Construction fails with IllegalArgumentException unless 0 <= msec < MS_IN_A_DAY.
  require( msec >= 0 )
  require( msec < JustTime.MS_IN_A_DAY )

  def compare(that: JustTime): Int = {
    import JustTime.JustTimeOrdering._
    JustTime.JustTimeOrdering.compare( this, that )
  }

  def plusMS( mseconds: Int   ) : JustTime = {
    // Wraps past midnight: 23:00 plus two hours gives 90,000,000 % 86,400,000 = 3,600,000, which
    // is 01:00.
    val newMSec = ( msec + mseconds ) % JustTime.MS_IN_A_DAY
    JustTime( newMSec )
  }

  def minusMS( mseconds: Int   ) : JustTime = {
    // Adding a full day first keeps the dividend non-negative. For example, 00:00:01 minus two
    // seconds gives (1000 - 2000 + 86,400,000) % 86,400,000, which is 23:59:59.
    val newMSec = ( msec - mseconds + JustTime.MS_IN_A_DAY ) % JustTime.MS_IN_A_DAY
    JustTime( newMSec )
  }

  def plusSeconds( seconds: Int ) : JustTime = plusMS ( seconds * 1000 )
  def minusSeconds( seconds: Int ) : JustTime = minusMS ( seconds * 1000 )

  def plusMinutes( minutes: Int ) : JustTime  = plusSeconds( minutes * 60 )
  def minusMinutes( minutes: Int ) : JustTime  = minusSeconds( minutes * 60 )

  def plusHours( hours: Int ) : JustTime = plusMinutes( hours * 60 )
  def minusHours( hours: Int ) : JustTime = minusMinutes( hours * 60 )

  def getJustMS = msec % 1000
  def getJustSeconds = ( msec / 1000 ) % 60
  def getJustMinutes = ( msec / ( 60 * 1000 ) ) % 60
  def getJustHours = ( msec / ( 60 * 60 * 1000 ) ) % 24

  def atBeginningMinute = JustTime.from( getJustHours, getJustMinutes, 0, 0 )

  /**
   * Rebuilding with the milliseconds set to zero and then dividing gives whole seconds since
   * midnight. For example, 01:02:03.500 gives 3723.
   */
  def getSecondsElaspedForTheDay = ( JustTime.from( getJustHours, getJustMinutes, getJustSeconds, 0 ).msec / 1000 )
  def getMinutesElaspedForTheDay = getSecondsElaspedForTheDay / 60
  def getHoursElaspedForTheDay = getMinutesElaspedForTheDay / 60
  def getRemainingMinutesForTheDay = ( 24 * 60 ) - getMinutesElaspedForTheDay
  def getRemainingSecondsForTheDay = ( 24 * 60 * 60 ) - getSecondsElaspedForTheDay

  override def toString() : String = {
    val hour = getJustHours
    val min = getJustMinutes
    val sec = getJustSeconds
    val msec = getJustMS

    ( if( hour < 10 ) "0" + hour else hour ) + ":" +
      ( if( min < 10 ) "0" + min else min ) + ":" +
      ( if( sec < 10 ) "0" + sec else sec ) + "." +
      ( if( msec < 10  ) "00" + msec else if( msec < 100 ) "0" + msec else msec )
  }

  def toSqlTimeAtGmt() : Time = toSqlTimeAt( TimeZone.getTimeZone( "GMT" ) )

  // Time has date embedded to it
  def toSqlTimeAt( timezone: TimeZone ) : Time = {
    // The calendar starts at the current instant, so the resulting Time carries today's date in
    // that zone and only the time fields are replaced.
    val calendar = Calendar.getInstance( timezone )
    calendar.set( Calendar.HOUR_OF_DAY, getJustHours ) // 0 to 23
    calendar.set( Calendar.MINUTE, getJustMinutes )
    calendar.set( Calendar.SECOND, getJustSeconds )
    calendar.set( Calendar.MILLISECOND, getJustMS )

    new Time( calendar.getTimeInMillis )
  }

  /**
   * Truncates to the start of the hour, minute or second by rebuilding with the lower fields set
   * to zero.
   */
  def atHour = JustTime.from( getJustHours, 0, 0, 0 )
  def atMinute = JustTime.from( getJustHours, getJustMinutes, 0, 0 )
  def atSecond = JustTime.from( getJustHours, getJustMinutes, getJustSeconds, 0 )
}
