package com.works.work.processor.onordered

import akka.actor.{ActorContext, ActorRef}
import com.works.work.message.Remind

// the processor's own code (written once by generate; this one replaces it): an order makes a reminder
class onOrderedProcessorCode extends onOrderedProcessorConsumers {
  def preStart(context: ActorContext): Unit = {}

  def postStop(): Unit = {}

  def onOrdered(event: com.works.feed.stream.Ordered, sender: Option[ActorRef]): Unit = publish(Remind("ordered " + event.amount))

  def onRemind(message: Remind, sender: Option[ActorRef]): Unit = ()
}
