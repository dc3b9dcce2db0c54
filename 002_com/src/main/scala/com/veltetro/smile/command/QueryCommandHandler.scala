/*
 * Parses the arguments of the "projector" command with scopt and runs one of five operations on a
 * projector from this module's query metadata. Each parser action returns a copy of an immutable
 * ProjectorConfig with one field filled in. Validators check projector names against the metadata
 * while parsing, and checkConfig runs once parsing has finished. The projector method then
 * dispatches on the flags derived from the command string. Details prints the stable and projected
 * sequence numbers and any stop reason, and update moves a projector's snapshot forward to a
 * capped sequence number and reports the timing.
 */
package com.veltetro.smile.command

import com.veltetro.smile.query.{Projector, QueryMetaData}
import com.veltetro.smile.{DateTime, DateTimeInterval, QuerySmileModule, RichT, SmileModule}

class QueryCommandHandler(queryModule: QuerySmileModule) extends SmileCommandHandler {

  import scopt._

  val moduleName = queryModule.name
  /**
   * Lazy, so the metadata is first read when a validator or viewObject needs it during parsing or
   * dispatch.
   */
  lazy val metadata: QueryMetaData = queryModule.metadata

  /**
   * A null command means no subcommand was given, which checkConfig rejects. seqNo stays -1 until
   * update or createBookmark sets it, and step defaults to 10000 when update is given no step.
   */
  case class ProjectorConfig(command: String = null, viewName: String = null, seqNo: Long = -1, step: Long = 10000, verbose : Boolean = false) {
    /**
     * A def, so the name is looked up at each call. The .get throws if viewName is not a key of
     * allViewObjectMap, so it is called only for commands whose name argument is required.
     */
    def viewObject: Projector = metadata.allViewObjectMap.get(viewName).get

    /**
     * The command holds a single string, so at most one of these flags is true.
     */
    val details: Boolean = command == "details"
    val update: Boolean = command == "update"
    val createBookmark: Boolean = command == "createBookmark"
    val deleteBookmark: Boolean = command == "deleteBookmark"
    val clearStop: Boolean = command == "clearStop"

  }

  object ProjectorConfig {
    val parser = new OptionParser[ProjectorConfig]("projector") {

      override def showUsageOnError = false

      // Only an exact name passes. A name ending in "." still fails, but the message lists every
      // name starting with it: "orders." fails and prints all "orders.*" names.
      def checkViewName(viewName: String): Either[String, Unit] = {
        if (metadata.allViewNameList.contains(viewName)) success
        else if (viewName.endsWith(".")) {
          failure(s" valid values :${metadata.allViewNameList.filter(_.startsWith(viewName)).mkString(", ")}")
        }
        else {
          failure(s"not a valid projector : $viewName : valid values :${metadata.viewNameList.mkString(", ")}")
        }
      }

      // Unlike checkViewName, a trailing-dot prefix passes when the part before the dot is a
      // top-level view. For example, "orders." passes if viewNameList holds "orders", and
      // projectorDetails then shows its sub-views.
      def checkViewNameForDetails(viewName: String): Either[String, Unit] = {
        if (metadata.allViewNameList.contains(viewName)) success
        else if (viewName.endsWith(".") && metadata.viewNameList.contains(viewName.init)) {
          success
        }
        else {
          failure(s"not a valid projector : $viewName : valid values :${metadata.viewNameList.mkString(", ")}")
        }
      }

      // The name is optional here; with no name, the details of all top-level views are printed.
      cmd("details").action((_, c) => c.copy(command = "details")).text("shows the details").children(
        opt[Unit]('v', "verbose").action((_, c) => c.copy(verbose = true)).text("show the projected and skipped events"),
        arg[String]("<name>").optional().action((name, c) => c.copy(viewName = name))
          .validate(viewName => checkViewNameForDetails(viewName))
          .text("provide the projector name")
      )
      note("\n")

      // Positional arguments are read in order: name, seqNo, then an optional step.
      cmd("update").action((_, c) => c.copy(command = "update")).text("update the projector").children(
        arg[String]("<name>").action((name, c) => c.copy(viewName = name))
          .validate(viewName => checkViewName(viewName))
          .text("provide the projector name"),
        arg[Long]("<seqNo>").action((seqNo, c) => c.copy(seqNo = seqNo))
          .validate(seqNo => if (seqNo > 0) success else failure("<seqNo> should be positive"))
          .text("update the projector till <seqNo>"),
        arg[Long]("<step>").optional().action((step, c) => c.copy(step = step))
          .validate(step => if (step > 0) success else failure("<step> should be positive"))
          .text("the step size (default 10000)")
      )
      note("\n")

      cmd("createBookmark").action((_, c) => c.copy(command = "createBookmark"))
        .text("create a bookmark at <atSeqNo> for projector <name>").children(
        arg[String]("<name>").action((name, c) => c.copy(viewName = name))
          .validate(viewName => checkViewName(viewName))
          .text("provide the projector name"),
        arg[Long]("<seqNoAt>").action((seqNoAt, c) => c.copy(seqNo = seqNoAt))
          .validate(seqNo => if (seqNo > 0) success else failure("<seqNoAt> should be positive"))
          .text("create the bookmark at the <seqNoAt>")
      )
      note("\n")

      // Takes only a name, so viewObject resolves it and every snapshot of that projector is
      // deleted.
      cmd("deleteBookmark").action((_, c) => c.copy(command = "deleteBookmark")).text("delete the bookmark").children {
        arg[String]("<name>").action((name, c) => c.copy(viewName = name))
          .validate(viewName => checkViewName(viewName))
          .text("provide the projector name")
      }
      note("\n")

      cmd("clearStop").action((_, c) => c.copy(command = "clearStop")).text("clearStop the bookmark").children {
        arg[String]("<name>").action((name, c) => c.copy(viewName = name))
          .validate(viewName => checkViewName(viewName))
          .text("provide the projector name")
      }
      note("\n")

      help("help").text("prints this usage text")
      // Runs after all arguments are parsed and rejects a call that gave no subcommand.
      checkConfig(c => if (null != c.command) success else failure("missing one of the commands"))
    }

  }

  override val newFunctionsAvailable: List[String] = List("projector", "moduleCommands")

  def projector(args: List[String]): Unit = {
    // parse yields None on a parse error or after printing help, so nothing runs in those cases.
    ProjectorConfig.parser.parse(args, ProjectorConfig()) foreach { config =>
      {
        // For details, the name may still be null when none was given, so it is passed on as an
        // Option rather than resolved to a Projector.
        if (config.details) projectorDetails(config.viewName.option, config.verbose)
        else if (config.update) projectorUpdate(config.viewName, config.viewObject, config.seqNo, config.step)
        else if (config.createBookmark) projectorCreateBookmark(config.viewObject, config.seqNo)
        else if (config.deleteBookmark) projectorDeleteBookmark(config.viewObject)
        else if (config.clearStop) projectorClearStop(config.viewObject)
      }
    }
  }

  private def projectorCreateBookmark(projector: Projector, seqNo: Long) = {
    projector.createSnapshotEntry(seqNo)
  }

  private def projectorDeleteBookmark(projector: Projector): Unit = {
    projector.deleteAllSnapshots()
  }

  private def projectorClearStop(projector: Projector): Unit = {
    projector.updateSnapshotEntryClearStopReason()
  }

  /**
   * The order of the cases matters. A trailing-dot prefix must be tested before the "contains a
   * dot" case, because "orders." also contains a dot. A dotted name matches one flattened
   * sub-view, and a plain name matches one top-level view.
   */
  def projectorDetails(viewName: Option[String], verbose : Boolean): Unit = {
    val viewObjectMap: Map[String, Projector] = viewName match {
      case None => metadata.viewObjectMap
      case Some(vn) if vn.endsWith(".") =>  metadata.subViewFlattenObjectMap.filterKeys(_.startsWith(vn))
      case Some(vn) if vn.contains(".") =>  metadata.subViewFlattenObjectMap.filterKeys(_ == vn)
      case Some(vn) => metadata.viewObjectMap.filterKeys(_ == vn)
    }
    viewObjectMap foreach {
      case (name, projection) => {
        val stable = projection.lastStableNumber
        val lastSeqNo = projection.lastSeqNumber
        val snapshotNumber = projection.snapshotReader.lastSnapshotSeqNumber
        val summary = s"$name -> Stable: $stable, Projected: $snapshotNumber "
        // Up to date only when all three numbers agree. For example, last 500, stable 500 and
        // projected 500 is up to date, but 500/500/480 is not.
        val upToDate: Boolean = (lastSeqNo == stable) && (stable == snapshotNumber)
        val status = if (upToDate) summary + s" -> UP-TO-DATE" else summary
        val stopped = projection.snapshotReader.projectionStopReason match {
          case Some(reason) => " : Stopped ('" + reason + "')"
          case None => ""
        }
        println(status + stopped)
        if(verbose) {
          // The .get throws if no stream module has the projector's streamModuleName. Skipped
          // events are the projectable events of that stream that the projector does not depend
          // on.
          val allEvents = SmileModule.streamModuleNodes.find(projection.streamModuleName == _.name).get.metadata.projectableEventNames
          val events = projection.dependentEventNames
          val otherEvents = allEvents.filterNot(events.contains(_))
          println(s"Projected Events: ${if(events.isEmpty) "None" else events.mkString(", ")}")
          println(s"Skipped Events: ${if(otherEvents.isEmpty) "None" else otherEvents.mkString(", ")}")
        }
      }
    }
  }

  def projectorUpdate(viewName: String, viewObject: Projector, tillSeqNo: Long, step: Long): Unit = {
    val startedAt = DateTime.now
    val lastStableNumber: Long = viewObject.lastStableNumber
    val lastSnapshotSeqNumber: Long = viewObject.snapshotReader.lastSnapshotSeqNumber
    // A target at or below the current snapshot means there is nothing to project.
    if (tillSeqNo <= lastSnapshotSeqNumber) {
      println(s"projection $viewName: ALREADY updated till $lastSnapshotSeqNumber")
    }
    else {
      // a stopped projection is not updated; leave projectorUpdate right away
      viewObject.snapshotReader.projectionStopReason foreach { stopReason =>
        println(s"projection $viewName: STOPPED ($stopReason) at $lastSnapshotSeqNumber. Use 'projectionSnapshotClearStop' to clear!")
        // This return leaves projectorUpdate itself, not just the closure, so no timing lines are
        // printed.
        return
      }
      println(s"Started at : ${startedAt.toString("HH:mm:ss.SSS", DateTime.INDIA_TIME_ZONE)}")
      // The target is capped at the last stable number. For example, tillSeqNo 9000 with stable
      // 7000 gives 7000, and projection starts just after the current snapshot.
      val toSeq = if (lastStableNumber > tillSeqNo) tillSeqNo else lastStableNumber
      // Returns the last sequence number that the update reached.
      val doneTill: Long = viewObject.updateSnapshot(lastSnapshotSeqNumber + 1, toSeq, step)
      val stopReason = viewObject.snapshotReader.projectionStopReason
      if (stopReason.isDefined) {
        println(s"projection $viewName: STOPPED (${stopReason.get}) at $doneTill")
      } else if (doneTill == lastStableNumber) {
        println(s"projection $viewName:  UP-TO-DATE($doneTill)")
      }
      else {
        println(s"projection $viewName: updated till $doneTill, remaining: ${viewObject.snapshotReader.remaining}")
      }
      val finishedAt = DateTime.now
      val newLastSnapshotSeqNumber: Long = viewObject.snapshotReader.lastSnapshotSeqNumber
      // The count is the change in the snapshot number across the update. For example, going from
      // 1000 to 7000 gives 6000.
      val count: Long = newLastSnapshotSeqNumber - lastSnapshotSeqNumber

      println(s"Finished at : ${finishedAt.toString("HH:mm:ss.SSS", DateTime.INDIA_TIME_ZONE)}")
      println(s"took ${DateTimeInterval(startedAt, finishedAt).length} to cover $count")
    }
  }

}
