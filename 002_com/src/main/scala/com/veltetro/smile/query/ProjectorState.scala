/*
 * Immutable scheduling state for a projector. current is the delay that ProjectorActor passes to
 * executeLaterInMs. Each transition returns a copy with a new delay, lastAt set to now, and the
 * push or pull hourly counter bumped.
 */
package com.veltetro.smile.query

import com.veltetro.Smile
import com.veltetro.smile.TimeService
import com.veltetro.smile._

// (dayOfMonth, count)
case class ProjectorState(current: Long = 0, min: Long, max: Long, step: Long, replayMax: Int,
                          lastAt: DateTime = Smile.grab[TimeService].now,
                          pushCounterMap: Map[Int, (Int,Int)] = Map.empty,
                          pullCounterMap: Map[Int, (Int,Int)] = Map.empty) {
  /**
   * The delay grows by step and is clamped to [min, max]. For example, current 1000, step 500 and
   * max 1200 give 1200.
   */
  def increaseInterval(pull: Boolean): ProjectorState = {
    val now = Smile.grab[TimeService].now

    val next = current + step
    val nowCurrent = if (next > max) max else if (next < min) min else next

    appLogger.debug("current = " + nowCurrent + "/" + pull + " : " + now + " ")
    if(pull) copy(current = nowCurrent, lastAt = now, pullCounterMap = updatePullCounter(now))
    else copy(current = nowCurrent, lastAt= now, pushCounterMap = updatePushCounter(now))
  }

  def atMinimum(pull: Boolean): ProjectorState = {
    val now = Smile.grab[TimeService].now

    appLogger.debug("current = " + min + "/" + pull + " : " + now)
    if(pull) copy(current = min, lastAt = now, pullCounterMap = updatePullCounter(now))
    else copy(current = min, lastAt= now, pushCounterMap = updatePushCounter(now))
  }

  def immediate(pull: Boolean): ProjectorState = {
    val now = Smile.grab[TimeService].now

    appLogger.debug("current = 0/" + pull + " : " + now)
    if(pull) copy(current = 0, lastAt = now, pullCounterMap = updatePullCounter(now))
    else copy(current = 0, lastAt= now, pushCounterMap = updatePushCounter(now))
  }

  /**
   * Keys are hours of the day in India time. An entry from another day restarts at 1, so hour 14
   * holding (3, 7) becomes (4, 1) on day 4, or (3, 8) on day 3.
   */
  private def updatePushCounter(now: DateTime): Map[Int, (Int, Int)] = {
    val hour = now.toJustTimeIndia.getJustHours
    val day = now.toCalendarDateIndia.day

    val existing: (Int, Int) = pushCounterMap.getOrElse(hour, (day, 0))
    val updated = if (existing._1 != day) (day, 1) else (day, existing._2 + 1)

    pushCounterMap.updated(hour, updated)
  }

  /**
   * This works the same as updatePushCounter, but it applies to pull rounds.
   */
  private def updatePullCounter(now: DateTime): Map[Int, (Int, Int)] = {
    val hour = now.toJustTimeIndia.getJustHours
    val day = now.toCalendarDateIndia.day

    val existing: (Int, Int) = pullCounterMap.getOrElse(hour, (day, 0))
    val updated = if (existing._1 != day) (day, 1) else (day, existing._2 + 1)

    pullCounterMap.updated(hour, updated)
  }
}
