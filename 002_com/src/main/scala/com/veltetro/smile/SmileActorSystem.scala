/*
 * Wraps an Akka actor system built from Smile's configuration. It creates named root actors and
 * records them in a name-keyed map for later lookup, and it shuts the system down with a bounded
 * wait. With actorsInRunningThread set, root actors are built as TestActorRefs on the
 * calling-thread dispatcher, so their messages run synchronously on the sender's thread. A
 * separate producer lets Akka obtain actor instances from the current environment.
 */
package com.veltetro.smile

import akka.actor._
import akka.stream.ActorMaterializer
import akka.testkit.{CallingThreadDispatcher, TestActorRef}
import com.veltetro.Smile

import java.util.concurrent.TimeoutException
import scala.collection.mutable
import scala.concurrent.Await
import scala.concurrent.duration._
import scala.reflect.ClassTag
import scala.language.postfixOps

class SmileActorSystem private[veltetro] (actorsInRunningThread: Boolean = false) {

  /**
   * In case you want to directly manage the actor system yourself. Yes, it is needed before you create any actors.
   */
  implicit val akkaActorSystem: ActorSystem = ActorSystem("SmileActorSystem", Smile.conf.underlying)
  /**
   * Registering a second actor under an existing name replaces the earlier entry, and no entry is
   * ever removed, even by shutdown.
   */
  private val actorRefMap: mutable.Map[String, ActorDetails] = mutable.Map.empty
  /**
   * Bounds the wait in shutdown: 30 seconds in production, 2 otherwise.
   */
  private val waitingForTerminationInSec = if (Smile.isProd) 30 else 2
  private case class ActorDetails(name: String, actorRef: ActorRef)

  lazy private[smile] val materializer: ActorMaterializer = ActorMaterializer()

  /**
   * actorsInRunningThread won't take effect on sub-actors of this new actor.
   */
  def createRootActorUnmanaged(props: Props, name: String): ActorRef = {
    val actorRef = if (actorsInRunningThread)
      // Only this branch passes through normalizeProps; the other branch uses the props unchanged.
      TestActorRef(normalizeProps(props), name = name)
    else
      akkaActorSystem.actorOf(props, name = name)
    actorRefMap += name -> ActorDetails(name, actorRef)
    actorRef
  }
  def createRootActorUnmanaged[T <: Actor](name: String)(implicit tag: ClassTag[T]): ActorRef = {
    val props = Props(tag.runtimeClass)
    val actorRef = if (actorsInRunningThread)
      TestActorRef[T](normalizeProps(props), name = name)
    else
      akkaActorSystem.actorOf(props, name = name)
    actorRefMap += name -> ActorDetails(name, actorRef)
    actorRef
  }

  def normalizeProps(props: Props): Props =
    if (actorsInRunningThread) props.withDispatcher(CallingThreadDispatcher.Id)
    else props

  def shutdown(): Unit = {
    akkaActorSystem.terminate()
    if (Smile.isServerMode) smileLogger.info(s"SmileActorSystem awaiting Termination for $waitingForTerminationInSec seconds...")
    try
      // A timeout or any other exception is only logged, so shutdown returns even if termination
      // has not finished.
      Await.ready(akkaActorSystem.whenTerminated, waitingForTerminationInSec seconds)
    catch {
      case e: TimeoutException =>
        smileLogger.warn("SmileActorSystem aborting with timeout exception ...")
      case _: Exception =>
        smileLogger.warn("SmileActorSystem aborting ...")
    }
    if (Smile.isServerMode) smileLogger.info("SmileActorSystem shut down completed.")
  }

  def grabRootActor(name: String): Option[ActorRef] = {
    // todo do childActor, add `/` in name determines if it is a root
    actorRefMap.get(name).map(_.actorRef)
  }
}

class GuiceInjectedActorProducer[T <: Actor](clazz: Class[T]) extends IndirectActorProducer {

  override def actorClass: Class[_ <: Actor] = clazz
  /**
   * Akka calls this each time it needs a fresh actor instance, including on restart.
   */
  override def produce(): Actor =
    Smile.currentEnv.instanceOf(clazz)
}
