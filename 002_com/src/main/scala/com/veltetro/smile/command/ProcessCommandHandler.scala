/*
 * Provides the "reactor" console command for a process module: scopt parses the arguments into a
 * ReactorConfig, and reactor then runs one of four actions on a projection. The actions print
 * snapshot progress, advance a projection's snapshot toward a sequence number, create a snapshot
 * entry, or delete all snapshots. Every action finds projections through the module metadata's
 * view map. The parser checks view names and numbers before any action runs, so the action methods
 * assume the view exists.
 */
package com.veltetro.smile.command

import com.veltetro.smile.process._
import com.veltetro.smile.query.Projector
import com.veltetro.smile.{DateTime, DateTimeInterval, ProcessSmileModule, RichT, SmileModule}

class ProcessCommandHandler(processModule:ProcessSmileModule) extends SmileCommandHandler {
  val moduleName: String = processModule.name
  /**
   * Lazy, so the module metadata is read on first use rather than when the handler is built.
   */
  lazy val metadata: ProcessMetaData = processModule.metadata

  override val newFunctionsAvailable:List[String] = List("reactor","moduleCommands")

  def reactorDetails(viewName:Option[String],verbose:Boolean):Unit = {
    val viewObjectMap = viewName match {
      case None => metadata.viewObjectMap
      // A name that is not in the map gives an empty map, so nothing is printed; the parser
      // normally stops unknown names before this point.
      case Some(vn) => metadata.viewObjectMap.filterKeys(_ == vn)
    }
    viewObjectMap.foreach {
      case (name,projection) =>
        val string = {
          val stable = projection.lastStableNumber
          val lastSeqNo = projection.lastSeqNumber
          val snapshotNumber: Long = projection.snapshotReader.lastSnapshotSeqNumber
          val string = s"$name -> Stable: $stable, Reacted: ${snapshotNumber} "
          // The view counts as up to date only when all three numbers match. For example, last
          // 500, stable 500 and snapshot 500 adds the marker, but stable 500 with snapshot 480
          // does not.
          val upToDate = if(lastSeqNo == stable && stable == snapshotNumber) true else false
          if (upToDate) {
            string + " -> UP-TO-DATE"
          } else {
            string
          }
        }
        println(string)

        if (verbose) {
          // The `.get` throws if no stream module node has the projection's stream module name.
          val allEvents = SmileModule.streamModuleNodes.find(projection.streamModuleName == _.name).get.metadata.projectableEventNames
          val events = projection.dependentEventNames
          // Skipped events are the stream module's projectable events that the projection does not
          // depend on.
          val otherEvents = allEvents.filterNot(events.contains(_))
          val string = {
            if (events.isEmpty)
              s"Reacted Events: " + "None"
            else
              s"Reacted Events: " + events.mkString(", ")
          }
          println(string)
          val skippedLine = {
            if (otherEvents.isEmpty)
              s"Skipped Events: " + "None"
            else
              s"Skipped Events: " + otherEvents.mkString(", ")
          }

          println(skippedLine)
        }

    }
  }

  /**
   * Advances the projection's snapshot from the event after the last snapshot, and never past the
   * stable number. It then prints the outcome, the timing and how many sequence numbers were
   * covered.
   */
  def reactorUpdate(viewName:String, viewObject:Projector , tillSeqNo:Long, step:Long):Unit = {

    val startedAt = DateTime.now
    val lastStableNumber = viewObject.lastStableNumber
    val lastSnapshotSeqNumber: Long = viewObject.snapshotReader.lastSnapshotSeqNumber

    /*
     *
     * (1) If requested for snapshotted seq no return
     * (2) If snapshot process is stopped return
     * (3) update snapshot till min(lastStableNumber,tillSeqNo) in step interval
     * (4) Report whether the update stopped, is up to date or has events remaining
     *
     *
     */

    if(tillSeqNo <= lastSnapshotSeqNumber) {
      println(s"reactor $viewName" + ": ALREADY updated till " + lastSnapshotSeqNumber)
      return
    }

    val stopReasonOnStart: Option[String] = viewObject.snapshotReader.projectionStopReason
    if (stopReasonOnStart.isDefined) {
      println(s"reactor $viewName" + s": STOPPED (${stopReasonOnStart.get}) at $lastSnapshotSeqNumber. Use 'projectionSnapshotClearStop' to clear!")
      return
    }

    println("Started at : " + startedAt.toString("HH:mm:ss.SSS", DateTime.INDIA_TIME_ZONE))
    // The target is the smaller of stable and requested. For example, stable 800 with tillSeqNo
    // 1000 targets 800, and tillSeqNo 600 targets 600.
    val toSeq = if (lastStableNumber > tillSeqNo) tillSeqNo else lastStableNumber
    val doneTill = viewObject.updateSnapshot(lastSnapshotSeqNumber + 1, toSeq, step)
    // The stop reason is read again because the update itself can stop the projection.
    val stopReason: Option[String] = viewObject.snapshotReader.projectionStopReason

    if (stopReason.isDefined) {
      println(s"reactor $viewName" + s": STOPPED (${stopReason.get}) at $doneTill")
    } else if (doneTill == lastStableNumber) {
      println(s"reactor $viewName" + ":  UP-TO-DATE(" + doneTill + ")")
    } else {
      println(s"reactor $viewName" + ": updated till " + doneTill + ", remaining: " + viewObject.snapshotReader.remaining)
    }

    val finishedAt = DateTime.now
    val newLastSnapshotSeqNumber: Long = viewObject.snapshotReader.lastSnapshotSeqNumber
    // The count comes from the snapshot reader before and after the update. For example, 480 then
    // 800 gives 320.
    val count: Long = newLastSnapshotSeqNumber - lastSnapshotSeqNumber
    println("Finished at : " + finishedAt.toString("HH:mm:ss.SSS", DateTime.INDIA_TIME_ZONE))
    println(s"took ${DateTimeInterval(startedAt, finishedAt).length} to cover $count")
  }


  private def reactorDeleteBookmark(viewObject:Projector):Unit = {
    viewObject.deleteAllSnapshots()
  }

  private def reactorCreateBookmark(viewObject:Projector, atSeqNo:Long):Unit = {
    viewObject.createSnapshotEntry(atSeqNo)
  }

  def reactor(args:List[String]):Unit = {
    import ReactorConfig._

    // parse returns None when validation fails, so in that case no action runs.
    parser.parse(args,ReactorConfig()) foreach { config =>
      if(config.details) {
        // viewName stays null when details is given no name, and then every view is listed.
        reactorDetails(config.viewName.option,config.verbose)
      } else if(config.update) {
        reactorUpdate(config.viewName,config.viewObject,config.seqNo,config.step)
      } else if(config.createBookmark){
        reactorCreateBookmark(config.viewObject,config.seqNo)
      } else if(config.deleteBookmark){
        reactorDeleteBookmark(config.viewObject)
      }
    }

  }

  /**
   * The defaults mean "no command yet": command and viewName are null and seqNo is -1. The update
   * and createBookmark subcommands replace seqNo with a required positive argument.
   */
  case class ReactorConfig
  (
    command:String = null,
    viewName:String = null,
    seqNo:Long = -1L,
    step:Long = 10000L,
    verbose:Boolean = false
  ) {
    val details = command == "details"
    val update = command == "update"
    val createBookmark = command == "createBookmark"
    val deleteBookmark = command == "deleteBookmark"
    /**
     * The `.get` throws for an unknown or null name. The validated <name> argument on update,
     * createBookmark and deleteBookmark keeps this from happening.
     */
    def viewObject:Projector = metadata.viewObjectMap.get(viewName).get
  }

  object ReactorConfig {
    val parser = new scopt.OptionParser[ReactorConfig]("reactor") {
      // Errors are still reported, but the full usage text is not printed with them.
      override def showUsageOnError = false

      cmd("details") action {
        (_, c) => c.copy(command = "details")
      } text ("shows the details") children(
        opt[Unit]('v', "verbose") action {
          (s, c) => c.copy(verbose = true)
        } text ("show the reacted and skipped events"),
        arg[String]("<name>") optional() action {
          (name, c) => c.copy(viewName = name)
        } validate {
          // Accepts only names listed in metadata.viewNameList and lists the valid names on
          // failure. This check runs only when a name is given, because the argument is optional
          // here.
          viewName => if (metadata.viewNameList.contains(viewName)) success else failure(s"not a valid reactor : ${viewName} : valid values :" + metadata.viewNameList.mkString(", "))
        } text ("provide the reactor name")
        )
      note("\n")

      cmd("update") action {
        (_, c) => c.copy(command = "update")
      } text ("update the reactor") children(
        arg[String]("<name>") action {
          (name, c) => c.copy(viewName = name)
        } validate {
          viewName => if (metadata.viewNameList.contains(viewName)) success else failure(s"not a valid reactor : ${viewName} : valid values :" + metadata.viewNameList.mkString(", "))
        } text ("provide the reactor name"),
        arg[Long]("<seqNo>") action {
          (seqNo, c) => c.copy(seqNo = seqNo)
        } validate {
          seqNo =>
            // Zero and negative numbers are rejected, so the default of -1 can never reach
            // reactorUpdate.
            if (seqNo > 0L) success else failure("<seqNo> should be positive")
        } text ("update the reactor till <seqNo>"),
        arg[Long]("<step>") optional() action {
          (step, c) => c.copy(step = step)
        } validate {
          // When this is left out, the step keeps its default of 10000.
          step => if (step > 0L) success else failure("<step> should be positive")
        } text ("the step size (default 10000)")
        )

      note("\n")

      cmd("createBookmark") action {
        (_, c) => c.copy(command = "createBookmark")
      } text ("create a bookmark at <atSeqNo> for reactor <name>") children(
        arg[String]("<name>") action {
          (name, c) => c.copy(viewName = name)
        } validate {
          viewName => if (metadata.viewNameList.contains(viewName)) success else failure(s"not a valid reactor : ${viewName} : valid values :" + metadata.viewNameList.mkString(", "))
        } text ("provide the reactor name"),
        arg[Long]("<seqNoAt>") action {
          (seqNoAt, c) => c.copy(seqNo = seqNoAt)
        } validate {
          seqNo =>
            // The bookmark position must also be positive.
            if (seqNo > 0L) success else failure("<seqNoAt> should be positive")
        } text ("create the bookmark at the <seqNoAt>")
        )
      note("\n")

      cmd("deleteBookmark") action {
        (_, c) => c.copy(command = "deleteBookmark")
      } text ("delete the bookmark") children(
        arg[String]("<name>") action {
          (name, c) => c.copy(viewName = name)
        } validate {
          viewName => if (metadata.viewNameList.contains(viewName)) success else failure(s"not a valid reactor : ${viewName} : valid values :" + metadata.viewNameList.mkString(", "))
        } text ("provide the reactor name")
        )

      note("\n")

      help("help") text ("prints this usage text")

      // Runs after all options are parsed and rejects a call that names no subcommand, since
      // command is still null.
      checkConfig { c =>
        if (c.command != null) success else failure("missing one of the commands")
      }

    }

  }

}
