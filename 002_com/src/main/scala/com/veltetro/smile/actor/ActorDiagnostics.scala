/*
 * Adds self-diagnostics to an Akka actor. ActorDiagnostics is mixed in as a stackable trait whose
 * receive answers Query messages itself and times every other message around the wrapped actor's
 * receive. Per-message metadata goes into a FiniteQueue holding the last 100 entries, and per-type
 * counters go into a map keyed by class simple name. ActorDiagnosticsReader sends the three
 * queries through AsyncService ask and types the replies to match what serve returns.
 */
package com.veltetro.smile.actor

import akka.actor.{Actor, ActorRef}
import com.veltetro.Smile.grab
import com.veltetro.smile.{AsyncService, DateTime, TimeService}

import scala.collection.mutable
import scala.concurrent.Future

// Queries for Diagnostic info
sealed trait Query

case class LastNMessageDetailsQuery(n: Int) extends Query

case class MessageMetaData(message: Any, from: ActorRef, receivedAt: DateTime, processingTime: Option[Long] = None)

case object MessageCountersQuery extends Query

/**
 * Times are in nanoseconds. Max starts at Long.MinValue and min at Long.MaxValue so the first
 * sample replaces both; for example, a first 500ns message sets both max and min to 500.
 */
case class MessageCounter(messageType: String, count: Int = 0, totalProcessingTime: Long = 0,
                          maxProcessingTime: Long = Long.MinValue,
                          minProcessingTime: Long = Long.MaxValue, // min and max Processing time are in nanosec
                          lastProcessingTime: DateTime = DateTime.atEpoch) // time when this type of message was last processed

case object StartTimeQuery extends Query

object ActorDiagnosticsReader {

  def startTime(actorRef: ActorRef): Future[DateTime] = {
    grab[AsyncService].ask[DateTime](actorRef, StartTimeQuery)
  }

  def messageCounters(actorRef: ActorRef): Future[List[MessageCounter]] = {
    grab[AsyncService].ask[List[MessageCounter]](actorRef, MessageCountersQuery)
  }

  def lastNMessages(actorRef: ActorRef, n: Int): Future[List[MessageMetaData]] = {
    grab[AsyncService].ask[List[MessageMetaData]](actorRef, LastNMessageDetailsQuery(n))
  }

}

// wraps the actor's receive: answers Query messages, records metadata and counters for all other messages
trait ActorDiagnostics extends Actor {
  private var startTime: DateTime = _
  private val messageCounterMap: mutable.Map[String, MessageCounter] = mutable.Map.empty
  private val messageMetaDataQ: FiniteQueue[MessageMetaData] = FiniteQueue(100)
  /**
   * before and after share these two fields across one message. This works because an actor
   * handles its messages one at a time.
   */
  private var tempStartTime: Long = 0 // nanosec
  private var tempMessageMetaData: MessageMetaData = _

  def before(message: Any) {
    this.tempMessageMetaData = MessageMetaData(message, sender, grab[TimeService].now)
    this.tempStartTime = System.nanoTime()
  }

  def after(message: Any) {
    val processingTime: Long = System.nanoTime() - tempStartTime
    tempMessageMetaData = tempMessageMetaData.copy(processingTime = Some(processingTime))
    messageMetaDataQ.enqueue(tempMessageMetaData)
    // Different classes with the same simple name share one counter.
    val messageType: String = message.getClass.getSimpleName
    val messageCounter: MessageCounter = messageCounterMap.getOrElse(messageType, MessageCounter(messageType = messageType))
    messageCounterMap += messageType -> messageCounter.copy(
      count = messageCounter.count + 1,
      totalProcessingTime = messageCounter.totalProcessingTime + processingTime,
      maxProcessingTime = if (messageCounter.maxProcessingTime < processingTime) processingTime
      else messageCounter.maxProcessingTime,
      minProcessingTime = if (messageCounter.minProcessingTime > processingTime) processingTime
      else messageCounter.minProcessingTime,
      lastProcessingTime = grab[TimeService].now)
    this.tempStartTime = 0
    this.tempMessageMetaData = null
  }

  // returns diagnostic info
  def serve(query: Query): Any = {
    query match {
      case MessageCountersQuery => messageCounterMap.values.toList
      case LastNMessageDetailsQuery(n) => messageMetaDataQ.take(n)
      case StartTimeQuery => startTime
    }
  }

  abstract override def receive: Receive = {
    // Queries are answered directly and are never counted or recorded in the queue.
    case q: Query => sender ! serve(q)
    case message: Any => before(message)
      super.receive(message)
      after(message)
  }

  /**
   * Sets startTime before any message is handled; StartTimeQuery returns this value.
   */
  abstract override def preStart(): Unit = {
    startTime = grab[TimeService].now
    super.preStart()
  }
}

// finite size queue - good for maintaining last N items
object FiniteQueue {
  def apply[A](maxSize: Int) = new FiniteQueue[A](maxSize)
}

class FiniteQueue[A](maxSize: Int) {
  private val q = mutable.Queue.empty[A]

  /**
   * Trims the oldest entries after adding, so with maxSize 100 the 101st enqueue drops the first
   * one.
   */
  def enqueue(elem: A) {
    q.enqueue(elem)
    // remove stuff from queue until queue size <= max size
    while (q.size > maxSize) {
      q.dequeue()
    }
  }

  def dequeue = q.dequeue()

  def size: Int = q.size

  /**
   * Reverses so the newest entries come first: with a, b and c enqueued, take(2) gives c then b.
   * An n larger than the size returns all entries.
   */
  def take(n: Int): List[A] = q.reverse.take(n).toList

  def asList = q.toList
}
