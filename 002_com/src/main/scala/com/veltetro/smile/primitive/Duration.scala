/*
 * Represents a non-negative span of time in milliseconds and ties it to `DateTime` and
 * `DateTimeInterval`. Unit factories all scale down to `milliSeconds`, and ordering compares the
 * `ms` values.
 */
package com.veltetro.smile.primitive

import concurrent.duration.{Duration => SDuration}
import java.util.concurrent.TimeUnit

object Duration {
  def milliSeconds(howMany: Long): Duration = Duration(howMany)
  /**
   * The factories chain down, so `minutes(2)` becomes `seconds(120)` and then
   * `milliSeconds(120000)`; the products stay `Int` until `1000L` widens them to `Long`.
   */
  def seconds(howMany: Int): Duration = milliSeconds(1000L * howMany)
  def minutes(howMany: Int): Duration = seconds(60 * howMany)
  def hours(howMany: Int): Duration = minutes(60 * howMany)
  def days(howMany: Int): Duration = hours(24 * howMany)
  def weeks(howMany: Int): Duration = days(7 * howMany)

  implicit object DurationOrdering extends Ordering[Duration] {
	def compare(first: Duration, second: Duration): Int =
		if (first.ms < second.ms) -1 else (if (first.ms > second.ms) +1 else 0)
  }
}

case class Duration private (val ms: Long)
	extends Ordered[Duration] {

  // A negative `ms` throws `IllegalArgumentException`, so every instance is zero or longer.
  require (ms >= 0L)

  def compare(that: Duration) =
    Duration.DurationOrdering.compare(this, that)

  def +(other: Duration) : Duration = {
	assert (other != null)
	return Duration(ms + other.ms)
  }

  def -(other: Duration) : Duration =  {
	assert (other != null)
	// This keeps the difference non-negative so that the `require` holds; for example, 5000 minus
	// 2000 gives 3000.
	assert (this.compare(other) >= 0)
	return Duration(ms - other.ms)
  }

  def addedTo(point: DateTime) : DateTime =
	DateTime.from(point.msecFromEpoch + ms)

  def subtractedFrom(point: DateTime): DateTime =
    DateTime.from(point.msecFromEpoch - ms)

  def startingFrom(start: DateTime) : DateTimeInterval =
	DateTimeInterval.startingFrom(start, this)

  override def toString =	ms + " milliseconds"

  def inMilliSeconds = ms

  // Integer division truncates, so 1999 ms gives 1.
  def inSeconds = (ms / 1000).toInt

  def toScalaDuration = SDuration.create(ms, TimeUnit.MILLISECONDS)
}
