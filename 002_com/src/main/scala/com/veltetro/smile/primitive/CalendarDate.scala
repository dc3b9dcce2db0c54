package com.veltetro.smile.primitive

/**
  * CalendarDate is immutable and hence thread safe. This can be used across threads
  * without an issue. Every method call returns a new instance instead of mutating the current instance.
  **/

import java.sql.Date;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone

/**
  * The year, month and day are one based. The Month of January is 1. The day of month starts with 1.
  */
case class CalendarDate(year:Int, month:Int, day:Int) extends Ordered[CalendarDate] {

  /* validate */
  require(day >=1 && day <=31)
  // The day is also checked against the month's length below. A lenient Calendar would roll an
  // overflowing day forward, so 2023-02-30 would become 2 March once converted.
  require(month >=1 && month <=12)
  require(year >0)
  require(toCalendarAtGMT.get(Calendar.DAY_OF_MONTH) == day)

  /**
    * The ordering is from the past to the future. The natural order of a calendar date is in increasing order.
    */
  override def compare(that: CalendarDate): Int = {
    // Ordering uses raw fields while equals uses normalised millis, so the two agree only for
    // dates valid in their month.
    CalendarDate.CalendarDateOrdering.compare(this, that)
  }

  /**
    * @see java.util.Calendar.DAY_OF_WEEK_IN_MONTH
    * @return the number of times this day of the week has occurred so far in this month
    */
  def getNthWeekDayOfTheMonth : Int =
    // Computed in GMT so the answer matches the stored fields regardless of the default zone.
    this.toCalendarAtGMT.get(java.util.Calendar.DAY_OF_WEEK_IN_MONTH)

  /**
    * @see java.util.Calendar.DAY_OF_WEEK
    * @return the day of the week
    */
  def getDayOfTheWeek : Int =
    this.toCalendarAtGMT.get(java.util.Calendar.DAY_OF_WEEK)

  /**
    * @see java.util.Calendar.WEEK_OF_MONTH
    * @return the week number of this month.
    */
  def getWeekOfTheMonth : Int =
    // The week of the month also depends on the default locale's first day of the week, since the
    // Calendar is built with the default locale.
    this.toCalendarAtGMT.get(java.util.Calendar.WEEK_OF_MONTH)

  /**
    * @return a new calendar date for the next days worth.
    */
  def nextDay : CalendarDate =
    this plusDays 1

  /**
    * @return a new calendar date for the previous days worth.
    */
  def previousDay : CalendarDate =
    this  minusDays 1

  /**
    * Positive interval increment will take you into the future where as the negative interval decrement will
    * take you into the past.
    *
    * if plus 1 day is going to the future, then plus (-1)  days takes us to the past
    *
    * @return a new calendar date with a positive interval increment in days
    */
  def plusDays(increment:Int) : CalendarDate =
    this + Period.days(increment)

  /**
    * Negative interval decrement will take us to the past where as the positive increment will take us
    * to the future.
    *
    * if minus 1 day is going to the past, then minus (-1) days takes us to the future
    *
    * @return a new calendar date with a negative interval decrement in days
    */
  def minusDays(decrement:Int) : CalendarDate = {
    // Negating Int.MinValue yields Int.MinValue, so minusDays(Int.MinValue) moves into the past
    // just like plusDays(Int.MinValue).
    this.plusDays(-decrement)
  }

  /**
    * Positive interval increment will take you into the future where as the negative interval decrement will
    * take you into the past.
    *
    * if plus 1 month is going to the future, then plus (-1) months takes us to the past
    *
    * @return a new calendar date with a positive interval increment in months
    */
  def plusMonths(increment:Int) : CalendarDate =
    this + Period.months(increment)

  /**
    * Negative interval decrement will take us to the past where as the positive increment will take us
    * to the future.
    *
    * if minus 1 month is going to the past, then minus (-1) months takes us to the future
    *
    * @return a new calendar date with a negative interval decrement in months
    */
  def minusMonths(decrement:Int) : CalendarDate = {
    this.plusMonths(-decrement)
  }

  /**
    * Positive interval increment will take you into the future where as the negative interval decrement will
    * take you into the past.
    *
    * if plus 1 year is going to the future, then plus (-1) years takes us to the past
    *
    * @return a new calendar date with a positive interval increment in years
    */
  def plusYears(increment:Int) : CalendarDate =
    this + Period.years(increment)

  /**
    * Negative interval decrement will take us to the past where as the positive increment will take us
    * to the future.
    *
    * if minus 1 year is going to the past, then minus (-1) years takes us to the future
    *
    * @return a new calendar date with a negative interval decrement in years
    */
  def minusYears(decrement:Int) : CalendarDate = {
    this.plusYears(-decrement)
  }

  /**
    * @return a new calendar date with the period added to it.
    */
  def + (period:Period) : CalendarDate = {
    period.addedTo(this)
  }

  /**
    * @return a calendar date with the period subtracted from it.
    */
  def - (period:Period) : CalendarDate = {
    period.subtractedFrom(this)
  }

  /**
    * @return The total number of days one would have to travel into the future to the other day.
    */
  def noOfDaysInFuture(other:CalendarDate):Int = {
    // The interval is always built with the earlier date first. The sign is restored afterwards: a
    // later other gives a positive count and an earlier one a negative count. Equal dates take the
    // second branch.
    val interval  =
      if(this < other) {
        new DateInterval(this, other);
      } else{
        new DateInterval(other, this);
      }
    val days = interval.diffInDays()
    if(this < other) days else -days
  }

  /**
    * @return The total number of days one would have to travel into the past to the other day
    */
  def noOfDaysInPast(other:CalendarDate) = {
    // Swapping the receiver and the argument turns the forward count into a backward one.
    other.noOfDaysInFuture(this);
  }

  /**
    * A utility method that returns the calendar instance set to this date , zero'ed time millis and the given
    * time zone. Each invocation returns a new instance.
    *
    * @return the calendar set to the zero'ed time of this date and time zone
    */
  def toCalendarAt(timezone:TimeZone) : Calendar = {
    // Calendar.getInstance starts at the current instant, so every time field down to the
    // millisecond is overwritten. Any field left unset would leak the current time into the
    // result.
    val calendar = Calendar.getInstance(timezone);
    calendar.set(Calendar.YEAR,year);
    // Calendar months are zero based, while this class uses 1 for January.
    calendar.set(Calendar.MONTH, month -1);
    calendar.set(Calendar.DAY_OF_MONTH, day);
    calendar.set(Calendar.HOUR_OF_DAY,0);
    calendar.set(Calendar.MINUTE,0);
    calendar.set(Calendar.SECOND,0);
    calendar.set(Calendar.MILLISECOND,0);
    // forces the calendar to recompute its time from the fields set above
    calendar.getTimeInMillis
    calendar;
  }

  /**
    * @return the calendar set to the zero'ed time in the GMT time zone
    */
  def toCalendarAtGMT : Calendar = toCalendarAt(DateTime.GMT_TIME_ZONE)

  /**
    * @return the calendar set to the zero'ed time in the LOCAL system time zone.
    */
  def toCalendarAtLocal : Calendar = toCalendarAt(DateTime.LOCAL_TIME_ZONE)

  /**
    * @return the calendar set to the zero'ed time in the IST i.e Indian Time Zone
    */
  def toCalendarAtIndia : Calendar =  toCalendarAt(DateTime.INDIA_TIME_ZONE)

  /**
    * @return the Date corresponding to this date at the given time zone.
    */
  def toUtilDateAt(timezone:TimeZone): java.util.Date =
    // These are the millis of midnight in the given zone. India's midnight on 2024-03-05 is
    // 2024-03-04T18:30Z, so the instant depends on the zone chosen.
    new java.util.Date(toCalendarAt(timezone).getTimeInMillis)

  /**
    * @return the Date corresponding to this date at the GMT time zone.
    */
  def toUtilDateAtGMT: java.util.Date =
    toUtilDateAt(DateTime.GMT_TIME_ZONE)

  /**
    * @return the Date corresponding to this date at the Local time zone.
    */
  def toUtilDateAtLocal: java.util.Date =
    toUtilDateAt(DateTime.LOCAL_TIME_ZONE)

  /**
    * @return the Date corresponding to this date at the Indian time zone
    */
  def toUtilDateAtIndia: java.util.Date =
    toUtilDateAt(DateTime.INDIA_TIME_ZONE)

  /**
    * @return the java.sql.Date corresponding to this date in the given time zone
    */
  def toSqlDateAt(timezone:TimeZone) : java.sql.Date =
    new Date(toCalendarAt(timezone).getTimeInMillis)

  /**
    * @return the Date corresponding to this date at the GMT time zone.
    */
  def toSqlDateAtGMT(): java.sql.Date =
    toSqlDateAt(DateTime.GMT_TIME_ZONE)

  /**
    * @return the Date corresponding to this date at the Local time zone.
    */
  def toSqlDateAtLocal: java.sql.Date =
    toSqlDateAt(DateTime.LOCAL_TIME_ZONE)

  /**
    * @return the Date corresponding to this date at the Indian time zone
    */
  def toSqlDateAtIndia: java.sql.Date =
    toSqlDateAt(DateTime.INDIA_TIME_ZONE)

  /**
    * Provides the string representation in the given format at the Zulu or Greenwich Meridian time.
    */
  def toString(implicit format: String = CalendarDate.ISO_FORMAT): String = {
    // A new formatter is built per call because SimpleDateFormat holds mutable state. GMT matches
    // toCalendarAtGMT, so the text shows the same day as the fields.
    val formatter = new SimpleDateFormat(format)
    formatter.setTimeZone(DateTime.GMT_TIME_ZONE)
    toString(formatter);
  }

  /**
    * @return the iso formatted string at the GMT Time
    */
  def toISOString: String =
    toString(CalendarDate.ISO_FORMAT)

  /**
    * @return the string representation for the given SimpleDateFormat formatter at the Greenwich Meridian Time.
    */
  private def toString(format: SimpleDateFormat): String =
    // The calendar and the formatter are both in GMT, so no zone shift can move the printed day.
    format.format(this.toCalendarAtGMT.getTime)

  /**
    * Provides the string representation using the yyyy-MM-dd format.
    */
  override def toString() : String = {
    toString(CalendarDate.ISO_FORMAT);
  }

  /**
    * @return the DateTime by defaulting the time to mid night i.e start of the day.
    */
  def atMidNight(timezone:TimeZone) : DateTime =
    DateTime.atMidNight(year, month, day, timezone)

  /**
    * @return the DateTime by defaulting the time to mid night standing at the Local time zone i.e start of the day.
    */
  def atMidNightLocal : DateTime =
    atMidNight(DateTime.LOCAL_TIME_ZONE)

  /**
    * @return the DateTime by defaulting the time to mid night standing at Indian Time Zone i.e beginning of the day.
    */
  def atMidNightIndia : DateTime =
    atMidNight(DateTime.INDIA_TIME_ZONE)

  /**
    * @return the DateTime by defaulting the time to mid night standing at Greenwich Meridian Time, i.e beginning of the day.
    */
  def atMidNightGMT : DateTime =
    atMidNight(DateTime.GMT_TIME_ZONE)

  /**
    * @return the DateTime by defaulting the time to mid day i.e 12:00 noon
    */
  def atMidDay(timezone:TimeZone ) : DateTime =
    DateTime.atMidDay(year, month, day, timezone)

  /**
    * @return the DateTime at the mid day 12:00 noon standing a the local time zone
    */
  def atMidDayLocal : DateTime =
    atMidDay (DateTime.LOCAL_TIME_ZONE)

  /**
    * @return the DateTime at the mid day 12:00 noon standing at the Greenwich Meridian Time ( Zulu Time)
    */
  def atMidDayGMT : DateTime =
    atMidDay (DateTime.GMT_TIME_ZONE)

  /**
    * @return the DateTime at the mid day 12:00 noon standing a the Indian time
    */
  def atMidDayIndia : DateTime =
    atMidDay (DateTime.INDIA_TIME_ZONE)

  /**
    * Provides a DateInterval object whose end points are inclusive.
    */
  def through(otherDate:CalendarDate) : DateInterval =
    // Both this date and otherDate are inside the returned interval.
    DateInterval.inclusive(this, otherDate);

  /**
    * @return a date interval that spans the period starting this date.
    */
  def through(period: Period) : DateInterval =
    // The end point this + period is included, so a one-day period spans two dates.
    this through (this + period)

  /**
    * The other object must be of the type CalendarDate and must represent the same point in time as this object to be
    * qualified as equals.
    *
    * @return true if the other object is the same as this.
    */
  override def equals(other : Any) : Boolean = {
    // Equality compares GMT midnight millis, not fields. So any two triples that the Calendar
    // normalises to the same day are equal here.
    if(other.isInstanceOf[CalendarDate]) {
      this.toCalendarAtGMT.getTimeInMillis.equals(other.asInstanceOf[CalendarDate].toCalendarAtGMT.getTimeInMillis);
    } else{
      // The other value is not a CalendarDate, so the reference check inherited from AnyRef is
      // always false here.
      super.equals(other);
    }
  }

}

object CalendarDate {

  /**
   * The ordering is lexicographic on year, then month, then day, with no Calendar conversion. For
   * example, 2020-12-31 sorts before 2021-01-01 because the year decides first. Being implicit, it
   * is picked up wherever an Ordering[CalendarDate] is required.
   */
  implicit object CalendarDateOrdering extends Ordering[CalendarDate] {
    override def compare(first: CalendarDate, second: CalendarDate): Int = {
      if (first.year < second.year)  return -1;
      if (first.year > second.year)  return 1;

      if (first.month < second.month)  return -1;
      if (first.month > second.month)  return 1;

      if (first.day < second.day)  return -1;
      if (first.day > second.day)  return 1;

      return 0;
    }
  }

  /**
    * The ISO date format.
    */
  lazy val ISO_FORMAT : String = "yyyy-MM-dd"

  /**
    * @return the calendar date at the given time zone.
    */
  def todayAt(timezone: TimeZone): CalendarDate =
    // Calendar.getInstance captures the current instant; the zone decides which calendar day that
    // instant falls on.
    fromAt(Calendar.getInstance, timezone)

  /**
    * @return todays CalendarDate at the Greenwich Meridian Time( zulu time)
    */
  def todayAtGMT: CalendarDate =
    todayAt(DateTime.GMT_TIME_ZONE)

  /**
    * @return todays CalendarDate at the Local time zone.
    */
  def todayAtLocal: CalendarDate =
    todayAt(DateTime.LOCAL_TIME_ZONE)

  /**
    * @return todays CalendarDate at the Indian time zone
    */
  def todayAtIndia: CalendarDate =
    todayAt(DateTime.INDIA_TIME_ZONE);

  /**
    * Note that the month starts with 1 for January and the day of the month also starts with 1.
    *
    * @return a new immutable CalendarDate.
    */
  def from(year: Int, month: Int, date: Int): CalendarDate = new CalendarDate(year, month, date)

  /**
    * @return a CalendarDate for the given date standing a the given time zone
    */
  def fromAt(date: java.util.Date, timeZone: TimeZone): CalendarDate = {
    // This calendar only carries the instant; the shift into the target zone happens in
    // fromAt(Calendar, TimeZone).
    val calendar: Calendar = Calendar.getInstance(DateTime.GMT_TIME_ZONE);
    calendar.setTimeInMillis(date.getTime);
    fromAt(calendar, timeZone)
  }

  /**
    * @return a CalendarDate for the given date standing a the Greenwhich Meridian Time( ZULU) time zone
    */
  def fromAtGmt(date: java.util.Date): CalendarDate =
    fromAt(date, DateTime.GMT_TIME_ZONE)

  /**
    * @return a CalendarDate for the given date standing a the local time zone
    */
  def fromAtLocal(date: java.util.Date): CalendarDate =
    fromAt(date, DateTime.LOCAL_TIME_ZONE)

  /**
    * @return a CalendarDate for the given date standing a Indian Time Zone
    */
  def fromAtIndia(date: java.util.Date): CalendarDate =
    fromAt(date, DateTime.INDIA_TIME_ZONE)

  /**
    * @return a CalendarDate for the given sql date standing a the given time zone
    */
  def fromAt(date: Date, timeZone: TimeZone): CalendarDate = {
    val calendar: Calendar = Calendar.getInstance(DateTime.GMT_TIME_ZONE);
    calendar.setTimeInMillis(date.getTime);
    fromAt(calendar, timeZone)
  }

  /**
    * @return a CalendarDate for the given sql date standing a the Greenwhich Meridian Time( ZULU) time zone
    */
  def fromAtGmt(date: Date): CalendarDate =
    fromAt(date, DateTime.GMT_TIME_ZONE)

  /**
    * @return the CalendarDate for the given date standing a the local time zone
    */
  def fromAtLocal(date: Date): CalendarDate =
    fromAt(date, DateTime.LOCAL_TIME_ZONE)

  /**
    * @return the CalendarDate for the given date standing a Indian Time Zone
    */
  def fromAtIndia(date: Date): CalendarDate =
    fromAt(date, DateTime.INDIA_TIME_ZONE)

  /**
    * @return the calendar date for the given calendar instance at the gmt time and date value.
    */
  def fromAt(calendar: Calendar, timeZone: TimeZone): CalendarDate = {
    // The input calendar's own zone is ignored and only its instant is used. The instant is
    // shifted by the target zone's offset at that moment, including any daylight saving, and the
    // fields are then read in GMT. This makes the GMT fields equal the wall clock in the target
    // zone. For example, 2024-01-01T20:00Z with India's +5:30 becomes 2024-01-02T01:30 in GMT,
    // which gives 2024-01-02.
    val timeSinceEpoch: Long = calendar.getTimeInMillis
    val offSet: Int = timeZone.getOffset(timeSinceEpoch)
    val temp: Calendar = Calendar.getInstance(DateTime.GMT_TIME_ZONE);
    temp.setTimeInMillis(timeSinceEpoch + offSet);
    // forces the calendar to recompute its fields
    temp.getTimeInMillis
    val year: Int = temp.get(Calendar.YEAR)
    // Calendar.MONTH is zero based, so January comes back as 0 and needs the +1.
    val month: Int = temp.get(Calendar.MONTH) + 1
    val date: Int = temp.get(Calendar.DAY_OF_MONTH)
    return new CalendarDate(year, month, date)
  }

  /**
    * @return the date representing the given calendar time instance standing at the Greenwhich Meridian Time( ZULU) time zone
    */
  def fromAtGmt(calendar: Calendar): CalendarDate =
    fromAt(calendar, DateTime.GMT_TIME_ZONE)

  /**
    * @return the date representing the given calendar time instance standing at the local time zone
    */
  def fromAtLocal(calendar: Calendar): CalendarDate =
    fromAt(calendar, DateTime.LOCAL_TIME_ZONE)

  /**
    * @return the date representing the given calendar time instance standing at the indian time zone
    */
  def fromAtIndia(calendar: Calendar): CalendarDate =
    fromAt(calendar, DateTime.INDIA_TIME_ZONE)

  def fromIso(dateString: String): CalendarDate =
    return from(dateString, ISO_FORMAT)

  def from(dateString: String, simpleDateFormat: String): CalendarDate = {
    // A null, empty or whitespace-only string fails here with IllegalArgumentException before any
    // parsing.
    require((dateString != null && dateString.trim.length != 0))
    val format: SimpleDateFormat = new SimpleDateFormat(simpleDateFormat)
    // Parsing in GMT pairs with fromAtGmt below, so the parsed day is not shifted. For example,
    // "2024-03-05" becomes 2024-03-05T00:00Z, which reads back as the same day.
    format.setTimeZone(DateTime.GMT_TIME_ZONE)
    from(dateString, format)
  }

  /**
   * The caller's formatter is used with whatever zone it already has. A formatter not set to GMT
   * can yield a neighbouring day.
   */
  def from(dateString: String, simpleDateFormat: SimpleDateFormat): CalendarDate = {
    require((dateString != null && dateString.trim.length != 0))
    // This overload returns null instead of throwing on a parse failure. It stops at the end of
    // the pattern, so trailing text after a valid date is accepted.
    val date: java.util.Date = simpleDateFormat.parse(dateString, new ParsePosition(0))
    if (date == null) {
      throw new IllegalArgumentException("date : " + dateString + " could not be parsed with format:" + simpleDateFormat.toPattern)
    }
    CalendarDate.fromAtGmt(date)
  }

}
