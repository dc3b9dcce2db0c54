package com.veltetro.smile.temporal

import akka.actor.{ActorRef, PoisonPill, Props}
import akka.pattern.gracefulStop
import com.veltetro.Smile
import com.veltetro.smile.{JustTime, TimeService, smileLogger}
import com.veltetro.smile.actor.SmileActor

import java.util.concurrent.atomic.AtomicBoolean
import scala.concurrent.duration._

// Begining of the Timer APIs

/**
 * Timer to be used for scheduling ...
 */
class Timer(timerFqName: String) {
  /**
   * Throws NoSuchElementException at construction when no timer node has this fqName, so a bad
   * name fails here rather than at start().
   */
  private val processNode = TemporalEventReader.allRootNodeMap.values.toList
    .flatMap(_.timerNodeList)
    .flatMap(_.toProcessNode.toList)
    .find(_.fqName == timerFqName).get
  private var schedulerActor: ActorRef = _
  private val started : AtomicBoolean = new AtomicBoolean(false)

  /**
   * Check if the timer is started
   *
   * @return true if the timer is already started, false otherwise
   */
  def isStarted: Boolean = {
    started.get()
  }

  /**
   * Start the timer and returns immediately.
   */
  def start(): Unit = synchronized {
    // compareAndSet lets exactly one concurrent caller create the scheduler actor; later calls do
    // nothing until stop() resets the flag.
    var startedNow = started.compareAndSet(false, true)
    if (startedNow) {
      // Only start once
      schedulerActor = Smile.actorSystem
        .createRootActorUnmanaged(Props(new SchedulerActor(processNode)),
          processNode.fqName + "-Scheduler-actorName")
    }
  }

  /**
   * Stop the timer.
   *
   * Requests a graceful stop and returns without waiting for it.
   */
  def stop(): Unit = {
    stop(5)
  }

  /**
   * Stop the timer.
   *
   * Requests a graceful stop and returns without waiting for it.
   *
   * @param waitForSec timeout given to the graceful stop
   */
  def stop(waitForSec: Int): Unit = synchronized {
    // Only a started timer sends PoisonPill; repeated or concurrent stops after the first do
    // nothing.
    var stoppedNow = started.compareAndSet(true, false)
    if (stoppedNow) {
      // Only stop once
      gracefulStop(schedulerActor, waitForSec.seconds, PoisonPill)
    }
  }

  // End of Timer APIs
}

case object ScheduleOnceADay

case object ExecuteTimer

case class ExecuteTimerAndScheduleNext(variableTimeNode: VariableTimeNode)


class SchedulerActor(processNode: ProcessNode) extends SmileActor {
  private var cancellable: akka.actor.Cancellable = _

  override def preStart() : Unit = {
    // Milliseconds truncated to whole seconds, e.g. 1500 becomes 1.
    var initialDelay  = (processNode.initialDelay / 1000).toInt
    smileLogger.info(processNode.fqName + " timer starting in " + initialDelay + " seconds")
    sendToSelf(ScheduleOnceADay, initialDelay)
  }

  override def postStop(): Unit = {
    if (cancellable != null && !cancellable.isCancelled) {
      cancellable.cancel()
    }
    smileLogger.info(processNode.fqName + " timer stopped ...")
  }

  def receive = {
    case ScheduleOnceADay => scheduleOnceADay()
    case ExecuteTimer => execute()
    // The next occurrence is scheduled before executing, so the chain continues even when this
    // message arrives after the window has passed.
    case ExecuteTimerAndScheduleNext(variableTimeNode) => {
      // Schedule next if date matches
      if (processNode.dateMatch) {
        scheduleNext(variableTimeNode)
      }

      // Then execute
      if (variableTimeNode.isWithin(JustTime.nowAt(processNode.timeZone))) {
        // Only raise if data matches and time is still within
        execute()
      }
    }
  }

  private def execute(): Unit = {
    // The date is rechecked here because it can change between scheduling and firing.
    if (processNode.dateMatch) {
      // TODO: Execute within another actor ???
      processNode.alarmList.foreach(alarm => {
        Smile.actorSystem.akkaActorSystem.eventStream.publish(alarm)
        if (processNode.debug) {
          smileLogger.debug(processNode.fqName + " timer raised " + alarm + " at " + Smile.grab[TimeService].now)
        }
      })
    }
  }

  private def scheduleOnceADay(): Unit = {
    val now = JustTime.nowAt(processNode.timeZone)
    val nowSeconds = now.getSecondsElaspedForTheDay
    // Seconds left until midnight in the node's time zone, e.g. at 18:00 (64800 s) this gives
    // 21600.
    val nextMidnightInSeconds = 24 * 60 * 60 - nowSeconds

    // Schedule next day
    sendToSelf(ScheduleOnceADay, nextMidnightInSeconds)

    // Check date match
    if (processNode.dateMatch) {
      if (processNode.debug){
        smileLogger.debug(processNode.fqName + " timer date matching!")
      }
      processNode.fixedTimeNodes.foreach(scheduleFixed(_, now))
      processNode.variableTimeNodes.foreach(scheduleFirst)
    } else {
      if (processNode.debug){
        smileLogger.debug(processNode.fqName + " timer date NOT matching!")
      }
    }
  }

  private def scheduleFixed(fixedTimeNode: FixedTimeNode, now: JustTime): Unit = {
    // When nextOneAtSeconds yields nothing, no run is scheduled today.
    fixedTimeNode.nextOneAtSeconds(now).foreach(inSeconds=>{
      sendToSelf(ExecuteTimer, inSeconds)
    })
  }

  private def scheduleFirst(variableTimeNode: VariableTimeNode): Unit = {
    val now = JustTime.nowAt(processNode.timeZone)
    if (variableTimeNode.isWithin(now)){
      // Currently in range, execute now and schedule next
      sendToSelf(ExecuteTimerAndScheduleNext(variableTimeNode), 0)
    } else {
      // Schedule next only
      scheduleNext(variableTimeNode)
    }
  }

  private def scheduleNext(variableTimeNode: VariableTimeNode): Unit = {
    val now = JustTime.nowAt(processNode.timeZone)
    variableTimeNode.nextOneAtSeconds(now).foreach(inSeconds=>{
      sendToSelf(ExecuteTimerAndScheduleNext(variableTimeNode), inSeconds)
    })
  }
}
