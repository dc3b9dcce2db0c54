/*
 * Moves events from the in-process Akka event stream to durable RabbitMQ queues and back. For each
 * process module, a QueuePublisher starts one actor subscribed to the event classes of that
 * module's durable processors. The actor wraps each matching event with SerializedEvent and
 * publishes it to a persistent queue named after each processor's fqName. A QueueConsumerActor
 * declares the same queue, turns each delivery back into an Event and sends it to a worker actor
 * as an EventDelivery. The worker's QDelivery reply acks or requeues that message by its delivery
 * tag.
 */
package com.veltetro.smile.temporal

import akka.actor.{ActorRef, Props}
import akka.pattern.gracefulStop
import com.veltetro.Smile
import com.veltetro.smile.domain.Processor
import com.veltetro.smile.process.ProcessMetaData
import com.veltetro.smile.stream.Event
import com.veltetro.smile.SmileModule
import com.veltetro.smile.actor.SmileActor
import com.veltetro.smile._
import com.rabbitmq.client.AMQP.BasicProperties
import com.rabbitmq.client.{DefaultConsumer, Envelope, MessageProperties}
import play.api.libs.json.{JsObject, JsString, Json}
import com.rabbitmq.client.Connection
import com.rabbitmq.client.Channel
import org.bson.json.{JsonMode, JsonWriterSettings}

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt
import scala.language.postfixOps

// each process has its own QueuePublisher instance (singleton actor)
// QueuePublisher subscribes to the events that are required by the durable processors of the given process
class QueuePublisher(processModuleName: String) {

  /**
   * The .get throws at construction if no process module carries this name.
   */
  val processMetaData: ProcessMetaData = SmileModule.processModuleNodes.find(_.name == processModuleName).get.metadata
  val durableProcessorMap: Map[String, Processor] = processMetaData.processorMap.filter(_._2.isDurable)
  val eventClasses: List[Class[_]] = durableProcessorMap.values.toList.flatMap(_.subscribeEventClassList)
  private val started = new java.util.concurrent.atomic.AtomicBoolean(false)
  private var _actorRef: ActorRef = null

  def isStarted: Boolean = started.get()

  def start(): ActorRef = {
    // Only the first start after construction or after a stop creates the actor and its
    // subscriptions; later calls just return the existing ref.
    val startedNow = started.compareAndSet(false, true)
    if (startedNow) {
      _actorRef = Smile.actorSystem.createRootActorUnmanaged(Props(new QueuePublisherActor(processModuleName, durableProcessorMap.values.toList)), name = s"$processModuleName-QueuePublisher")
      eventClasses.foreach(Smile.actorSystem.akkaActorSystem.eventStream.subscribe(_actorRef, _))
      appLogger.info(s"QueuePublisher for $processModuleName started.")
    }
    actorRef
  }

  def actorRef: ActorRef = {
    // _actorRef is null before start and after stop, so this falls through to error in those
    // states.
    Option(_actorRef).getOrElse(error(s"QueuePublisher for $processModuleName not in STARTED state!"))
  }

  def stop(waitForSec: Int): Unit = {
    // A second stop, or a stop without a start, does nothing; unsubscribing first keeps new events
    // from reaching the actor while it shuts down.
    val stoppedNow = started.compareAndSet(true, false)
    if (stoppedNow) {
      Smile.actorSystem.akkaActorSystem.eventStream.unsubscribe(actorRef)
      try {
        // gracefulStop sends a PoisonPill by default, so events already in the mailbox are still
        // published before the actor stops; both the stop and the wait use waitForSec.
        Await.ready(gracefulStop(_actorRef, waitForSec seconds), waitForSec seconds)
        appLogger.info(s"QueuePublisher for $processModuleName stopped.")
      } catch {
        case ex: java.util.concurrent.TimeoutException =>
          appLogger.warn(s"QueuePublisher for $processModuleName did not have a graceful stop!")
        case ex: Exception =>
          appLogger.warn(s"QueuePublisher for $processModuleName did not have a graceful stop!")
      }
      // Clearing the ref makes actorRef fail again until the next start, which can run because
      // started is already false.
      _actorRef = null
    }
  }

}

class QueuePublisherActor(processModuleName: String, durableProcessors: List[Processor]) extends SmileActor {

  val processMetaData: ProcessMetaData = SmileModule.processModuleNodes.find(_.name == processModuleName).get.metadata
  /**
   * Each actor opens its own connection and channel when it is constructed and closes them in
   * postStop.
   */
  val connection: Connection = processMetaData.rabbitGateWay.createConnection
  val channel: Channel = connection.createChannel

  override def receive: Receive = {
    case event: Event =>
      // Every durable processor subscribed to a supertype of the event's runtime class is used,
      // so each event is published once to each matching processor queue.
      durableProcessors.filter(_.subscribeEventClassList.exists(_.isAssignableFrom(event.getClass))).foreach {
        processor =>
          // The queue is durable, not exclusive and not auto-deleted, and declaring it again with
          // the same arguments is harmless; the default exchange "" routes to the queue whose name
          // equals the routing key.
          channel.queueDeclare(processor.fqName, true, false, false, null);
          val eventString = SerializedEvent.fromEvent(event).toEventString
          channel.basicPublish("", processor.fqName, MessageProperties.PERSISTENT_TEXT_PLAIN, eventString.getBytes("UTF-8"))
      }
  }

  override def postStop(): Unit = {
    channel.close()
    connection.close()
  }
}

object SerializedEvent {
  def fromEventString(string: String): SerializedEvent = {
    val jsObject = Json.parse(string).asInstanceOf[JsObject]
    // Input that is not an object, or lacks either field as a string, throws here instead of
    // yielding a SerializedEvent.
    val fqEventClassName = (jsObject \ "fqEventClassName").get.asInstanceOf[JsString].value
    val payloadJson = (jsObject \ "payloadJson").get.asInstanceOf[JsString].value
    new SerializedEvent(fqEventClassName, payloadJson)
  }

  def fromEvent(event: Event): SerializedEvent = {
    val fqEventClassName = event.getClass.getName
    // the event's document as extended JSON, so that toEvent reads every field back in its own type (Id, DateTime, Long)
    val payloadJson = event.toDocument.toJson(JsonWriterSettings.builder().outputMode(JsonMode.EXTENDED).build())
    new SerializedEvent(fqEventClassName, payloadJson)
  }
}

class SerializedEvent(fqEventClassName: String, payloadJson: String) {
  def toEvent: Event = {
    val payload = org.bson.Document.parse(payloadJson)
    smartCompanion[DocumentReader[Event]](fqEventClassName).fromDocument(payload)
  }

  /**
   * The payload stays an escaped string inside the outer object, e.g.
   * {"fqEventClassName":"a.B","payloadJson":"{\"x\": 1}"}, which is why fromEventString reads it
   * as a JsString.
   */
  def toEventString: String = {
    Json.obj(
      "fqEventClassName" -> JsString(fqEventClassName),
      "payloadJson" -> JsString(payloadJson)
    ).toString
  }
}

case class QDelivery(tag: Long, success: Boolean)

case class EventDelivery(event: Event, deliveryTag: Long)

class QueueConsumerActor(processModuleName: String, processorFqName: String, workerActorRef: ActorRef, preFetchCount: Int) extends SmileActor {

  val processMetaData: ProcessMetaData = SmileModule.processModuleNodes.find(_.name == processModuleName).get.metadata
  val connection: Connection = processMetaData.rabbitGateWay.createConnection
  val channel: Channel = connection.createChannel

  override def receive: Receive = {
    // multiple=false acknowledges only this one delivery.
    case QDelivery(tag, true) =>
      channel.basicAck(tag, false)
    case QDelivery(tag, false) =>
      // requeue=true puts the message back on the queue, so it is delivered again later.
      channel.basicNack(tag, false, true)
  }

  override def preStart(): Unit = {
    channel.queueDeclare(processorFqName, true, false, false, null);
    // At most preFetchCount messages are left unacknowledged on this channel, which caps how many
    // EventDeliveries the worker has outstanding.
    channel.basicQos(preFetchCount)
    val consumer: DefaultConsumer = new DefaultConsumer(channel) {
      override def handleDelivery(consumerTag: String, envelope: Envelope, properties: BasicProperties, body: Array[Byte]): Unit = {
        val eventString = new String(body, "UTF-8")
        // This runs on a RabbitMQ client thread. It only tells the worker, and passing self as the
        // sender routes the worker's QDelivery back to this actor, which owns the channel.
        val event: Event = SerializedEvent.fromEventString(eventString).toEvent
        workerActorRef.tell(EventDelivery(event, envelope.getDeliveryTag), self)
      }
    }
    // autoAck is false, so each message stays unacknowledged until its QDelivery arrives.
    channel.basicConsume(processorFqName, false, consumer)
  }

  override def postStop(): Unit = {
    channel.close()
    connection.close()
  }
}
