/*
 * Runs administrative commands against one stream module from argument lists: it reads and sets
 * the stable sequence number and the event counter, manages the event-type index and timeline,
 * renames or resolves events, and drives snapshot replication. Each of the public entry points
 * stream, event and replication parses its arguments with its own scopt parser into a config case
 * class. The single command string in that config sets one boolean flag, and an if/else chain
 * dispatches on it to a helper. Metadata, writer, reader and replicator are lazy, so nothing in
 * the module is touched until a command first needs it. Results are printed, not returned.
 */
package com.veltetro.smile.command

import com.veltetro.smile.DateTime
import com.veltetro.smile.StreamSmileModule
import com.veltetro.smile.eventdb.evententry.{EventEntryReader, EventEntryWriter}
import com.veltetro.smile.stream.{StreamMetaData, StreamReader, StreamReplicator, StreamWriter}
import com.mongodb.WriteConcern
import com.mongodb.client.model.UpdateOptions
import org.bson.Document

class StreamCommandHandler(streamModule: StreamSmileModule) extends SmileCommandHandler {

  val moduleName = streamModule.name

  /**
   * Advertises this handler's command names; stream, event and replication match the entry methods
   * of the same names below.
   */
  override val newFunctionsAvailable: List[String] = List("stream","event","replication","moduleCommands")

  /**
   * Lazy because only the rename validators in EventConfig read it, and they do so during parsing.
   */
  lazy val meta : StreamMetaData = streamModule.metadata

  lazy val streamWriter : StreamWriter = streamModule.streamWriter

  /**
   * Unlike the writer and replicator, the reader is built here from the module name rather than
   * taken from the module.
   */
  lazy val streamReader : StreamReader = new StreamReader(streamModule.name)
  
  lazy val replicator : StreamReplicator = streamModule.streamReplicator
  
  private def updateTimeline(fromSeqNo: Long, toSeqNo :Long) = {
    // Passes a fixed 1000 as the third argument, since the command takes no value for it.
    streamWriter.updateEventTimeline(fromSeqNo,toSeqNo,1000)
    println(s"timeline is updated : from $fromSeqNo to $toSeqNo")
  }

  private def replicationDetails(): Unit = {
    val sourceStableSeqNo: Long = replicator.readSourceStableSeqNo()
    val lastSnapshotSeqNumber: Long = replicator.lastSnapshotSeqNumber
    // For example, a source stable number of 1500 and a last snapshot of 1200 print 300; only a
    // difference of 0 is marked UP-TO-DATE.
    val remaining = sourceStableSeqNo - lastSnapshotSeqNumber
    println(s"${streamModule.name}-replication -> $sourceStableSeqNo - $lastSnapshotSeqNumber = $remaining" +
      (if (remaining == 0) "(UP-TO-DATE)" else ""))
  }

  def replicationUpdate(toSeqNo : Long, step : Long) : Unit = {
    val lastStableNo: Long = replicator.readSourceStableSeqNo()
    // Caps the target at the source's stable number, so a request for 5000 against a stable 3000
    // replicates only to 3000.
    val actual: Long = if (toSeqNo < lastStableNo) toSeqNo else lastStableNo
    val lssn: Long = replicator.lastSnapshotSeqNumber
    // Returning here keeps updateSnapshot from being called with an empty or reversed range when
    // the snapshot has already reached the target.
    if (actual <= lssn){
      println(s"replication is already UP-TO-DATE at $lssn")
      return
    }
    println(DateTime.now)
    // Starts one past the last snapshot and advances in chunks of step, returning the last
    // sequence number it reached.
    val doneTill: Long = replicator.updateSnapshot(lssn+1, actual, step, replicator.getSourceDb)
    // Compares against the stable number, not the capped target. With toSeqNo 2000, stable 3000,
    // last snapshot 1000 and doneTill 2000, it prints "remaining: 1000".
    if (doneTill == lastStableNo)
      println(s"replication is UP-TO-DATE($doneTill)")
    else
      println(s"replication : updated till $doneTill, remaining: ${lastStableNo-doneTill}")
    println(DateTime.now)
  }
  
  def dropEtypeIndex() : Unit = {
    print(s"dropping the index on et for ${streamModule.name} ... ")
    EventEntryReader.dropIndexEtype(streamModule.name)
    println(" done!")
  }

  def ensureEtypeIndex() : Unit = {
    print(s"creating the index on et for ${streamModule.name} ... ")
    EventEntryReader.createIndexEtype(streamModule.name)
    println(" done!")
  }

  def setEventCounter(seqNo : Long): Unit = {
    // The counter lives in a collection named after the module with a "-counter" suffix, in one
    // document whose _id is the module name.
    val database = EventEntryWriter(streamModule.name).database
    val query = new Document("_id", streamModule.name)
    val update = new Document("$set", new Document("currentSeqNo", seqNo))
    // The upsert creates the counter document if it is absent. JOURNALED waits for the journal
    // commit before returning, and the new value overwrites whatever was stored.
    database.getCollection(s"${streamModule.name}-counter").withWriteConcern(WriteConcern.JOURNALED)
      .updateOne(query, update, new UpdateOptions().upsert(true))
  }

  def streamDetails(): Unit ={
    println(s"Stream : ${streamModule.name}")
    println(s"No of Events  : ${streamReader.count}")
    println(s"Stable SeqNo  : ${streamReader.readStableSeqNo()}")
    println(s"Highest SeqNo : ${streamReader.lastSeqNumber}")
    println(s"Lowest SeqNo  : ${streamReader.firstSeqNumber}")

    println(s"Resolve Update counter : "+streamReader.tempResolveCounter)
  }
  /**
   * Reprints the details after the writer call so the operator sees the new stable number at once.
   */
  def updateStableNumber(): Unit = {
    streamWriter.updateStableEventNo()
    streamDetails()
  }

  def setStableNumber(seqNo : Long): Unit ={
    streamWriter.setStableEventNo(seqNo)
    streamDetails()
  }

  def stream(args : List[String]) = {
    // parse yields None on a validation failure or a help request, so foreach then runs nothing.
    // Otherwise exactly one flag is true, so the order of the branches does not matter.
    StreamConfig.parser.parse(args, StreamConfig()) foreach { config =>
      if (config.details){
        streamDetails()
      }
      else if (config.updateStableNumber) {
        updateStableNumber()
      }
      else if (config.setEventCounter) {
        setEventCounter(config.seqNo)
      }
      else if (config.setStableNumber) {
        setStableNumber(config.seqNo)
      }
      else if (config.ensureEtypeIndex){
        ensureEtypeIndex()
      }
      else if (config.dropEtypeIndex){
        dropEtypeIndex()
      }
      else if (config.updateTimeline){
        updateTimeline(config.fromSeqNo,config.toSeqNo)
      }
    }
  }

  /**
   * Only the command string picks the branch. The -1 defaults mean the value was not given, and
   * every flag is recomputed each time the parser copies the config.
   */
  case class StreamConfig(command: String = null, seqNo: Long = -1, fromSeqNo: Long = -1, toSeqNo: Long = -1) {
    val details: Boolean = command == "details"
    val updateStableNumber: Boolean = command == "updateStableNumber"
    val setStableNumber: Boolean = command == "setStableNumber"
    val setEventCounter : Boolean = command == "setEventCounter"
    val ensureEtypeIndex  : Boolean = command == "ensureEtypeIndex"
    val dropEtypeIndex  : Boolean = command == "dropEtypeIndex"
    val updateTimeline: Boolean = command == "updateTimeline"
  }
  /**
   * The companions are nested in the handler, so each instance builds its own parsers, whose
   * validators and checks close over that instance's meta and replicator.
   */
  object StreamConfig {

    val parser = new scopt.OptionParser[StreamConfig]("stream") {

      // Turns off the usage dump on failure, so a bad argument prints only scopt's error message.
      override def showUsageOnError = false

      cmd("details") action { (_, c) => c.copy(command = "details") } text "shows the details" 
      note("\n")

      cmd("updateStableNumber") action { (_, c) => c.copy(command = "updateStableNumber") } text "update the stable number to the latest"
      note("\n")

      // The positional value is validated as strictly positive, so zero and negative numbers are
      // rejected before any write happens.
      cmd("setStableNumber")  action { (_, c) => c.copy(command = "setStableNumber") } text "set the stable Number at <atSeqNo>" children(
        arg[Long]("<seqNoAt>") action {
          (x, c) => c.copy(seqNo = x)
        } validate { seqNo =>
          if (seqNo > 0) success
          else failure("<seqNoAt> should be positive")
        } text "set Stable Number at <seqNoAt>"
       )
      note("\n")

      cmd("setEventCounter")  action { (_, c) => c.copy(command = "setEventCounter") } text "set the event counter at <atSeqNo>" children(
        arg[Long]("<seqNoAt>") action {
          (x, c) => c.copy(seqNo = x)
        } validate { seqNo =>
          if (seqNo > 0) success
          else failure("<seqNoAt> should be positive")
        } text "set event counter at <seqNoAt>"
        )
      note("\n")

      // Takes two positional values, the first bound to fromSeqNo and the second to toSeqNo, and
      // each must be positive.
      cmd("updateTimeline")  action { (_, c) => c.copy(command = "updateTimeline") } text "update timeline  from <fromSeqNo> to <toSeqNo>" children(
        arg[Long]("<fromSeqNo>") action {
          (x, c) => c.copy(fromSeqNo = x)
        } validate { seqNo =>
          if (seqNo > 0) success
          else failure("<fromSeqNo> should be positive")
        } text "update timeline  from <fromSeqNo> to <toSeqNo>",
        arg[Long]("<toSeqNo>") action {
          (x, c) => c.copy(toSeqNo = x)
        } validate { seqNo =>
          if (seqNo > 0) success
          else failure("<toSeqNo> should be positive")
        } text "update timeline  from <fromSeqNo> to <toSeqNo>"
        )
      note("\n")

      cmd("ensureEtypeIndex").action { (_, c) => c.copy(command = "ensureEtypeIndex") } text "ensure index event type"
      note("\n")

      cmd("dropEtypeIndex").action { (_, c) => c.copy(command = "dropEtypeIndex") } text "drop index event type"
      note("\n")

      help("help") text "prints this usage text"

      // Rejects an invocation with no subcommand, where command stays at its null default.
      checkConfig { c =>
        if (c.command != null) success else failure("missing one of the commands")
      }
    }
  }

  def replication(args : List[String]) = {
    ReplicationConfig.parser.parse(args, ReplicationConfig()) foreach { config =>
      if (config.details) {
        replicationDetails()
      } else if (config.update){
        replicationUpdate(config.seqNo,config.step)
      } else if (config.createBookmark) {
        // Bookmarks map onto snapshot entries: create writes one at seqNo, and delete removes all
        // snapshots, not just one.
        replicator.createSnapshotEntry(config.seqNo)
      } else if (config.deleteBookmark){
        replicator.deleteAllSnapshots()
      }
    }
  }

  /**
   * step keeps 1000 whenever the optional <step> argument is omitted.
   */
  case class ReplicationConfig(command: String = null, seqNo : Long = -1, step : Long = 1000) {
     val details      : Boolean = command == "details"
     val update       : Boolean = command == "update"
     val createBookmark : Boolean = command == "createBookmark"
     val deleteBookmark : Boolean = command == "deleteBookmark"
   }
  object ReplicationConfig {

    val parser = new scopt.OptionParser[ReplicationConfig]("replication") {

      override def showUsageOnError = false

      cmd("details") action { (_, c) => c.copy(command = "details") } text "shows the details"

      note("\n")
      // Needs a positive target seqNo and takes an optional positive step. replicationUpdate still
      // caps that target at the source stable number.
      cmd("update") action {
        (_, c) => c.copy(command = "update")
      } text "update the replication" children(
        arg[Long]("<seqNo>") action {
         (x, c) => c.copy(seqNo = x)
        } validate { seqNo =>
          if (seqNo > 0) success
          else failure("<seqNo> should be positive")
        } text "update the replication till <seqNo>",
        arg[Long]("<step>") optional() action {
          (x, c) => c.copy(step = x)
        } validate { step =>
          if (step > 0) success
          else failure("<step> should be positive")
        } text "the step size (default 1000)"
       )

      note("\n")
      cmd("createBookmark") action {
        (_, c) => c.copy(command = "createBookmark")
      } text "create a bookmark at <atSeqNo>" children(
        arg[Long]("<seqNoAt>") action {
          (x, c) => c.copy(seqNo = x)
        } validate { seqNo =>
          if (seqNo > 0) success
          else failure("<seqNoAt> should be positive")
        } text "create the bookmark at <seqNoAt>"
        )
      note("\n")

      cmd("deleteBookmark") action { (_, c) => c.copy(command = "deleteBookmark") } text "delete the bookmark"
      note("\n")

      help("help") text "prints this usage text"

      checkConfig { c =>
        if (c.command != null) success else failure("missing one of the commands")
      }
      // Evaluating replicator.replication forces the lazy replicator during parsing, and it fails
      // the parse for streams not configured for replication.
      checkConfig { c =>
        if (replicator.replication) success else failure("not a replicated stream. replication must be true in conf")
      }
    }
  }

  private def eventRename(fromEventName : String, toEventName : String): Unit = {
    // renameEvents returns how many events it changed, and that number is printed.
    val count = streamWriter.renameEvents(fromEventName, toEventName)
    println(s"stream is updated : $count events changed from $fromEventName to $toEventName")
  }

  /**
   * The timestamps printed before and after let the operator see how long the resolve ran.
   * doneTill is whatever point the writer reports as reached.
   */
  private def eventResolve(fromSeqNo: Long, toSeqNo :Long): Unit = {
    println(DateTime.now)
    val doneTill = streamWriter.updateResolveEvents(fromSeqNo,toSeqNo)
    println(s"stream is resolved from $fromSeqNo to $doneTill")
    println(DateTime.now)
  }

  def event(args : List[String]) = {
    EventConfig.parser.parse(args, EventConfig()) foreach { config =>
      // As in stream, exactly one flag can be true, and a failed parse skips all branches.
      if (config.rename ) {
        eventRename(config.fromEventName,config.toEventName)
      } else if (config.resolve ) {
        eventResolve(config.fromSeqNo,config.toSeqNo)
      } else if (config.dropResolveCounter){
        streamWriter.dropResolveCounter()
      }
    }
  }

  /**
   * The names and sequence bounds default to null and -1 until the matching subcommand's arguments
   * fill them in.
   */
  case class EventConfig(command: String = null,
                         fromEventName: String = null, toEventName: String = null,
                         fromSeqNo: Long = -1, toSeqNo : Long = -1) {

    val rename  : Boolean = command == "rename"
    val resolve : Boolean = command == "resolve"
    val dropResolveCounter : Boolean = command == "dropResolveCounter"
  }
  object EventConfig {

    val parser = new scopt.OptionParser[EventConfig]("event") {

      override def showUsageOnError = false

      cmd("rename") action {
        (_, c) => c.copy(command = "rename")
      } text "rename the stream <fromEvent> to <toEvent>" children(
        arg[String]("<fromEvent>") action {
          (x, c) => c.copy(fromEventName = x)
        } validate { eventName =>
          // Both names must appear in the metadata's projectable event names. The first check
          // forces the lazy meta, and a failure lists every valid name.
          if (meta.projectableEventNames.contains(eventName)) success
          else failure("not a valid event : " + eventName + " : valid values :" + meta.projectableEventNames.mkString(", "))
        } text "provide the <fromEvent> name",
        arg[String]("<toEvent>") action {
          (x, c) => c.copy(toEventName = x)
        } validate { eventName =>
          if (meta.projectableEventNames.contains(eventName)) success
          else failure("not a valid event : " + eventName + " : valid values :" + meta.projectableEventNames.mkString(", "))
        } text "provide the <toEvent> name"
        )

      note("\n")
      cmd("resolve") action {
        (_, c) => c.copy(command = "resolve")
      } text "resolve the events from <fromSeqNo> to <toSeqNo>" children(
        arg[Long]("<fromSeqNo>") action {
          (x, c) => c.copy(fromSeqNo = x)
        } validate { fromSeqNo =>
          // Both bounds only have to be positive; the writer receives them as given.
          if (fromSeqNo > 0) success
          else failure("<fromSeqNo> should be positive")
        } text "resolve <fromSeqNo>",
        arg[Long]("<toSeqNo>") action {
          (x, c) => c.copy(toSeqNo = x)
        } validate { toSeqNo =>
          if (toSeqNo > 0) success
          else failure("<toSeqNo> should be positive")
        } text "resolve  <toSeqNo>"
        )
      note("\n")

      // Resets the writer's resolve counter and takes no arguments.
      cmd("dropResolveCounter") action { (_, c) => c.copy(command = "dropResolveCounter") } text "drop(reset) the resolve counter"
      note("\n")

      help("help") text "prints this usage text"

      // As in the other parsers, bare options without a subcommand fail here.
      checkConfig { c =>
        if (c.command != null) success else failure("missing one of the commands")
      }
    }
  }

}
