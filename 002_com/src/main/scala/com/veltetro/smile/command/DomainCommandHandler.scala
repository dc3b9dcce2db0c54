/*
 * Adds an "eventHandler" console command for a domain module that inspects and advances its stream
 * projectors. A scopt parser turns the arguments into an EventHandlerConfig. The command string in
 * that config picks one of four actions: print each projector's stable, last and snapshot sequence
 * numbers, advance a projector's snapshot toward a target number, create a snapshot entry, or
 * delete all snapshots. Projectors are looked up by name in the module's metadata, which is read
 * on first use. All results are printed to standard output.
 */
package com.veltetro.smile.command

import com.veltetro.smile.domain.DomainMetaData
import com.veltetro.smile._
import com.veltetro.smile.SmileModule
import com.veltetro.smile.primitive.DateTime
import com.veltetro.smile.primitive.DateTime._
import com.veltetro.smile.query.Projector

class DomainCommandHandler(domainModule: DomainSmileModule) extends SmileCommandHandler {

  val moduleName = domainModule.name

  /**
   * Lazy, so the module's metadata is fetched only when a command or a validation first touches
   * it, not when the handler is built.
   */
  lazy val metadata: DomainMetaData = domainModule.metadata

  override val newFunctionsAvailable = List("eventHandler", "moduleCommands")

  def eventHandler(args: List[String]): Unit = {
    // scopt's parse returns None when parsing or validation fails, so foreach then runs nothing
    // and only the error message is printed.
    EventHandlerConfig.parser.parse(args, EventHandlerConfig()) foreach { config =>
      if (config.details)
        eventHandlerDetails(config.viewName.option, config.verbose)
      else if (config.update)
        eventHandlerUpdate(config.viewName, config.viewObject, config.seqNo, config.step)
      else if (config.createBookmark)
        eventHandlerCreateBookmark(config.viewObject, config.seqNo)
      else if (config.deleteBookmark)
        eventHandlerDeleteBookmark(config.viewObject)
    }
  }

  private def eventHandlerDetails(viewName: Option[String], verbose: Boolean) = {
    val viewObjectMap = viewName match {
      case None => metadata.streamProjectorMap
      case Some(vn) => metadata.streamProjectorMap.filterKeys(_ == vn)
    }

    viewObjectMap foreach { viewObjectWithName =>
      val name = viewObjectWithName._1
      val view = viewObjectWithName._2
      val stable = view.lastStableNumber
      val lastSeqNo = view.lastSeqNumber
      val snapshotNumber = view.snapshotReader.lastSnapshotSeqNumber
      var string = s"$name -> Stable: $stable, Bookmarked: $snapshotNumber "
      // The tag is added only when the last, stable and snapshot numbers all match. For example,
      // 500/500/480 prints without UP-TO-DATE.
      if (lastSeqNo == stable && stable == snapshotNumber)
        string += s" -> UP-TO-DATE"
      println(string)
      if (verbose) {
        // The .get throws NoSuchElementException if no stream module node has the projector's
        // streamModuleName. Skipped events are the module's projectable events that this view does
        // not depend on.
        val allEvents = SmileModule.streamModuleNodes.find(_.name == view.streamModuleName).get.metadata.projectableEventNames
        val events = view.dependentEventNames
        val otherEvents = allEvents.filterNot(events.contains(_))
        val handled: String = if (events.isEmpty) "None" else events.mkString(", ")
        println(s"Handled Events: ${handled}")

        val skipped: String = if (otherEvents.isEmpty) "None" else otherEvents.mkString(", ")
        println(s"Skipped Events: ${skipped}")

        println(s"Error Count : ${view.streamWriter.errorCount}")
      }
    }
  }

  private def eventHandlerUpdate(viewName: String, viewObject: Projector, tillSeqNo: Long, step: Long) = {
    val startedAt = DateTime.now
    val lastSeqNumber = viewObject.lastSeqNumber
    val lastSnapshotSeqNumber = viewObject.snapshotReader.lastSnapshotSeqNumber

    // A target at or below the existing snapshot does nothing. For example, with a snapshot at 800
    // and a target of 700, only the notice is printed.
    if (tillSeqNo <= lastSnapshotSeqNumber)
      println(s"$viewName: ALREADY updated till $lastSnapshotSeqNumber")
    else {

      println(s"Started at : ${startedAt.toString("HH:mm:ss.SSS", INDIA_TIME_ZONE)}")

      // The target is capped at the projector's last sequence number. With a last number of 1200,
      // a target of 5000 becomes 1200, and a target of 900 stays 900.
      val toSeq = if (lastSeqNumber > tillSeqNo) tillSeqNo else lastSeqNumber

      // Starts one past the current snapshot so the already bookmarked event is not processed
      // again. The step is passed through unchanged.
      val doneTill = viewObject.updateSnapshot(viewObject.snapshotReader.lastSnapshotSeqNumber + 1, toSeq, step)

      // This compares against the last sequence number read before the update. So a run capped
      // below it by the user's target reports the remaining count instead.
      if (doneTill == lastSeqNumber)
        println(s"$viewName :  UP-TO-DATE($doneTill)")
      else
        println(s"$viewName: updated till $doneTill, remaining: ${viewObject.snapshotReader.remaining}")

      val finishedAt = DateTime.now
      println(s"Finished at : ${finishedAt.toString("HH:mm:ss.SSS", INDIA_TIME_ZONE)}")

      println("took " + DateTimeInterval(startedAt, finishedAt).length )
    }
  }

  private def eventHandlerDeleteBookmark(viewObject: Projector) = {
    viewObject.deleteAllSnapshots()
  }

  private def eventHandlerCreateBookmark(viewObject: Projector, atSeqNo: Long) = {
    viewObject.createSnapshotEntry(atSeqNo)
  }

  /**
   * Defaults mark unset values: the command and name are null and seqNo is -1. The update and
   * createBookmark validators reject non-positive seqNo, and step stays 10000 unless given.
   */
  case class EventHandlerConfig(command: String = null, viewName: String = null, seqNo: Long = -1, step: Long = 10000, verbose : Boolean = false) {
    val details = command == "details"
    val update = command == "update"
    val createBookmark = command == "createBookmark"
    val deleteBookmark = command == "deleteBookmark"
    /**
     * Resolved again on every call. The .get throws NoSuchElementException if the name has no
     * entry in streamProjectorMap.
     */
    def viewObject = metadata.streamProjectorMap.get(viewName).get
  }

  object EventHandlerConfig {
    val parser = new scopt.OptionParser[EventHandlerConfig]("eventHandler") {
      // Suppresses the usage text on a parse error, so only the failure message appears.
      override def showUsageOnError = false

      cmd("details") action { (_, c) => c.copy(command = "details") } text ("shows the details") children(
        opt[Unit]('v', "verbose") action { (_, c) => c.copy( verbose = true) } text("show the handled and skipped events"),
        arg[String]("<name>") optional () action { (name, c) => c.copy(viewName = name) } validate { viewName =>
          // The name must appear in streamNameList. On failure, the message lists every valid
          // name.
          if (metadata.streamNameList.contains(viewName)) success else failure(s"not a valid event-handler : $viewName : valid values :${metadata.streamNameList.mkString(", ")}")
        } text ("provide the event-handler name")
      )

      note("\n")
      cmd("update") action { (_, c) => c.copy(command = "update") } text ("update the handler") children(
        arg[String]("<name>") action { (name, c) => c.copy(viewName = name) } validate { viewName =>
          if (metadata.streamNameList.contains(viewName)) success else failure(s"not a valid event-handler : $viewName : valid values :${metadata.streamNameList.mkString(", ")}")
        } text ("provide the event-handler name"),
        arg[Long]("<seqNo>") action { (seqNo, c) => c.copy(seqNo = seqNo) } validate { seqNo =>
          if (seqNo > 0) success else failure("<seqNo> should be positive")
        } text ("update the event-handler till <seqNo>"),

        arg[Long]("<step>") optional () action { (step, c) => c.copy(step = step) } validate { step =>
          // When the optional step is omitted, the case-class default of 10000 is kept.
          if (step > 0) success else failure("<step> should be positive")
        } text ("the step size (default 10000)")
      )

      note("\n")
      cmd("createBookmark") action { (_, c) => c.copy(command = "createBookmark") } text ("create a bookmark at <atSeqNo> for event-handler <name>") children(

        arg[String]("<name>") action { (name, c) => c.copy(viewName = name) } validate { viewName =>
          if (metadata.streamNameList.contains(viewName)) success else failure(s"not a valid event-handler : $viewName : valid values :${metadata.streamNameList.mkString(", ")}")
        } text ("provide the event-handler name"),
        arg[Long]("<seqNoAt>") action { (seqNoAt, c) => c.copy(seqNo = seqNoAt) } validate { seqNo =>
          if (seqNo > 0) success else failure("<seqNoAt> should be positive")
        } text ("create the bookmark at the <seqNoAt>")
      )

      note("\n")
      cmd("deleteBookmark") action { (_, c) => c.copy(command = "deleteBookmark") } text ("delete the bookmark") children {
        arg[String]("<name>") action { (name, c) => c.copy(viewName = name) } validate { viewName =>
          if (metadata.streamNameList.contains(viewName)) success else failure(s"not a valid event-handler : $viewName : valid values :${metadata.streamNameList.mkString(", ")}")
        } text ("provide the event-handler name")
      }

      note("\n")
      help("help") text ("prints this usage text")

      // Rejects input with no subcommand, which makes parse return None and the handler do
      // nothing.
      checkConfig { c => if (c.command != null) success else failure("missing one of the commands") }
    }
  }

}
