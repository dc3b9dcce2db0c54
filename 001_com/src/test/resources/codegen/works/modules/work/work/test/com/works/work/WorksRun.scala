package com.works.work

import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

import akka.actor.{Actor, Props}
import com.github.fridujo.rabbitmq.mock.MockConnectionFactory
import com.google.inject.AbstractModule
import com.google.inject.name.Names
import com.veltetro.Smile
import com.veltetro.smile.temporal.RabbitGateway
import com.works.feed.stream.Ordered
import com.works.work.message.{Remind, Tick}
import com.works.work.processor.onordered.onOrderedProcessorFixture

/** the processor on an order through its fixture */
object FixtureRun {
  def main(args: Array[String]): Unit = {
    Smile.start(serverMode = false)
    try {
      new onOrderedProcessorFixture().send(Ordered(5)).expectMessagePublished(Remind("ordered 5"))
      println("fixture: Remind(ordered 5) published")
    } finally Smile.stop()
  }
}

/** a server with RabbitMQ in memory: the durable processor gets an order through its queue; the timer fires */
object ServerRun {
  def main(args: Array[String]): Unit = {
    val factory = new MockConnectionFactory
    val rabbit = new AbstractModule {
      override def configure(): Unit = bind(classOf[RabbitGateway]).annotatedWith(Names.named("work")).toInstance(new RabbitGateway {
        def createConnection() = factory.newConnection()
      })
    }
    Smile.start(overridingModule = rabbit, serverMode = true)
    try {
      val seen = new LinkedBlockingQueue[Any]
      val probe = Smile.actorSystem.akkaActorSystem.actorOf(Props(new Actor { def receive = { case m => seen.put(m) } }))
      Smile.actorSystem.akkaActorSystem.eventStream.subscribe(probe, classOf[Remind])
      Smile.actorSystem.akkaActorSystem.eventStream.subscribe(probe, Tick.getClass)
      Smile.actorSystem.akkaActorSystem.eventStream.publish(Ordered(7))
      val got = Iterator.continually(seen.poll(20, TimeUnit.SECONDS)).takeWhile(_ != null).take(2).toSet
      println("server: " + got.map(_.toString).toList.sorted.mkString(", "))
    } finally Smile.stop()
    // the in-memory RabbitMQ keeps a consumer thread
    System.exit(0)
  }
}
