package com.veltetro.smile

import java.util.concurrent.TimeUnit

import scala.concurrent.duration.{Duration => ScalaDuration, DurationInt}
import scala.reflect.ClassTag
import akka.actor.{ActorRef, Cancellable}
import akka.pattern.{ask => askPattern}
import akka.util.Timeout
import com.veltetro.Smile
import com.veltetro.smile.domain.NopCancellable

import scala.concurrent.{ExecutionContextExecutor, Future}

/**
 * For messaging / event bus / asynchronous execution etc.
 */
trait AsyncService {
  /** asynchronous request-response call.
   * @example
   * {{{
   * val actorRef = actorSystem.actorOf(TestActor.props, name)
   *
   * val future = smileAsync.ask[UpperCaseResponse](actorRef, LowerCaseCommand("abc"))
   *
   * val result = Await.result(future, timeout.duration)
   *     
   * assert(classOf[UpperCaseResponse] == result.getClass)
   * assert("ABC" == result.asInstanceOf[UpperCaseResponse].text)
   * }}}
   */
  def ask[T](actorRef: ActorRef, message: Any, timeoutInMs: Int = 30000)(implicit tag: ClassTag[T]): Future[T] = {
    // The ask future fails with an AskTimeoutException if no reply arrives within timeoutInMs
    // (default 30000 ms = 30 s); mapTo fails it with a ClassCastException if the reply is not a T.
    implicit val timeout = Timeout(timeoutInMs.millis)

    (actorRef ? message).mapTo[T]
  }

  /**
   * tell the event bus to send the messages of the given event class T to the actor.
   * @param actorRef the actor who would like to subscribe (be notified) to the events.
   * @tparam T type of the event class to which the actor is subscribed to.
   */
  def subscribe[T](actorRef: ActorRef)(implicit tag: ClassTag[T]): Unit

  /**
   * Declared without a result type, so it returns Unit like the ClassTag overload.
   */
  def subscribe(actorRef: ActorRef)(clazz: Class[_])

  def subscribeList(actorRef: ActorRef)(clazzList: List[Class[_]])

  /** Unsubscribe the given actor from the events of the given type */
  def unsubscribe[T](actorRef: ActorRef)(implicit tag: ClassTag[T]): Unit

  // TODO not the first implementation
  def publish(message: Message): Unit

  // TODO not the final api
  def publishLater(message: Message, inSeconds: Int): Cancellable

  // TODO not the final api
  def execute[A](f: => A): Future[A]

  // TODO not the final api
  def executeLater(f: => Unit, inSeconds: Int): Cancellable

  // TODO not the final api
  def executeLater(f: => Unit, length: Long, timeUnit: TimeUnit): Cancellable

  /**
   * Curried so the delay can be fixed first and the message supplied later.
   */
  def publishLaterInMs(ms: Long)(message: Message): Cancellable

  def executeLaterInMs(ms: Long)(f: => Unit): Cancellable

  /**
   * Only forwards to executeLater, so it has the same not-running behaviour.
   */
  def executeLaterInSeconds(inSeconds: Int)(f: => Unit): Cancellable = executeLater(f, inSeconds)
}

class SmileAsyncService extends AsyncService {

  /**
   * Only the erased runtime class is used, so the type arguments of T play no part; the event
   * stream also delivers subclasses of that class.
   */
  def subscribe[T](actorRef: ActorRef)(implicit tag: ClassTag[T]): Unit = {
    Smile.actorSystem.akkaActorSystem.eventStream
      .subscribe(actorRef, tag.runtimeClass)
  }

  def subscribe(actorRef: ActorRef)(clazz: Class[_]): Unit = {
    Smile.actorSystem.akkaActorSystem.eventStream
      .subscribe(actorRef, clazz)
  }

  def subscribeList(actorRef: ActorRef)(clazzList: List[Class[_]]): Unit = {
    // An empty list subscribes nothing.
    clazzList.foreach { clazz =>
      Smile.actorSystem.akkaActorSystem.eventStream
        .subscribe(actorRef, clazz)
    }
  }

  /**
   * Removes only the subscription for this exact class; subscriptions to other classes stay.
   */
  def unsubscribe[T](actorRef: ActorRef)(implicit tag: ClassTag[T]): Unit = {
    Smile.actorSystem.akkaActorSystem.eventStream
      .unsubscribe(actorRef, tag.runtimeClass)
  }

  def publish(message: Message): Unit = {
    Smile.actorSystem.akkaActorSystem.eventStream
      .publish(message)
  }

  def publishLater(message: Message, inSeconds: Int):Cancellable = {
    // Lazy, so the actor system's dispatcher is only read when something is actually scheduled,
    // not when Smile is stopped.
    implicit lazy val dispatcher:ExecutionContextExecutor = Smile.actorSystem.akkaActorSystem.dispatcher

    // When Smile is not running, nothing is scheduled and a NopCancellable is returned, so callers
    // can call cancel without checking.
    if (Smile.isRunning) {
      // The delay is whole seconds; the publish runs later on the dispatcher, not on the caller's
      // thread.
      Smile.actorSystem.akkaActorSystem.scheduler.scheduleOnce(ScalaDuration.create(inSeconds, TimeUnit.SECONDS), new Runnable {
        override def run(): Unit = publish(message)
      })
    }
    else {
      NopCancellable
    }
  }

  /**
   * Unlike the scheduling methods, this does not check Smile.isRunning; an exception thrown by f
   * fails the returned future.
   */
  def execute[A](f: => A): Future[A] = {
    implicit lazy val dispatcher:ExecutionContextExecutor = Smile.actorSystem.akkaActorSystem.dispatcher

    Future {
      f
    }
  }

  def executeLater(f: => Unit, inSeconds: Int):Cancellable = {
    implicit lazy val dispatcher:ExecutionContextExecutor = Smile.actorSystem.akkaActorSystem.dispatcher

    if (Smile.isRunning) {
      Smile.actorSystem.akkaActorSystem.scheduler.scheduleOnce(ScalaDuration.create(inSeconds, TimeUnit.SECONDS), new Runnable {
        override def run(): Unit = f
      })
    }
    else {
      NopCancellable
    }
  }

  def publishLaterInMs(ms: Long)(message: Message):Cancellable = {
    implicit lazy val dispatcher:ExecutionContextExecutor = Smile.actorSystem.akkaActorSystem.dispatcher

    if (Smile.isRunning) {
      // Same as publishLater, but the delay is in milliseconds, e.g. 1500 means 1.5 s.
      Smile.actorSystem.akkaActorSystem.scheduler.scheduleOnce(ScalaDuration.create(ms, TimeUnit.MILLISECONDS), new Runnable {
        override def run(): Unit = publish(message)
      })
    }
    else {
      NopCancellable
    }
  }

  def executeLaterInMs(ms: Long)(f: => Unit):Cancellable = {
    implicit lazy val dispatcher:ExecutionContextExecutor = Smile.actorSystem.akkaActorSystem.dispatcher

    if (Smile.isRunning) {
      Smile.actorSystem.akkaActorSystem.scheduler.scheduleOnce(ScalaDuration.create(ms, TimeUnit.MILLISECONDS), new Runnable {
        override def run(): Unit = f
      })
    }
    else {
      NopCancellable
    }
  }

  /**
   * The general form: the delay is length in timeUnit, e.g. (2, MINUTES) waits 120 s.
   */
  def executeLater(f: => Unit, length: Long, timeUnit: TimeUnit):Cancellable = {
    implicit lazy val dispatcher:ExecutionContextExecutor = Smile.actorSystem.akkaActorSystem.dispatcher

    if (Smile.isRunning) {
      Smile.actorSystem.akkaActorSystem.scheduler.scheduleOnce(ScalaDuration.create(length, timeUnit), new Runnable {
        override def run(): Unit = f
      })
    }
    else {
      NopCancellable
    }
  }
}
