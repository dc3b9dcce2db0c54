/*
 * Represents an instant as a count of milliseconds since the epoch, and converts it to and from
 * calendar fields, java date types and formatted strings in a chosen time zone. The companion's
 * zone-specific builders all end in one method that sets every field of a Calendar in the given
 * zone and reads back its millis. Going the other way, the instance builds a GMT Calendar from its
 * millis and hands it, with a target zone, to CalendarDate or JustTime. Arithmetic goes through
 * Duration, and ordering compares the raw millis.
 */
package com.veltetro.smile.primitive

import java.sql.Timestamp
import java.text.{ParsePosition, SimpleDateFormat}
import java.util.{TimeZone, Calendar}
import Calendar._
import DateTime._

object DateTime{
    import Calendar.YEAR

    //ISO format
    //see SimpleDateFormat for SMD format
    lazy val ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"

    /**
     * These zones are looked up once, on first use; LOCAL_TIME_ZONE keeps the JVM default from
     * that moment, while toStringLocal reads the default again on every call.
     */
    lazy val INDIA_TIME_ZONE = TimeZone.getTimeZone("Asia/Calcutta")
    lazy val GMT_TIME_ZONE = TimeZone.getTimeZone("GMT")
    lazy val LOCAL_TIME_ZONE = TimeZone.getDefault

    val atEpoch: DateTime = DateTime.from(0)
    /**
     * Long.MaxValue is the largest representable instant, so it sorts after every other DateTime.
     */
    val atFarFuture: DateTime = DateTime.from(Long.MaxValue)

    def now: DateTime = from(Calendar.getInstance())
    def from(calendar: Calendar): DateTime = {
        require(calendar != null)
        DateTime(calendar.getTimeInMillis)
    }

    def from(millis: Long): DateTime = DateTime(millis)

    def from(timeStamp: Timestamp): DateTime = from(timeStamp.getTime)

    def from(javaDate: java.util.Date): DateTime = {
        require(javaDate != null)
        from(javaDate.getTime)
    }

    /**
     * Calendar.getInstance starts at the current moment, but every field from year down to
     * millisecond is then overwritten, so nothing of "now" is left. The Calendar is lenient by
     * default, so it does no range check of its own.
     */
    def from(calendarDate: CalendarDate, time: JustTime, timeZone: TimeZone): DateTime = {
        val c = Calendar.getInstance(timeZone)
        c.set(YEAR, calendarDate.year)
        //CalendarDate months start at 1, Calendar months at 0
        c.set(MONTH, calendarDate.month - 1)
        c.set(DATE, calendarDate.day)

        c.set(HOUR_OF_DAY, time.getJustHours)
        c.set(MINUTE, time.getJustMinutes)
        c.set(SECOND, time.getJustSeconds)
        c.set(MILLISECOND, time.getJustMS)

        from(c)
    }

    def fromLocal(calendarDate: CalendarDate, time: JustTime): DateTime = from(calendarDate, time, LOCAL_TIME_ZONE)

    def fromIndia(calendarDate: CalendarDate, time: JustTime): DateTime = from(calendarDate, time, INDIA_TIME_ZONE)

    def fromGMT(calendarDate: CalendarDate, time: JustTime): DateTime = from(calendarDate, time, GMT_TIME_ZONE)

    def fromGMT(year: Int, month: Int, date: Int, hour: Int, minute: Int, seconds: Int, msec: Int): DateTime = {
        from(year, month, date, hour, minute, seconds, msec, GMT_TIME_ZONE)
    }

    def fromLocal(year: Int, month: Int, date: Int, hour: Int, minute: Int, seconds: Int, msec: Int): DateTime = {
        from(year, month, date, hour, minute, seconds, msec, LOCAL_TIME_ZONE)
    }

    def fromIndia(year: Int, month: Int, date: Int, hour: Int, minute: Int, seconds: Int, msec: Int): DateTime = {
        from(year, month, date, hour, minute, seconds, msec, INDIA_TIME_ZONE)
    }

    /**
     * The month is 1-based, as CalendarDate expects: passing 3 gives March.
     */
    def from(year: Int, month: Int, date: Int, hour: Int, minute: Int, seconds: Int, msec: Int, timeZone: TimeZone): DateTime = {
        from(CalendarDate.from(year, month, date), JustTime.from(hour, minute, seconds, msec), timeZone)
    }

    /**
     * Midnight means 00:00:00.000 on that date in the given zone, so the same date gives different
     * instants in different zones.
     */
    def atMidNight(year: Int, month: Int, date: Int, timeZone: TimeZone): DateTime = from(year, month, date,
        0, 0, 0, 0, timeZone)

    def atMidNightLocal(year: Int, month: Int, date: Int): DateTime = from(year, month, date,
        0, 0, 0, 0, LOCAL_TIME_ZONE)

    def atMidNightIndia(year: Int, month: Int, date: Int): DateTime = from(year, month, date,
        0, 0, 0, 0, INDIA_TIME_ZONE)

    def atMidNightGMT(year: Int, month: Int, date: Int): DateTime = from(year, month, date,
        0, 0, 0, 0, GMT_TIME_ZONE)

    /**
     * Midday means 12:00:00.000 in the given zone.
     */
    def atMidDay(year: Int, month: Int, date: Int, timeZone: TimeZone): DateTime = from(year, month, date,
        12, 0, 0, 0, timeZone)

    def atMidDayLocal(year: Int, month: Int, date: Int): DateTime = from(year, month, date,
        12, 0, 0, 0, LOCAL_TIME_ZONE)

    def atMidDayIndia(year: Int, month: Int, date: Int): DateTime = from(year, month, date,
        12, 0, 0, 0, INDIA_TIME_ZONE)

    def atMidDayGMT(year: Int, month: Int, date: Int): DateTime = from(year, month, date,
        12, 0, 0, 0, GMT_TIME_ZONE)

    def fromIso(dateTimeInString: String): DateTime = from(dateTimeInString, ISO_FORMAT)

    /**
     * A null or blank input fails the require with IllegalArgumentException. A new
     * SimpleDateFormat is built on each call, so no instance is shared between threads. parse with
     * a ParsePosition returns null instead of throwing, hence the explicit check. It also stops at
     * the first character it cannot use, so trailing text after a valid date is ignored. Strings
     * without a zone in the pattern are read in the JVM default zone.
     */
    def from(dateTimeInString: String, formatString: String): DateTime = {
        require(dateTimeInString != null && dateTimeInString.trim().length() != 0)
        val format: SimpleDateFormat = new SimpleDateFormat(formatString)
        val date: java.util.Date  = format.parse(dateTimeInString, new ParsePosition(0))
        if(date == null)
            throw new IllegalArgumentException("date : " + dateTimeInString + " could not be parsed with format:" +
              format.toPattern)

        from(date)
    }

    /**
     * Uses explicit comparisons rather than subtraction: the difference of two longs can overflow,
     * and narrowing it to Int could flip its sign.
     */
    implicit object DateTimeOrdering extends Ordering[DateTime] {
        def compare(first: DateTime, second: DateTime): Int = {
            val firstMS: Long = first.toJavaCalendar.getTimeInMillis
            val secondMS: Long = second.toJavaCalendar.getTimeInMillis
            if (firstMS < secondMS) -1 else if (firstMS > secondMS) +1 else 0
        }
    }
}

/**
 * Think of DateTime as an Instant - similar to Joda Time.
 *
 * Provides conversion to 3 things:
 * 1. Calendar Date - calendar date in a specified time zone
 * 2. Just Time - just the time in a specified time zone
 * 3. Date time - java.util.Calendar, java.util.Date, java.sql.Timestamp in GMT
 *
 * A user can get the Calendar date and Time in any timezone.
 *
 */
case class DateTime(msecFromEpoch: Long) extends Ordered[DateTime]{

    /**
     * Delegating to the implicit ordering keeps the <, > and sorted results the same.
     */
    def compare(that: DateTime): Int = DateTimeOrdering.compare(this, that)

    def +(duration: Duration): DateTime = duration.addedTo(this)
    def -(duration: Duration): DateTime = duration.subtractedFrom(this)

    /**
     * The result is positive when other is later. The millis are divided first and then narrowed
     * to Int. Example: 10:00:00 to 10:01:30 gives 90000 ms, then 90 seconds, then 1 minute
     * (integer division truncates), then 0 hours.
     */
    def beforeInSeconds(other: DateTime): Int = (beforeInMs(other)/1000).toInt
    def afterInSeconds(other: DateTime): Int = -beforeInSeconds(other)

    def beforeInMinutes(other: DateTime): Int = beforeInSeconds(other)/60
    def afterInMinutes(other: DateTime): Int = -beforeInMinutes(other)

    def beforeInHours(other: DateTime): Int = beforeInMinutes(other)/60
    def afterInHours(other: DateTime): Int = -beforeInHours(other)

    /**
     * Plain subtraction of the two epoch counts, with no zone involved.
     */
    def beforeInMs(other: DateTime): Long = other.msecFromEpoch - msecFromEpoch
    def afterInMs(other: DateTime): Long = -beforeInMs(other)

    /**
     * Each plus and minus helper wraps the amount in a Duration and lets it compute the new
     * instant.
     */
    def plusMs(ms: Long): DateTime = Duration.milliSeconds(ms).addedTo(this)
    def minusMs(ms: Long): DateTime = Duration.milliSeconds(ms).subtractedFrom(this)

    def plusSeconds(howMany: Int): DateTime = Duration.seconds(howMany).addedTo(this)
    def minusSeconds(howMany: Int): DateTime = Duration.seconds(howMany).subtractedFrom(this)

    def plusMinutes(howMany: Int): DateTime = Duration.minutes(howMany).addedTo(this)
    def minusMinutes(howMany: Int): DateTime = Duration.minutes(howMany).subtractedFrom(this)

    def plusHours(howMany: Int): DateTime = Duration.hours(howMany).addedTo(this)
    def minusHours(howMany: Int): DateTime = Duration.hours(howMany).subtractedFrom(this)

    /**
     * Setting the zone on the formatter makes the fields render as wall-clock time there; the
     * instant itself does not change.
     */
    def toString(formatString: String, timeZone: TimeZone): String = {
        val dateFormat: SimpleDateFormat = new SimpleDateFormat(formatString)
        dateFormat.setTimeZone(timeZone)
        dateFormat.format(toJavaDate)
    }

    /**
     * Defaults to ISO_FORMAT, whose XXX part prints the zone offset, such as +05:30.
     */
    def toStringLocal(formatString: String = ISO_FORMAT): String = {
        val timeZone = TimeZone.getDefault
        toString(formatString, timeZone)
    }

    def toStringIndiaTZ(formatString: String = ISO_FORMAT): String = {
        toString(formatString, INDIA_TIME_ZONE)
    }

    def toStringGMT(formatString: String = ISO_FORMAT): String = {
        toString(formatString, GMT_TIME_ZONE)
    }

    /**
     * Builds the calendar in GMT; CalendarDate.fromAt receives the target zone to pick the day, so
     * the same instant can fall on different dates in GMT and India.
     */
    def toCalendarDate(timeZone: TimeZone): CalendarDate = CalendarDate.fromAt(toJavaCalendar, timeZone)

    def toCalendarDateGmt: CalendarDate = toCalendarDate(GMT_TIME_ZONE)

    def toCalendarDateLocal: CalendarDate = toCalendarDate(LOCAL_TIME_ZONE)

    def toCalendarDateIndia: CalendarDate = toCalendarDate(INDIA_TIME_ZONE)

    def toJustTime(timeZone: TimeZone): JustTime = JustTime.fromAt(toJavaCalendar, timeZone)

    def toJustTimeGmt: JustTime = toJustTime(GMT_TIME_ZONE)

    def toJustTimeLocal: JustTime = toJustTime(LOCAL_TIME_ZONE)

    def toJustTimeIndia: JustTime = toJustTime(INDIA_TIME_ZONE)

    /**
     * The output depends on the JVM default zone at call time.
     */
    override def toString(): String = {
        toStringLocal()
    }

    /**
     * A fresh Calendar is made on each call, so a caller that changes it does not affect this
     * value.
     */
    def toJavaCalendar: Calendar = {
        val calendar: Calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"))
        calendar.setTimeInMillis(msecFromEpoch)
        calendar
    }

    /**
     * Only the millis carry over; a Date has no zone of its own.
     */
    def toJavaDate: java.util.Date = new java.util.Date(toJavaCalendar.getTimeInMillis)

    def toTimestamp(): Timestamp = new Timestamp(toJavaCalendar.getTimeInMillis)

    def through(other: DateTime): DateTimeInterval = DateTimeInterval.over(this, other)
    /**
     * The end of the interval is this instant plus the duration, so the interval runs from this to
     * this + duration.
     */
    def through(duration: Duration): DateTimeInterval = through(this + duration)

}
