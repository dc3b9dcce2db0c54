package com.veltetro.smile.primitive


/**
  * Represents an interval between two date-time points, from <b>start</b> to <b>end</b>
  */
case class DateTimeInterval(start: DateTime, end: DateTime) {
  require(start != null)
  require(end != null)
  // Zero-length intervals are rejected, so a valid interval always spans at least some time.
  require(start != end)
  require(start < end)

  /**
    * Returns true if @point is before the start of this @DateTimeInterval
    */
  def isBefore(point: DateTime) = {
    point < start
  }

  /**
    * Returns true if @point is after the end of this @DateTimeInterval
    */
  def isAfter(point: DateTime) = {
    point > end
  }

  def length: Duration = {
    val diffInMilliSeconds = end.toJavaDate.getTime() - start.toJavaDate.getTime()
    // Integer division drops any sub-second remainder, e.g. 1999 ms becomes 1 second.
    val diffInSeconds = diffInMilliSeconds / 1000
    Duration.seconds(diffInSeconds.intValue())
  }

  /**
   * Both ends are inclusive, so an interval covers itself.
   */
  def covers(interval: DateTimeInterval): Boolean = {
    (interval.start >= start) && (interval.end <= end)
  }
}

object DateTimeInterval {
  def over(start: DateTime, end: DateTime): DateTimeInterval = {
    DateTimeInterval(start, end)
  }

  def startingFrom(start: DateTime, length: Duration): DateTimeInterval = {
    over(start, start + length)
  }
}
