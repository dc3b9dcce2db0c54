/*
 * An Akka mailbox that sorts messages into three unbounded concurrent queues using a priority
 * number from a selector. The mailbox type creates a message queue holding these three queues.
 * Enqueue routes each envelope by the sign of its priority. Dequeue drains the high queue first,
 * then the normal queue, then the low queue, so lower queues wait while a higher one has messages.
 */
package com.veltetro.smile.domain.processor

import java.util.concurrent._

import akka.dispatch._
import akka.actor.{ActorRef, ActorSystem}

class ProcessorPriorityMailbox(selector: PrioritySelector)
  extends MailboxType with ProducesMessageQueue[ProcessorPriorityMailbox.MessageQueue] {

  import ProcessorPriorityMailbox._

  def create(owner: Option[ActorRef], system: Option[ActorSystem]): akka.dispatch.MessageQueue =
    new MessageQueue(selector)
}

object ProcessorPriorityMailbox {
  class MessageQueue(val selector: PrioritySelector) extends ProcessorPriorityQueueSemantics
    with UnboundedMessageQueueSemantics {
    val highPQ: java.util.Queue[Envelope] = new ConcurrentLinkedQueue[Envelope]()
    val queue: java.util.Queue[Envelope] = new ConcurrentLinkedQueue[Envelope]()
    val lowPQ: java.util.Queue[Envelope] = new ConcurrentLinkedQueue[Envelope]()
  }
}

trait PrioritySelector {
  def select : PartialFunction[Any, Int]
}

trait ProcessorPriorityQueueSemantics extends QueueBasedMessageQueue {
  val selector : PrioritySelector

  def highPQ: java.util.Queue[Envelope]
  def queue: java.util.Queue[Envelope]
  def lowPQ: java.util.Queue[Envelope]
  def enqueue(receiver: ActorRef, handle: Envelope) {
    val priority = selector.select(handle.message)
    // For example, a priority of 3 goes to highPQ, 0 goes to queue, and -1 goes to lowPQ.
    if (priority > 0)  {
      highPQ.add(handle)
    } else if (priority == 0) {
      queue.add(handle)
    } else {
      lowPQ.add(handle)
    }
  }
  def dequeue(): Envelope = {
    val highMsg = highPQ.poll()
    if (highMsg != null) {
      highMsg
    } else {
      val msg = queue.poll()
      // Returns null when all three queues are empty, as poll does.
      if (msg != null) msg else lowPQ.poll()
    }
  }
  override def numberOfMessages: Int = highPQ.size() + queue.size() + lowPQ.size()
  override def hasMessages: Boolean = !queue.isEmpty || !highPQ.isEmpty || !lowPQ.isEmpty
}
