package com.works.work.job

import akka.actor.ActorContext
import com.veltetro.smile.job.{AgentCode, Job, JobContext}

// the agent's own code (written once by generate; this one replaces it): a nightly job is printed and completed
class runnerAgentCode extends AgentCode {
  def retryInterval: Long = 60000L

  protected def handleException(job: Job, jobContext: JobContext): PartialFunction[Throwable, Unit] = PartialFunction.empty

  protected def work(job: Job, jobContext: JobContext): Unit = {
    println("agent runner: " + job + " done")
    complete(jobContext.wid)
  }

  def preStart(actorContext: ActorContext): Unit = {}

  def postStop(): Unit = {}
}
