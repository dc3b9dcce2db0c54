/*
 * Loads each module's "<name>.temporal.xml" resource into a tree of timer definitions, and turns
 * each timer that has a when element into a ProcessNode that decides whether the timer is due now.
 * TemporalEventReader builds a lazy map from module name to parsed root. The XML*Node classes keep
 * raw attribute strings, which are converted to DateNode, FixedTimeNode and VariableTimeNode only
 * when ProcessNodeData is built. ProcessNodeData also resolves the time zone, alarms, initial
 * delay and debug flag from the XML and the module configuration. isEligible checks dates first
 * and only then times.
 */
package com.veltetro.smile.temporal

import java.util.TimeZone

import scala.beans.BeanProperty
import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.xml.Node

import com.veltetro.Smile
import com.veltetro.smile.primitive.CalendarDate
import com.veltetro.smile.primitive.JustTime
import com.veltetro.smile.smartCompanion
import com.veltetro.smile.Conf
import com.veltetro.smile.Message
import com.veltetro.smile.SmileModule
import com.veltetro.smile.TimeService
import com.veltetro.smile.utils.GeneralUtil

object TemporalEventReader {
  /**
   * Computed once, on first access. A module that is unavailable, or whose resource or XML read
   * yields nothing, is left out of the map rather than causing a failure.
   */
  lazy val allRootNodeMap = {
    val ret = mutable.Map.empty[String, TemporalRootNode]
    SmileModule.processModuleNodes
      .filter(_.isAvailable)
      .foreach(x => {
        val node = loadRoot(x.name)
        if (node.isDefined) {
          ret.put(x.name, node.get)
        }
      })

    ret
  }

  /**
   * Looks the module up again by name, so if names repeat, the first module with that name
   * supplies the resource.
   */
  private def loadRoot(processModuleName: String): Option[TemporalRootNode] = {
    val schedulerXmlName = processModuleName + ".temporal.xml"

    val mayBeXmlRootNode = (for {
      processModule <- SmileModule.processModuleNodes.find(_.name == processModuleName)
      inputStream <- processModule.conf.resourceAsStream(schedulerXmlName)
      xmlRootNode <- GeneralUtil.readXmlFromInputStream(inputStream, "temporal")
    } yield (xmlRootNode))

    if (mayBeXmlRootNode.isDefined) {
      Some(new TemporalRootNode(mayBeXmlRootNode.get, processModuleName))
    } else {
      None
    }
  }
}

class TemporalRootNode(node: Node, processModuleName: String) {
  val timerNodeList = (node \ "timer").map(new TimerNode(_, processModuleName)).toList
}

class TimerNode(node: Node, val processModuleName: String) {
  val timerName = (node \ "@name").text
  val fqName = processModuleName + "::" + timerName

  /**
   * Reads the fq-object-name attribute of each alarm element; a missing attribute gives an empty
   * string.
   */
  val fqAlarmObjectNameList = (node \ "alarm").map(node => { (node \ "@fq-object-name").text }).toList

  val mayBeWhenNode = {
    val v = (node \ "when")
    // Only the first when element is used; any later ones are ignored.
    if (v.isEmpty) None else Some(new WhenNode(v(0)))
  }

  private val processingPresent = mayBeWhenNode.isDefined

  /**
   * Timers without a when element give None, which keeps the mayBeWhenNode.get in ProcessNodeData
   * from failing.
   */
  def toProcessNode: Option[ProcessNode] = {
    if (processingPresent) Some(new ProcessNodeData(this)) else None
  }
}

class WhenNode(node: Node) {
  @BeanProperty val timezone = (node \ "@timezone").text

  @BeanProperty val dateNodes = (node \ "date").map(new XMLDateNode(_)).asJava
  @BeanProperty val fixedTimeNodes = (node \ "fixed-time").map(new XMLFixedTimeNode(_)).asJava
  @BeanProperty val variableTimeNodes = (node \ "variable-time").map(new XMLVariableTimeNode(_)).asJava
}

class XMLDateNode(node: Node) {
  @BeanProperty val fromNumber = (node \ "@from-number").text
  @BeanProperty val toNumber = (node \ "@to-number").text
  @BeanProperty val dayNumber = (node \ "@day").text
  @BeanProperty val monthNumber = (node \ "@month").text

  /**
   * Parsed with toInt, so an empty or non-numeric from, to or month throws NumberFormatException.
   * The range is inclusive: from-number 1 and to-number 7 give List(1,…,7), and with day absent
   * that matches calendar dates 1 to 7.
   */
  def toDateNode: DateNode = {
    val dateList = (fromNumber.toInt to toNumber.toInt).toList

    val day: Option[Int] =
      if (dayNumber.equals("")) None
      else Some(dayNumber.toInt)

    val monthList = List(monthNumber.toInt)

    DateNode(dateList, day, monthList)
  }
}

class XMLFixedTimeNode(node: Node) {
  @BeanProperty val hour = (node \ "@hour").text
  @BeanProperty val minute = (node \ "@min").text

  def toFixedTimeNode: FixedTimeNode = {
    FixedTimeNode(hour.toInt, minute.toInt)
  }
}

class XMLVariableTimeNode(node: Node) {
  @BeanProperty val fromHour = (node \ "@from-hour").text
  @BeanProperty val fromMinute = (node \ "@from-min").text

  @BeanProperty val toHour = (node \ "@to-hour").text
  @BeanProperty val toMinute = (node \ "@to-min").text

  @BeanProperty val gapInSec = (node \ "@gap-in-sec").text

  def toVariableTimeNode: VariableTimeNode = {
    VariableTimeNode(FixedTimeNode(fromHour.toInt, fromMinute.toInt),
      FixedTimeNode(toHour.toInt, toMinute.toInt),
      gapInSec.toInt)
  }
}

case class DateNode(dateList: List[Int], day: Option[Int], monthList: List[Int]) {
  /**
   * The month must match before any day check. With day set, dateList holds occurrence counts:
   * from 1 to 1 matches only the first occurrence of that weekday in the month.
   */
  def isMatching(calendarDate: CalendarDate): Boolean = {
    if (!monthList.contains(calendarDate.month))
      false
    else {
      day match {
        case None => dateList.contains(calendarDate.day)
        case Some(weekday) => {
          (calendarDate.getDayOfTheWeek == weekday && dateList.contains(calendarDate.getNthWeekDayOfTheMonth))
        }
      }
    }
  }
}

sealed abstract class TimeNode {
  /*
   * Determines the seconds difference to elapse before the next cycle of the operation where start time
   * is determined by current time and end time is determined by the execution time. The operation
   * needs to be performed after remaining non zero seconds (if any), this method returns.
   */
  def nextOneAtSeconds(justTime: JustTime): Option[Int]
}

case class FixedTimeNode(hour: Int, min: Int) extends TimeNode {
  val timeInMinutes = hour * 60 + min
  val timeInSeconds = timeInMinutes * 60

  /**
   * Example: 10:30 is 37800 seconds. At 36000 seconds this returns Some(1800); at or after 37800
   * it returns None.
   */
  def nextOneAtSeconds(justTime: JustTime): Option[Int] = {
    val nowSeconds = justTime.getSecondsElaspedForTheDay
    if (nowSeconds < timeInSeconds) {
      Some(timeInSeconds - nowSeconds)
    } else None
  }

  override def toString(): String = {
    hour + ":" + min
  }
}

case class VariableTimeNode(from: FixedTimeNode, to: FixedTimeNode, gapInSecond: Int) extends TimeNode {
  /**
   * Compares whole minutes over the half-open range [from, to).
   */
  def isWithin(given: FixedTimeNode): Boolean = {
    (given.timeInMinutes >= from.timeInMinutes && given.timeInMinutes < to.timeInMinutes)
  }

  def notWithin(given: JustTime): Boolean = !(isWithin(given))

  def isWithin(given: JustTime): Boolean = {
    (given.getSecondsElaspedForTheDay >= from.timeInSeconds && given.getSecondsElaspedForTheDay < to.timeInSeconds)
  }

  def nextOneAtSeconds(justTime: JustTime): Option[Int] = {
    val nowSeconds = justTime.getSecondsElaspedForTheDay
    // Example: from 9:00 to 17:00 with gap 300. At 08:00 (28800 s) it returns Some(3600); at 10:00
    // it returns Some(300); past 61200 s it returns None.
    if (nowSeconds > to.timeInSeconds) {
      None
    } else if (nowSeconds < from.timeInSeconds) Some(from.timeInSeconds - nowSeconds) else Some(gapInSecond)
  }
}

trait ProcessNode {
  def alarmList: List[Message]
  def timerName: String
  def fqName: String

  def timeZone: TimeZone
  def dateNodes: List[DateNode]
  def fixedTimeNodes: List[FixedTimeNode]
  def variableTimeNodes: List[VariableTimeNode]

  def initialDelay: Long
  def debug: Boolean

  /**
   * The TimeNode returned is the one that matched, which lets callers ask it for the next delay.
   */
  def isEligible: Option[TimeNode] = {
    if (dateMatch) timeMatch else None
  }

  def dateMatch: Boolean = {
    dateNodes match {
      // With no date elements, every day qualifies.
      case Nil => true
      case _ => dateNodes.exists(_.isMatching(Smile.grab[TimeService].todayAt(timeZone)));
    }
  }

  /**
   * The current time is cut to the minute, so at 10:30:45 a 10:30 fixed node still matches through
   * case-class equality. Fixed nodes take precedence over variable ones.
   */
  private def timeMatch: Option[TimeNode] = {
    val now = JustTime.nowAt(timeZone)
    val nowTimeNode = FixedTimeNode(now.getJustHours, now.getJustMinutes)

    val fixedMatched = fixedTimeNodes.find(_ == nowTimeNode)
    fixedMatched match {
      case Some(_) => fixedMatched
      case None => variableTimeNodes.find(_.isWithin(nowTimeNode))
    }
  }
}

class ProcessNodeData(timerNode: TimerNode) extends ProcessNode {
  val whenNode = timerNode.mayBeWhenNode.get

  /**
   * DYNAMIC requires the config key timer.<name>.timezone; DEFAULT uses the JVM default; any other
   * value goes to TimeZone.getTimeZone, which yields GMT for unrecognised ids.
   */
  val timeZone: TimeZone = (whenNode.timezone) match {
    case "DYNAMIC" => {
      val conf = Conf(timerNode.processModuleName)
      val timezone = conf.getStringMust("timer." + timerNode.timerName + ".timezone")
      TimeZone.getTimeZone(timezone)
    }
    case "DEFAULT" => TimeZone.getDefault
    case _ => TimeZone.getTimeZone(whenNode.timezone)
  }

  val dateNodes: List[DateNode] = whenNode.dateNodes.asScala.map(_.toDateNode).toList
  val fixedTimeNodes: List[FixedTimeNode] = whenNode.fixedTimeNodes.asScala.map(_.toFixedTimeNode).toList
  val variableTimeNodes: List[VariableTimeNode] = whenNode.variableTimeNodes.asScala.map(_.toVariableTimeNode).toList

  /**
   * Each fully qualified alarm name is resolved through smartCompanion to a Message instance.
   */
  val alarmList: List[Message] = timerNode.fqAlarmObjectNameList.map(alarmName => {
    smartCompanion[Message](alarmName)
  })

  val timerName = timerNode.timerName
  val fqName = timerNode.fqName

  /**
   * When the config key is absent, the delay falls back to 2000 milliseconds.
   */
  val initialDelay: Long = {
    val conf = Conf(timerNode.processModuleName)
    conf.getMilliseconds("timer." + timerNode.timerName + ".initialDelay").getOrElse(2000)
  }

  /**
   * When the config key is absent, debug defaults to false.
   */
  val debug = {
    val conf = Conf(timerNode.processModuleName)
    conf.getBoolean("timer." + timerNode.timerName + ".debug").getOrElse(false)
  }
}
