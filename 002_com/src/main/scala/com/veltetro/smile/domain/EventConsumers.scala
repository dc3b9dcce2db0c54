package com.veltetro.smile.domain

import akka.actor._
import akka.testkit.TestActorRef
import com.veltetro.Smile
import com.veltetro.smile.domain.command.CommandInput
import com.veltetro.smile.stream.{StateReader, Event}
import com.veltetro.smile.{AsyncService, Message}
import org.scalatest.exceptions.TestFailedException

import scala.reflect.ClassTag
import scala.util.Try

/**
 * Returned when the work already ran synchronously. cancel() reports false because there is
 * nothing left to stop.
 */
object NopCancellable extends Cancellable {
  override def isCancelled: Boolean = false

  override def cancel(): Boolean = false
}

trait Processor {
  /**
   * fq name of implementation class
   */
  def fqName: String

  /**
   * @return true if it's a PersistentProcessor false otherwise.
   */
  def isDurable:Boolean = false

  /**
   * @return true if it's a stream.StateReader
   */
  def isStateful:Boolean = false

  /**
   * @return real processors should return a non empty list if it has consumers.
   */
  def subscribeEventClassList:List[Class[_]]

  def actorName:String
  def actorRef:ActorRef
  def shouldRun:Boolean
  def restart():Unit
  def start():ActorRef
  def isStarted:Boolean
  def privateSend(message:Any,from:ActorRef):Unit = actorRef.tell(message, from)
  /**
   * The message is sent with no sender, so any reply from the receiver goes to dead letters.
   */
  def privateSend(message:Any):Unit = actorRef.tell(message, ActorRef.noSender)

  /**
   * A hook for processor to release resource, it can also be used by tests.
   * For example, call Processor.stop to verify the state is saved properly.
   */
  def stop():Unit

  /**
   * stop the processor with a delay, in seconds.  this is useful for test to verify actor state after death.
   * @param waitForSec stop the actor after waitForSec
   */
  def stop(waitForSec:Int):Unit
}

class TestProcessor(val fqName:String,val actorName:String,consumers:EventConsumers) extends Processor{
  /**
   * Akka rejects a second live actor with the same name under the same parent, so actor names must
   * differ between live instances.
   */
  private val testKit = TestActorCreator(actorName)
  def actorContext = testKit.actorContext
  def actorRef: ActorRef = testKit.actorRef
  private var started:Boolean = false

  /**
   * The list is empty, so a TestProcessor subscribes to no event classes.
   */
  val subscribeEventClassList:List[Nothing] = List()
  val shouldRun: Boolean = true

  def start(): ActorRef ={
    started = true
    consumers.preStart(actorContext)
    actorRef
  }

  def stop():Unit = {
    started = false
    consumers.postStop()
  }
  /**
   * The delay is ignored and the processor stops at once.
   */
  def stop(waitForSec:Int):Unit = stop()

  def isStarted:Boolean = started
  /**
   * Restarting runs postStop and then preStart on the same consumers.
   */
  def restart():Unit = {
    stop()
    start()
  }
}

/**
 * mix in to handles commands and subscribes to receive published messages
 */
trait EventConsumers {
  def processor:Processor

  //command handler will override this with specific implementation
  def consumeGeneric(message:Message,sender:Option[ActorRef]):Unit

  /**
   * subscribe to a specific type of message.  once done, all domain internal and external messages
   * of the given type will be forwarded to this consumer.
   */
   def subscribe[T:ClassTag]:Unit = Smile.actorSystem.akkaActorSystem.eventStream.subscribe(processor.actorRef, implicitly[ClassTag[T]].runtimeClass)

  def sendMessageTo[T<:Processor:ClassTag](message:Message,from:ActorRef):Unit ={
    val p = Smile.grab[T]
    sendMessageTo(p.actorRef,message,from)
  }

  def sendMessageTo[T<:Processor:ClassTag](message:Message,from:ActorRef,inSeconds:Int = 0):Cancellable ={
    val p = Smile.grab[T]
    sendMessageTo(p.actorRef,message,from,inSeconds)
  }
  def sendMessageTo(to:ActorRef, message:Any, from:ActorRef):Unit = to.tell(message, from)
  def sendMessageTo(to:ActorRef, message:Any, from:ActorRef, inSeconds:Int):Cancellable =
    // Zero delivers right away and returns NopCancellable, because nothing is pending that could
    // be cancelled. Any other value is handed to the scheduler.
    if(inSeconds == 0){
      sendMessageTo(to,message,from)
      NopCancellable
    }
    else scheduleLater(sendMessageTo(to,message,from),inSeconds)

  def sendMessageTo(to:ActorSelection, message:Any, from:ActorRef):Unit = to.tell(message, from)
  def sendMessageTo(to:ActorSelection, message:Any, from:ActorRef, inSeconds:Int):Cancellable =
    if(inSeconds == 0){
      sendMessageTo(to,message,from)
      NopCancellable
    }
    else scheduleLater(sendMessageTo(to,message,from),inSeconds)

  /**
   * send a message to self (the command handler itself).  this is useful for handler to schedule something to do later.
   *
   * @param message the message to sent to self later
   * @param inSeconds send the message after this much time in seconds.
   * @param sender sender
   */

  def sendToSelf(message:Message, inSeconds:Int, sender:ActorRef = Actor.noSender):Cancellable =
    // An immediate send does not check isStarted; only the delayed path does.
    if(inSeconds == 0){
      processor.privateSend(message,sender)
      NopCancellable
    }else scheduleLater({
      //processor may be stopped before the delayed call actually executes, therefore isStarted needs to be checked
      if(processor.isStarted) processor.privateSend(message,sender)
    },inSeconds)

  def publish(message:Message, inSeconds:Int = 0):Cancellable = if(inSeconds == 0){
    Smile.grab[AsyncService].publish(message)
    NopCancellable
  }else Smile.grab[AsyncService].publishLater(message,inSeconds)

  /**
   * f is by-name, so the send expression a caller passes is not evaluated when scheduleLater is
   * called.
   */
  private def scheduleLater(f: => Unit,inSeconds:Int):Cancellable = {
    Smile.grab[AsyncService].executeLater(f, inSeconds)
  }

  def preStart(context:ActorContext):Unit //context is needed for creating child actors
  def postStop():Unit //A hook to release resource (and stop all child actors)
}

class TestConsumers(processor:Processor) {
  private var data = EventConsumerFixtureData()
  def mockData = done

  /**
   * Every list is built by prepending, so each is reversed here to give call order. Each mockData
   * call builds a new reversed copy and leaves data untouched.
   */
  private def done = data.copy(
    commandList = data.commandList.reverse,
    methodCallList = data.methodCallList.reverse,
    messageFlowList = data.messageFlowList.reverse,
    subscribeList = data.subscribeList.reverse
  )

  def clearMessageFlowList(): Unit ={
    data = data.copy(messageFlowList = List())
  }

  def clearMessageFlowListFrom(from:String):Unit = {
    // The filter matches on the recorded name: the actor path name, "NoSender" or "Publish".
    data = data.copy(messageFlowList = data.messageFlowList.filterNot(mf => mf.from == from))
  }

  def clearMessageFlowListTo(to:String):Unit = {
    data = data.copy(messageFlowList = data.messageFlowList.filterNot(mf => mf.to == to))
  }

  def sendMessageTo[T <: Processor: ClassTag](message: Message,sender:ActorRef,inSeconds:Int):Cancellable ={
    val flow = MessageFlow.send(sender,message,Smile.grab[T].actorRef,inSeconds)
    data = data.copy(messageFlowList=flow::data.messageFlowList)
    NopCancellable
  }

  def sendMessageTo(to:ActorRef, message:Any, from:ActorRef,inSeconds:Int):Cancellable ={
    // A null sender is how the fixture's publish() shows up here. It is recorded as
    // PublishFromTest, not as a Send from "NoSender".
    val messageFlow = if(from == null) MessageFlow.publishFromTest(message,to) else MessageFlow.send(from,message,to,inSeconds)

    data = data.copy(messageFlowList = messageFlow::data.messageFlowList)
    NopCancellable
  }

  def sendMessageTo(to:ActorSelection, message:Any, from:ActorRef,inSeconds:Int):Cancellable ={
    val messageFlow =  MessageFlow.send(from,message,to,inSeconds)

    data = data.copy(messageFlowList = messageFlow::data.messageFlowList)
    NopCancellable
  }

  def sendToSelf(message:Message,inSeconds:Int, from:ActorRef):Cancellable ={
    val messageFlow =  MessageFlow.send(from,message,processor.actorRef,inSeconds)
    data = data.copy(messageFlowList = messageFlow::data.messageFlowList)
    NopCancellable
  }

  def publish(message:Message, inSeconds:Int = 0):Cancellable = {
    val messageFlow =  MessageFlow.publishTo(processor.actorRef,message,inSeconds)
    data = data.copy(messageFlowList = messageFlow::data.messageFlowList)
    NopCancellable
  }

  def subscribe[T:ClassTag]:Unit = {
    val name = implicitly[ClassTag[T]].runtimeClass.getName
    data = data.copy(subscribeList = name :: data.subscribeList)
  }

  def command(input: CommandInput):Unit = {
    data = data.copy(commandList = input :: data.commandList)
  }
}

trait StateEventConsumerFixture[STATE] extends EventConsumerFixture {
  override def consumers:EventConsumers with MockDataProvider with StateReader[STATE]

  /**
   * This reads the state without calling run(), so input that is still queued is not applied yet.
   */
  def readState = consumers.state

  /**
   * run() comes first, so queued input is applied before the state is printed.
   */
  def printState:this.type = {
    run()
    System.out.println(consumers.state)
    this
  }

  def expectState(expectedState:STATE):this.type = {
    run()
    // The state is compared with equals, so STATE needs value equality, as with a case class, for
    // this to pass.
    if(consumers.state != expectedState)
      throw new TestFailedException(s"\n\nexpected : ${expectedState} , actual : ${consumers.state}",getStacktraceDepth)
    this
  }

  def expectStateMatch(tag:String)(f: (STATE)=>Boolean):this.type = {
    run()
    val passed = f(consumers.state)
    if(!passed)
      throw new TestFailedException(s"\n\nstate match  '${tag}' failed "+ "\n\nactual state:" + consumers.state,getStacktraceDepth)
    this
  }
}

/**
 * the fixture for testing EventConsumers
 */
trait EventConsumerFixture {
  /**
   * Every fixture creates a client actor named "TEST" in the shared actor system.
   */
  private val clientActorCreator:TestActorCreator = TestActorCreator("TEST")

  def consumers:EventConsumers with MockDataProvider

  /**
   * Events and inbound messages share one queue to keep their relative order. Nothing is processed
   * until run().
   */
  private[domain] val inMessageInfoOrEventList = collection.mutable.ListBuffer.empty[Any]
  private var needToRun = false
  private var initiated = false
  private var eventFiredIndex = 0

  def fire(event:Event, moreEvents:Event*):this.type = {
    inMessageInfoOrEventList ++= event :: moreEvents.toList
    needToRun = true
    this
  }

  /**
   * send the message from client, to the services.
   * @param message to send
   */
  def send(message:Message):this.type = sendFrom(message,clientActorCreator.actorRef)

  def sendFrom(message:Message,actorRef: ActorRef):this.type = {
    inMessageInfoOrEventList += InMessageInfo(message,actorRef)
    needToRun = true
    this
  }

  /**
   * simulate other services sending a published message.  normally it's used to
   * send published messages from other sources to services
   * @param message message to send
   */
  protected def publish(message:Message):this.type = sendFrom(message,null)

  def run():this.type = {
    if(!initiated){
      // Preconditions: the processor must be a TestProcessor, or the cast throws
      // ClassCastException. preStart runs once per fixture, on the first run(), before any queued
      // input is handled.
      consumers.preStart(consumers.processor.asInstanceOf[TestProcessor].actorContext)
      initiated = true
    }

    if(needToRun){
      import com.veltetro.smile.test.FixtureHelper._
      // Messages and events are replayed in the order they were queued. Each message is first
      // recorded as a send to the processor, then handed to consumeGeneric. Option(from) turns a
      // null sender from publish() into None.
      inMessageInfoOrEventList.foreach{
        case InMessageInfo(message,from) =>
          consumers.sendMessageTo(consumers.processor.actorRef,message,from)
          consumers.consumeGeneric(message,Option(from))
        // eventFiredIndex is carried from one call to the next, so later fires continue from where
        // earlier ones stopped.
        case event:Event =>eventFiredIndex = fireEvents(List(event),eventFiredIndex,None)
      }
      // The queue is cleared after replay, so a second run() with no new input does nothing and
      // nothing is delivered twice.
      inMessageInfoOrEventList.clear()
      needToRun = false
    }

    this
  }

  /**
   * a hook to release resource
   */
  def stop():Unit = {
    // Pending input is processed before postStop, so nothing queued is lost on stop.
    run()
    consumers.postStop()
  }

  def expectMessagePublished(message:Message):this.type = {
    run()
    val mockData = consumers.mockData
    // Only PublishTo flows count, so messages injected with the fixture's publish()
    // (PublishFromTest) never satisfy this.
    if(!mockData.messageFlowList.filter(_.enum == MessageFlowEnum.PublishTo).exists(_.message == message))
      throw new TestFailedException(s"\n\nexpected message published : ${message}"+ "\n\n"+publishedMessageFlowListString ,getStacktraceDepth)

    this
  }

  def expectMessageFlowSize(expectedSize:Int):this.type = {
    run()
    val mockData = consumers.mockData
    // The size includes the Send flows run() records for every inbound message, not only what the
    // consumers emitted.
    if(mockData.messageFlowList.size != expectedSize)
      throw new TestFailedException(s"\n\nexpected message size: ${expectedSize}"+ s"\n\nactual size: ${mockData.messageFlowList.size}" ,getStacktraceDepth)
    this
  }


  /**
   * assert that a message flow from 'from' to 'to' with message type T exists.
   *
   * use with care as it only checks message type without verifying the contents.
   * @param from from name
   * @param to to name
   * @tparam T expected message type
   */
  def expectMessageType[T:ClassTag](from:String, to:String):this.type = {
    run()
    val messageFlowList: List[MessageFlow] = consumers.mockData.messageFlowList
    // The class names must be equal, so a subclass of T, or a T that is a trait or parent class,
    // never matches.
    if(!messageFlowList.exists(m => m.from == from && m.to == to && m.message.getClass.getName == implicitly[ClassTag[T]].runtimeClass.getName))
      throw new TestFailedException(s"\n\nexpected message type '${implicitly[ClassTag[T]].runtimeClass.getSimpleName}' from : '$from' to '$to' not found!\n\n"+messageFlowListString ,getStacktraceDepth)
    this
  }

  def expectMessageFlow(from: String, message:Any, to:String):this.type = {
    val flowString = MessageFlow.constructFlowString(from, message, to)
    expectMessageFlow(flowString)
  }

  def expectMessageFlow(flowString:String):this.type = {
    run()
    val messageFlowList: List[MessageFlow] = consumers.mockData.messageFlowList
    if(!messageFlowList.exists(m => m.matchFlowString(flowString)))
      throw new TestFailedException(s"\n\nexpected message flow : '$flowString' not found!\n\n"+messageFlowListString ,getStacktraceDepth)
    this
  }

  /**
   * assert that a message flow with message type T exists.
   *
   * use with care as it only checks message type without verifying the contents.
   * @tparam T expected message type
   */
  def expectMessageType[T:ClassTag]:this.type = {
    run()
    val messageFlowList: List[MessageFlow] = consumers.mockData.messageFlowList
    if(!messageFlowList.map(_.message).exists(_.getClass.getName == implicitly[ClassTag[T]].runtimeClass.getName))
      throw new TestFailedException(s"\n\nexpected message type : '${implicitly[ClassTag[T]].runtimeClass.getSimpleName}' not found!\n\n"+messageFlowListString ,getStacktraceDepth)
    this
  }

  /**
   * assert that a message flow from 'from' to 'to' with message type T and matches f.
   *
   * use this when you need to assert the contents of the type T message.
   *
   * @param tag descriptive tag for the failure message if f can't be matched.
   * @param f the matching function.  the message of type T received from 'from' and sent to 'to'
   * @tparam T expected message type
   */
  def expectMessageFlowMatch[T: ClassTag](tag:String)(from:String, to:String)(f: T => Boolean):this.type = {
    run()
    val messageFlowList: List[MessageFlow] = consumers.mockData.messageFlowList
    val filteredMessageFlowList = messageFlowList.filter(m => m.from == from && m.to == to && m.message.getClass.getName == implicitly[ClassTag[T]].runtimeClass.getName)
    if(filteredMessageFlowList.isEmpty)
      throw new TestFailedException(s"\n\nexpected message type '${implicitly[ClassTag[T]].runtimeClass.getSimpleName}' from : '$from' to '$to' not found!\n\n"+messageFlowListString ,getStacktraceDepth)

    // The cast cannot fail, because the filter above kept only messages whose runtime class is
    // exactly T's.
    val result: Option[MessageFlow] = filteredMessageFlowList.find(x => f(x.message.asInstanceOf[T]))
    if(result.isEmpty)
      throw new TestFailedException(s"\n\nexpected '${tag}' not Matched!\n\n"+messageFlowListString ,getStacktraceDepth)
    this
  }

  /**
   * assert that a message with type T and matches f exists.
   * use this when you need to assert the contents of the type T message.
   * @param tag descriptive tag for the failure message if f can't be matched.
   * @param f the matching function.  the of message of type T
   * @tparam T expected message type
   */
  def expectMessageMatch[T: ClassTag](tag:String)(f: T => Boolean):this.type = {
    run()
    val messageFlowList: List[MessageFlow] = consumers.mockData.messageFlowList
    // Only the first message whose class name equals T's is given to f. A later match of the same
    // type is never tried, unlike expectMessageFlowMatch, which tries every candidate.
    val message: Option[Any] = messageFlowList.map(_.message).find(_.getClass.getName == implicitly[ClassTag[T]].runtimeClass.getName)
    if(message.isEmpty)
      throw new TestFailedException(s"\n\nexpected message type : '${implicitly[ClassTag[T]].runtimeClass.getSimpleName}' not found!\n\n"+messageFlowListString ,getStacktraceDepth)
    val t: Any = message.get
    if(!f(t.asInstanceOf[T]))
      throw new TestFailedException(s"\n\nexpected '${tag}' not Matched!\n\n"+messageFlowListString ,getStacktraceDepth)
    this
  }

  /**
   * assert there is a message flow with the message equals to the parameter.  
   * it's useful for messages without contents such as enum.
   */
  def expectMessage(message:Any):this.type = {
    run()
    val messageFlowList = consumers.mockData.messageFlowList

    if(!messageFlowList.map(_.message).contains(message))
      throw new TestFailedException(s"\n\nexpected message : '${message}' not found!\n\n"+messageFlowListString ,getStacktraceDepth)
    this
  }

  /**
   * f is by-name and is evaluated after run(), so it sees the processed state.
   */
  def println(f: => Any):this.type = {
    run()
    val result = f
    System.out.println(result)
    this
  }

  /**
   * execute f without assertion.
   */
  def execute(f: => Any):this.type = {
    run()
    f
    this
  }
  
  def expectFrom(from:String):FromMatch[EventConsumerFixture] = {
    new FromMatch[EventConsumerFixture](from,this)
  }

  /**
   * execute f and assert it to be true
   */
  def assert(tag:String)(f: =>Boolean):this.type = {
    run()
    if(!f)
      throw new TestFailedException(s"\n\nassert match '${tag}' failed \n\n" ,getStacktraceDepth)
    this
  }

  /**
   * This does not call run(), so input queued since the last run is not reflected. The assertions
   * call it only after running.
   */
  def messageFlowListString: String = if(consumers.mockData.messageFlowList.isEmpty)
    "Message Flow List Empty!"
  else
    "Message Flow List :\n"+ consumers.mockData.messageFlowList.mkString("\n")

  private def publishedMessageFlowListString = {
    val list = consumers.mockData.messageFlowList.filter(_.enum == MessageFlowEnum.PublishTo)
    if(list.isEmpty)
      "PUBLISHED Message Flow List Empty!"
    else
      "PUBLISHED Message Flow List :\n"+ list.mkString("\n")
  }

  def printMessageFlowList:this.type = {
    run()
    System.out.println(messageFlowListString)
    this
  }

  def printMessageFlowSize:this.type = {
    run()
    System.out.println("message flow size = "+ consumers.mockData.messageFlowList.size)
    this
  }

  /**
   * The depth is the index of the first stack frame outside com.veltetro, scala and any class
   * ending in Fixture, so a failure points at the test's own line. If every frame matches those
   * filters, indexWhere gives -1.
   */
  protected def getStacktraceDepth:Int = new Throwable().getStackTrace.toList.indexWhere(s =>
    !s.getClassName.startsWith("com.veltetro")
      && !s.getClassName.startsWith("scala")
      && !s.getClassName.endsWith("Fixture")
  )
}

case class InMessageInfo(message:Message, from:ActorRef)

case class EventConsumerFixtureData (commandList: List[CommandInput] = List(), methodCallList: List[(Message, Try[Any])] = List(),
                                     messageFlowList: List[MessageFlow] = List(),subscribeList: List[String] = List()
                                    )

class TestActorCreator(val actorName:String){
  import TestActorCreator.TestActor

  implicit val system = Smile.actorSystem.akkaActorSystem
  /**
   * TestActorRef runs on the calling-thread dispatcher, so anything told to this actor is handled
   * synchronously.
   */
  val actorRef = TestActorRef[TestActor](new TestActor(),actorName)
  val actor = actorRef.underlyingActor
  val actorContext = actor.context
}
object TestActorCreator {
  def apply(actorName:String) = new TestActorCreator(actorName)
  /**
   * Every message is dropped. The actor only supplies an ActorRef and an ActorContext for
   * preStart.
   */
  class TestActor extends Actor{
    override def receive: Receive = {
      case _ =>
    }
  }
}

case class MessageFlow(enum:MessageFlowEnum,from:String,message:Any,to:String, inSeconds:Int = 0){
  lazy val flowString = MessageFlow.constructFlowString(from, message, to)

  /**
   * Flows are compared by their rendered string, so a match depends on the message's toString and
   * on actor path names.
   */
  def matchFlowString(from: String, message:Any, to:String):Boolean = MessageFlow.constructFlowString(from, message, to) == flowString
  def matchFlowString(theFlowString:String):Boolean = theFlowString == flowString

  /**
   * For example, a flow with inSeconds 5 prints "TEST => Ping => svc [in 5 second(s).]". A zero
   * delay adds nothing.
   */
  override def toString(): String = s"$flowString${if(inSeconds != 0) s" [in $inSeconds second(s).]" else ""}"
}
object MessageFlow{

  /**
   * For example, from "TEST", message Ping and to "svc", this gives "TEST => Ping => svc".
   */
  def constructFlowString(from: String, message:Any, to:String):String = s"${from} => ${message} => ${to}"

  /**
   * The sender is always shown as "Publish", and a null target is shown as "NoSender".
   */
  def publishFromTest(message:Any, to: ActorRef):MessageFlow = MessageFlow(MessageFlowEnum.PublishFromTest,"Publish",message,if(to == null)"NoSender" else to.path.name)

  /**
   * The target is always shown as "Publish".
   */
  def publishTo(from: ActorRef, message:Any,inSeconds:Int):MessageFlow = MessageFlow(MessageFlowEnum.PublishTo,if(from == null)"NoSender" else from.path.name, message,"Publish",inSeconds)

  def send(from: ActorRef, message:Any, to: ActorRef, inSeconds:Int):MessageFlow = MessageFlow(MessageFlowEnum.Send,if(from == null)"NoSender" else from.path.name, message,if(to == null)"NoSender" else to.path.name,inSeconds)

  /**
   * Selections are named by their full path string, while ActorRefs are named by their last path
   * element only.
   */
  def send(from: ActorRef, message:Any, to:ActorSelection, inSeconds:Int):MessageFlow = MessageFlow(MessageFlowEnum.Send,if(from == null)"NoSender" else from.path.name, message, to.pathString,inSeconds)
}

sealed trait MessageFlowEnum
object MessageFlowEnum {
  case object PublishTo extends MessageFlowEnum
  case object PublishFromTest extends MessageFlowEnum
  case object Send extends MessageFlowEnum
}

class FromMatch[T <: EventConsumerFixture](from:String,fixture:T){
  def messageType[P:ClassTag]:T = {
    fixture.run()
    val messageFlowList: List[MessageFlow] = fixture.consumers.mockData.messageFlowList
    val success = messageFlowList.exists(m => m.from == from && m.message.getClass.getName == implicitly[ClassTag[P]].runtimeClass.getName)

    if(!success)
      throw new TestFailedException(s"\n\nexpected message type : '${implicitly[ClassTag[P]].runtimeClass.getSimpleName}' from '$from' not found!\n\n"+fixture.messageFlowListString ,getStacktraceDepth)

    fixture
  }

  def messageTypeMatch[P:ClassTag](tag:String)(f: P => Boolean):this.type = {
    fixture.run()
    val messageFlowList: List[MessageFlow] = fixture.consumers.mockData.messageFlowList
    // Only the first flow from `from` with type P is tested against f. Other flows of that type
    // are ignored.
    val messageFlow = messageFlowList.find(m => m.from == from && m.message.getClass.getName == implicitly[ClassTag[P]].runtimeClass.getName)
    if(messageFlow.isEmpty)
      throw new TestFailedException(s"\n\nexpected message type : '${implicitly[ClassTag[P]].runtimeClass.getSimpleName}' from '$from' not found!\n\n"+fixture.messageFlowListString ,getStacktraceDepth)

    val t: Any = messageFlow.get.message
    if(!f(t.asInstanceOf[P]))
      throw new TestFailedException(s"\n\nexpected '${tag}' from '$from' not Matched!" ,getStacktraceDepth)
    this
  }

  protected def getStacktraceDepth:Int = new Throwable().getStackTrace.toList.indexWhere(s =>
    !s.getClassName.startsWith("com.veltetro")
      && !s.getClassName.startsWith("scala")
      && !s.getClassName.endsWith("Fixture")
  )
}

trait MockDataProvider {
  def mockData:EventConsumerFixtureData
}
