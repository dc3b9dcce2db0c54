/*
 * Runs an actor that polls a job store for work of one job name, passes each picked job to
 * pluggable agent code, and uses self-messages for processing timeouts, failure retries and
 * scheduled pick-ups. When a round finds no job, the poll interval grows from minProcessing by
 * stepProcessing up to maxProcessing, and it drops back to the minimum after a job is picked.
 * Pending timers are kept per work id in two maps, rebuilt from the store in preStart, and
 * cancelled in postStop. AgentCode routes exceptions from work to fail or error, and JobSpi is the
 * store interface that both the actor and the agent code call.
 */
package com.veltetro.smile.job

import akka.actor.{ActorContext, Cancellable}
import com.veltetro.Smile
import com.veltetro.smile.actor.{SmileActor, SmileActorController}
import com.veltetro.smile.primitive.DateTime
import com.veltetro.smile.{Id, TimeService, smileLogger}

trait Agent extends SmileActorController

trait AgentActor extends SmileActor {

  def multiStep: Boolean

  def agentFqName: String

  def agentCode: AgentCode

  def jobInfo: JobInfo

  def receive: Receive = {
    case JobAvailable(fqName) =>
      // Notices for other job names are ignored, and a delay of 0 starts a round at once.
      if (fqName == jobInfo.fqName) sendToSelfQuick(TimeToProcess, 0)
    case TimeToProcess =>
      oneRound(jobInfo.fqName)
    case ProcessingTimeoutOver(wid) =>
      onTimeout(wid)
      // Entries are removed after their timer fires, so the map holds only timers that are still
      // pending.
      cancellableMap.remove(wid)
    case FailureTimeoutOver(wid) =>
      // The failed job is handed back to the store first, so the immediate round that follows can
      // pick it again.
      Smile.grab[JobSpi].bringBack(wid)
      cancellableMap.remove(wid)
      sendToSelfQuick(TimeToProcess, 0)
    case PickThisOne(wid) =>
      pickupCancellableMap.remove(wid)
      pickThisOne(wid)
  }

  private def oneRound(fqJobName: String): Unit = {
    val checkAt =
      if (multiStep)
        Some(Smile.grab[TimeService].now.plusMs(processingTimeout))
      else
        None
    Smile.grab[JobSpi].pickNext(fqJobName, checkAt) match {
      case Some((job, jobContext)) =>
        if (multiStep) {
          cancellableMap += (jobContext.wid -> sendToSelfQuick(ProcessingTimeoutOver(jobContext.wid), processingTimeout))
        }
        doWork(job, jobContext)
        setMinimumInterval()
      case None =>
        increaseInterval()
    }
    // Cancelling the previous poll timer keeps a single TimeToProcess chain alive, even when
    // JobAvailable starts extra rounds.
    if (cancellable != null) {
      cancellable.cancel()
    }
    cancellable = sendToSelfQuick(TimeToProcess, currentInterval)
  }

  private def pickThisOne(wid: Id): Unit = {
    Smile.grab[JobSpi].pickMe(wid) foreach {
      case (job, jobContext) =>
        doWork(job, jobContext)
    }
  }

  private def doWork(job: Job, jobContext: JobContext): Unit = {
    agentCode.doWork(job, jobContext)
    val wid = jobContext.wid
    // The outer Option is present only for a failed job, and the inner Option holds its retry
    // time; a FailureTimeoutOver is scheduled only when both are present.
    Smile.grab[JobSpi].isFailed(wid) foreach {
      checkAt => checkAt foreach {
        at =>
          cancellableMap += (wid -> sendToSelfAt(FailureTimeoutOver(wid), at))
      }
    }
    if (multiStep) {
      // The pick-up time read here is the one stored by pickAfterInMs during the agent code's
      // work.
      Smile.grab[JobSpi].readPickUpTime(wid) foreach {
        pickUpAt => pickupCancellableMap += (wid -> sendToSelfAt(PickThisOne(wid), pickUpAt))
      }
    }
  }

  private def onTimeout(wid: Id): Unit = {
    Smile.grab[JobSpi].checkAt(wid, Smile.grab[TimeService].now) foreach {
      case (job, jobContext) =>
        // The cast succeeds only for MultiStepAgentCode, and anything thrown, including a failed
        // cast, is logged and not rethrown.
        try {agentCode.asInstanceOf[MultiStepAgentCode].onTimeout(job, jobContext)}
        catch {
          case exception: Throwable => smileLogger.warn(s"timeout for agent $agentFqName has thrown exception ...", exception)
        }
    }
  }

  private val cancellableMap = scala.collection.mutable.Map.empty[Id, Cancellable]
  private var cancellable: Cancellable = _
  private val pickupCancellableMap = scala.collection.mutable.Map.empty[Id, Cancellable]

  def processingTimeout: Long

  private var currentInterval: Long = 0

  def minProcessing: Long

  def maxProcessing: Long

  def stepProcessing: Long

  def setMinimumInterval(): Unit =
    currentInterval = minProcessing

  /**
   * Example with min 100, step 50 and max 300: the interval goes 100, 150, 200, 250, 300 and then
   * stays at 300.
   */
  def increaseInterval(): Unit = {
    val next = currentInterval + stepProcessing
    val nowCurrent =
      if (next > maxProcessing) maxProcessing
      else if (next < minProcessing) minProcessing
      else next
    currentInterval = nowCurrent
  }

  /**
   * The interval has to be set before the first TimeToProcess is scheduled, and stored timers are
   * restored before any new round can pick work.
   */
  override def preStart(): Unit = {
    setMinimumInterval()
    agentCode.preStart(context)
    initFailureTimeout()
    initProcessingTimeout()
    initPickUp()
    cancellable = sendToSelfQuick(TimeToProcess, currentInterval)
  }

  private def initProcessingTimeout(): Unit = {
    val now = Smile.grab[TimeService].now
    Smile.grab[JobSpi].readProcessingCheckAt(jobInfo.fqName) foreach {
      case (wid, checkAt) =>
        // The delay is the number of milliseconds left until the stored check time.
        val checkAtAfter = checkAt.msecFromEpoch - now.msecFromEpoch
        cancellableMap += (wid -> sendToSelfQuick(ProcessingTimeoutOver(wid), checkAtAfter))
    }
  }

  private def initFailureTimeout(): Unit = {
    Smile.grab[JobSpi].readFailedCheckAt(jobInfo.fqName) foreach {
      case (wid, checkAt) => cancellableMap += (wid -> sendToSelfAt(FailureTimeoutOver(wid), checkAt))
    }
  }

  private def initPickUp(): Unit = {
    Smile.grab[JobSpi].readProcessingPickUpAt(jobInfo.fqName) foreach {
      case (wid, pickAt) => pickupCancellableMap += (wid -> sendToSelfAt(PickThisOne(wid), pickAt))
    }
  }

  override def postStop(): Unit = {
    agentCode.postStop()
    if (cancellable != null) {
      cancellable.cancel()
    }
    for (toCancel <- cancellableMap.values)
      toCancel.cancel()
    for (toCancel <- pickupCancellableMap.values)
      toCancel.cancel()
  }

  case class FailureTimeoutOver(wid: Id)

  case class ProcessingTimeoutOver(wid: Id)

  case object TimeToProcess

  case class PickThisOne(wid: Id)

}

trait AgentCode {
  def retryInterval: Long

  protected def handleException(job: Job, jobContext: JobContext): PartialFunction[Throwable, Unit]

  protected def work(job: Job, jobContext: JobContext)

  def preStart(actorContext: ActorContext): Unit

  def postStop(): Unit

  /**
   * A throwable that handleException does not cover marks the job failed with retryInterval, and a
   * throwable raised while handling marks it as an error.
   */
  def doWork(job: Job, jobContext: JobContext): Unit = {
    try {
      work(job, jobContext)
    } catch {
      case t: Throwable => {
        try {
          val pf = handleException(job, jobContext)
          if (pf.isDefinedAt(t)) pf(t)
          else fail(jobContext.wid, t)
        } catch {
          case all: Throwable => error(jobContext.wid, all)
        }
      }
    }
  }

  protected final def complete(wid: Id): Unit = {
    Smile.grab[JobSpi].complete(wid)
  }

  protected final def fail(wid: Id, throwable: Throwable): Unit = {
    Smile.grab[JobSpi].fail(wid, throwable, retryInterval)
  }

  protected final def error(wid: Id, throwable: Throwable): Unit = {
    Smile.grab[JobSpi].error(wid, throwable)
  }

}

trait MultiStepAgentCode extends AgentCode {
  // this function is called in the same actor as doWork
  def onTimeout(job: Job, jobContext: JobContext)

  /**
   * The pick-up time is now plus after milliseconds, and AgentActor.doWork then schedules a
   * PickThisOne for it in multi-step mode.
   */
  protected final def pickAfterInMs(wid: Id, after: Long): Unit = {
    Smile.grab[JobSpi].recordPickUpAt(wid, Smile.grab[TimeService].now.plusMs(after))
  }
}

trait JobSpi {
  def bringBack(wid: Id)

  def pickMe(wid: Id): Option[(Job, JobContext)]

  def pickNext(fqJobName: String, withCheckAt: Option[DateTime]): Option[(Job, JobContext)]

  def complete(wid: Id)

  def fail(wid: Id, throwable: Throwable, retryInterval: Long)

  def error(wid: Id, throwable: Throwable)

  def recordPickUpAt(wid: Id, pickAt: DateTime)

  def readProcessingCheckAt(fqJobName: String): List[(Id, DateTime)]

  def readFailedCheckAt(fqJobName: String): List[(Id, DateTime)]

  def readProcessingPickUpAt(fqJobName: String): List[(Id, DateTime)]

  def isFailed(wid: Id): Option[Option[DateTime]]

  def readPickUpTime(wid: Id): Option[DateTime]

  def checkAt(wid: Id, checkAt: DateTime): Option[(Job, JobContext)]
}
