/*
 * Adds event-stream and scheduling helpers to Akka actors, with self as the sender of every
 * message. Delayed sends are handed to the AsyncService got from Smile.grab, and sends at a
 * DateTime turn the time into a millisecond delay from TimeService.now.
 */
package com.veltetro.smile.actor

import akka.actor._
import com.veltetro.Smile
import com.veltetro.smile.domain.NopCancellable
import com.veltetro.smile.{DateTime, TimeService, AsyncService}
import scala.reflect.ClassTag

trait SmileActor extends Actor {
  def subscribe[T](implicit tag: ClassTag[T]):Unit = {
    // Subscribes by the runtime class of T, so published events of that class or its subclasses
    // reach this actor.
    Smile.actorSystem.akkaActorSystem.eventStream.subscribe(self, tag.runtimeClass)
  }
  def unsubscribe[T](implicit tag: ClassTag[T]):Unit = {
    Smile.actorSystem.akkaActorSystem.eventStream.unsubscribe(self, tag.runtimeClass)
  }

  /**
   * sends a message to self after a delay
   */
  def sendToSelf(message:Any, inSeconds:Int):Cancellable = {
    sendTo(self, message, inSeconds)
  }
  def sendToParent(message:Any, inSeconds:Int ):Cancellable = {
    sendTo(context.parent, message, inSeconds)
  }

  def sendTo(actorRef: ActorRef, message:Any, inSeconds:Int):Cancellable = {
    // A zero or negative delay skips scheduling: the message is sent at once and NopCancellable is
    // returned, so callers can treat the result as a Cancellable in every case.
    if(inSeconds<=0){
      actorRef.tell(message, self)
      return NopCancellable
    }
    Smile.grab[AsyncService].executeLaterInSeconds(inSeconds) {
      actorRef.tell(message, self)
    }
  }

  def sendTo(actorRef: ActorRef, message:Any, at:DateTime):Cancellable = {
    val now = Smile.grab[TimeService].now
    val diffInMs = at.afterInMs(now)
    sendToQuick(actorRef, message, diffInMs)
  }
  def sendToSelfQuick(message:Any, inMs:Long):Cancellable = {
    sendToQuick(self, message, inMs)
  }
  def sendToQuick(actorRef: ActorRef, message:Any, inMs:Long):Cancellable = {
    if(inMs<=0){
      actorRef.tell(message, self)
      return NopCancellable
    }

    Smile.grab[AsyncService].executeLaterInMs(inMs) {
      actorRef.tell(message, self)
    }
  }
  def sendToSelfAt(message:Any, at:DateTime):Cancellable = {
    sendTo(self, message, at)
  }

}
trait SmileActorController {
  def isStarted:Boolean
  def start():ActorRef
  def stop():Unit
}
object SmileActorController {
  /**
   * Reports not started; start returns ActorRef.noSender and stop does nothing.
   */
  val NoController = new SmileActorController {
    override def isStarted: Boolean = false
    override def start(): ActorRef = ActorRef.noSender
    override def stop(): Unit = {}
  }
}

trait ActorConfig {
  def dressUp(props: Props):Props
}
