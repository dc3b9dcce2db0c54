/*
 * Defines the contract for running a domain command and persisting the events it raises. A command
 * builds a Pre object from its input and a domain logic reference, checks it, then calls prod to
 * get the raised events and an output. The events are flattened by CommandEventRaised and
 * persisted through a DomainStreamHandler, or otherwise through a bare StreamWriter. The handler
 * appends the events, runs each event's handler and records handler failures as error entries.
 * Each run publishes a CommandPassed, CommandFailed or CommandRequireFailed notice on the
 * AsyncService.
 */
package com.veltetro.smile.domain.command

import com.veltetro.smile.{Jsonable => SmileJsonable, _}
import com.veltetro.smile.stream._
import com.veltetro.Smile.grab
import com.veltetro.smile.eventdb.errorentry.{ErrorEntryRow, ErrorEntryWriter}
import com.veltetro.smile.actor.SmileActorController

import scala.collection.mutable.ListBuffer
import scala.util.control.NonFatal
import com.mongodb.WriteConcern
import scala.util.{Failure, Success, Try}

trait CommandPre {
  // force the calculation to happen
  def forceCompute() : Unit
  /**
   * empty indicates no require failure
   * key : code identifying the failure
   * value : description of require failure
   */
  def require : Map[String, String]
  /**
   * Perform fail fast validation on input.
   *
   * None indicates no failure
   * otherwise returns an identifier for the type of failure
   */
  def failFirst() : Option[String]
}

trait CommandPost {
  /**
   * empty indicates no require failure
   * key : code identifying the failure
   * value : description of require failure
   */
  def require : Map[String, String]
}

/**
 * The exception message carries only the failure codes, while toString also shows their
 * descriptions.
 */
case class CommandRequireException(proc:String, map: Map[String, String]) extends RuntimeException("("+ proc + " -> " + map.keySet.mkString(",") + ")") {
  override def toString = {
    "CommandRequireException(" + proc + " " + map.toString + ")"
  }
}

case class CommandTimeoutException(proc : String, timeoutInMills : Long) extends RuntimeException("("+ proc + " -> timeoutInMs : " + timeoutInMills + ")")  {
  override def toString = {
    "CommandTimeoutException(" + proc + " timeout = " + timeoutInMills + " ms.)"
  }
}

trait CommandInput extends SmileJsonable

trait CommandOutput extends SmileJsonable

/**
 * A concrete T binds every associated type, so the signatures of Command[T] stay consistent with
 * one another.
 */
trait CommandTypes {
  type Input <: CommandInput
  type Output <: CommandOutput
  type EventRaised <: CommandEventRaised
  type Pre <: CommandPre
  type DomainLogicRef
  type Post <: CommandPost
}

trait CommandQMessage

trait CommandEventRaised {
  // list where each element is:
  // Event (i.e. just one), List[Event], Some[Event]
  def eventList : List[_]
  def tagging : Tagging

  def extractedEventList : List[Event] = extractEventList(eventList)

  /**
   * A bare Event is kept and a Some holding an Event is unwrapped. A nested List is added after
   * dropping nulls, and anything else is silently dropped. For example, List(e1, Some(e2), None,
   * List(e3, null)) yields List(e1, e2, e3).
   */
  private def extractEventList(anyList : List[Any]) : List[Event] = {
    val ret = ListBuffer.empty[Event]
    anyList.foreach(elem => {
      if (elem.isInstanceOf[Event])
        ret += elem.asInstanceOf[Event]
      else if (elem.isInstanceOf[Some[_]] && elem.asInstanceOf[Some[_]].get.isInstanceOf[Event])
        ret += elem.asInstanceOf[Some[_]].get.asInstanceOf[Event]
      else if (elem.isInstanceOf[List[_]]) {
        val lst = elem.asInstanceOf[List[Event]].filter(_ != null)
        ret ++= lst
      }
    })
    ret.toList
  }
}

trait DomainStreamHandler extends StreamHandler {

  def streamWriter : StreamWriter
  /**
   * Because this is a def, each access builds a new ErrorEntryWriter for the writer's module name.
   */
  private def errorWriter = ErrorEntryWriter(streamWriter.moduleName)

  // handle domain logic generated events
  private[smile] def applyEventListSmilePrivate(eventList : List[Event],
               tagging : Option[Tagging] = None, writeConcern : WriteConcern = WriteConcern.ACKNOWLEDGED) = {

    // The read-only check runs first, so it throws even when the event list is empty.
    if (streamWriter.readOnly) sys.error("cannot persist events to stream. readonly event stream!")
    if (!eventList.isEmpty) {
      // The returned sequence numbers are matched to events by position through zip, and the whole
      // batch shares one timestamp.
      val (sequences, eventTimestamp) = streamWriter.appendEventListSmilePrivate(eventList, tagging, writeConcern)
      eventList.zip(sequences).foreach(evtSeq => {
        val (evt, seqNo) = evtSeq
        // A handler returning false or throwing a non-fatal exception is logged against the
        // event's sequence number without stopping the loop. Fatal errors propagate.
        try {
          // call the event's handler directly
          val success = evt.handler.handleGeneric(evt, new EventContext(seqNo, eventTimestamp, tagging), SmileActorController.NoController)
          if (!success) {
            val errorEntry = ErrorEntryRow(seqNo,
              "ExceptionHandlerReturnsFalse",
              "",
              eventTimestamp)
            errorWriter.save(errorEntry)
          }
        } catch {
          case NonFatal(e) => {
            val errorEntry = ErrorEntryRow(seqNo,
              e.getClass.getName,
              e.asString,
              eventTimestamp)
            errorWriter.save(errorEntry)
          }
        }
        // Every event is published after its handler runs, whatever the handler's outcome.
        grab[AsyncService].publish(evt)
      })
    }
  }

  // persists and handles a single event
  protected def applyEvent(event : StreamWriter#StreamEvent, tagging : Option[Tagging], writeConcern : WriteConcern) = {
    // Wraps the single event in a list, so it goes through the same batch path and read-only
    // check.
    applyEventListSuper(List(event), tagging, writeConcern)
  }
  protected def applyEventListSuper(eventList : List[StreamWriter#StreamEvent],
               tagging : Option[Tagging], writeConcern : WriteConcern) = {
    applyEventListSmilePrivate(eventList, tagging, writeConcern)
  }
}

trait Command[T <: CommandTypes] {

  // fully qualified name
  def fqName : String

  // passed to createPre, prod and createPost
  def createDomainLogicRef : T # DomainLogicRef

  def createPre(input : T # Input, domainLogicRef : T # DomainLogicRef) : T # Pre

  def createPost(domainLogicRef : T # DomainLogicRef, pre : T # Pre, output : T # Output, event:T # EventRaised) : T # Post

  def prod(pre : T # Pre, domainLogicRef : T # DomainLogicRef) : (T # EventRaised, T # Output)

  def streamHandler : Try[DomainStreamHandler]
  def streamWriter : Option[StreamWriter]

  /**
   * Call user prod code and publish CommandPassed/CommandFailed/CommandRequireFailed
   */
  def executeAllTheWay(input: T#Input, domainLogicRef: T#DomainLogicRef): T#Output = {

    // The wall-clock time is captured once for every notice. nanoTime measures the elapsed
    // duration reported in CommandPassed.
    val now = grab[TimeService].now
    val nanoTime = System.nanoTime()
    try {

      /** create pre, perform require check **/
      val pre: T#Pre = createPre(input, domainLogicRef)
      
      /** failed require **/
      val map: Map[String, String] = pre.require
      // Any require entry stops the run before prod. Only the failure codes are published, but the
      // thrown exception keeps the full map.
      if (!map.isEmpty) {
        grab[AsyncService].publish(CommandRequireFailed(fqName, input, now, map.keySet))
        throw new CommandRequireException(fqName, map)
      }

      /** all pass, ready to call prod **/
      val (eventRaised, output) = prod(pre, domainLogicRef)

      handleEventRaised(eventRaised)

      grab[AsyncService].publish(CommandPassed(fqName,
        input, now, output, eventRaised.extractedEventList, System.nanoTime() - nanoTime))

      output

    } catch {
      // Rethrown unchanged so that a require failure is not also reported as CommandFailed.
      case x : CommandRequireException => throw x
      // Any other Throwable, from createPre, prod, persistence or event handling, is published as
      // CommandFailed and rethrown.
      case y : Throwable => {
        grab[AsyncService].publish(CommandFailed(fqName, input, now, y))
        throw y
      }
    }

  }

  def executeIfPrePass(input : T # Input, domainLogicRef : T # DomainLogicRef) : Option[T # Output] = {
    val now = grab[TimeService].now
    val nanoTime = System.nanoTime()

    try {

      val pre: T#Pre = createPre(input, domainLogicRef)

      // This path uses failFirst instead of require. A failure returns None and publishes nothing.
      if (pre.failFirst().isEmpty) {

        /** all pass, ready to call prod **/
        val (eventRaised, output) = prod(pre, domainLogicRef)

        handleEventRaised(eventRaised)

        grab[AsyncService].publish(CommandPassed(fqName,
          input, now, output, eventRaised.extractedEventList, System.nanoTime() - nanoTime))

        Some(output)
      }
      else None

    } catch {
      case y : Throwable => {
        grab[AsyncService].publish(CommandFailed(fqName, input, now, y))
        throw y
      }
    }
  }

  private def handleEventRaised(eventRaised:T # EventRaised) : Unit = {
    val events = eventRaised.extractedEventList
    // An empty tagging is passed on as None rather than Some(empty).
    val tagging = if (eventRaised.tagging.isEmpty) None else Some(eventRaised.tagging)
    // A stream handler is preferred. A Failure means the stream writer is used instead.
    streamHandler match {
      case Success(handler) => {
        handler.applyEventListSmilePrivate(
          events,
          tagging)
      }
      case Failure(_) => {
        // no stream handler: fall back to the stream writer, if any
        streamWriter match {
          case Some(writer) => {
            // append synchronously, then publish asynchronously
            writer.appendEventListSmilePrivate(eventRaised.extractedEventList, tagging)
            events.foreach(grab[AsyncService].publish(_))
          }
          // With neither a handler nor a writer, the events are dropped and the command still
          // counts as passed.
          case None =>
        }
      }
    }
  }
}
