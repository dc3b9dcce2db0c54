/*
 * Defines the messages passed between workers and a task master, plus a Worker trait whose helpers
 * send them. Every helper passes workerActorRef as the sender, so any reply from taskMaster goes
 * to that actor. Implementers supply the master, sender, flow and task names.
 */
package com.veltetro.smile.flow

import akka.actor.ActorRef
import com.veltetro.smile.{Message, Id, Jsonable}

case class ExceptionInTask(taskId: Id, throwable: Throwable)

case class DoTask[I](taskId: Id, input: I) extends Message

case class SaveTask[O <: Jsonable](taskId: Id, output: O)

case class StartTask(taskId: Id)

case class CompleteTaskIfPossible(taskId: Id)

case object PingMaster
case class Register(userId: String, fqFlowName: String, taskName: String)
case class GiveMeWork(fqFlowName: String, taskName: String)

case object Welcome

case class FindStartedTaskList(fqFlowName: String, taskName: String)

case class StartedTaskList(taskIdInputList: List[(Id, Jsonable)]) extends Message

trait Worker {
  def taskMaster: ActorRef

  def workerActorRef: ActorRef

  def fqFlowName: String

  def taskName: String

  protected def sendFindStartedTaskList() {
    taskMaster.tell(FindStartedTaskList(fqFlowName, taskName), workerActorRef)
  }

  protected def sendExceptionInTask(taskId: Id, throwable: Throwable) {
    //TODO can it be another worker who started this task?
    taskMaster.tell(ExceptionInTask(taskId, throwable), workerActorRef)
  }

  protected def sendDoneTask[O <: Jsonable](taskId: Id, output: O) {
    //TODO can it be another worker who started this task?
    taskMaster.tell(SaveTask(taskId, output), workerActorRef)
    // Sent after SaveTask from the same sender to the same receiver, so Akka's per-pair ordering
    // delivers the saved output before the completion check.
    taskMaster.tell(CompleteTaskIfPossible(taskId), workerActorRef)
  }

  protected def sendGiveMeWork() {
    taskMaster.tell(GiveMeWork(fqFlowName, taskName), workerActorRef)
  }
}
