/*
 * Loads a process-model file through EMF and renders its timers as a temporal XML document for the
 * SMILE engine, built by string concatenation. The constructor runs three language setups and then
 * reads the file's first root object as a ProcessModule. toSmile() walks each timer, writing its
 * referenced alarms and then its In block, which emits date, fixed-time and variable-time elements
 * in that order.
 */
package com.veltetro.relax.xml

import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl
import org.eclipse.emf.common.util.URI
import scala.collection.JavaConverters._
import com.veltetro.kprocess.kprocess._
import com.veltetro.relax.KdataStandaloneSetup
import com.veltetro.kstream.KstreamStandaloneSetup
import com.veltetro.kprocess.KprocessStandaloneSetup

/**
 * Generate xml for SMILE engine
 */
class TemporalEventXmlGenerator(langFile: String, modulePackageName: String) {
  
   // These statements run before the module field below is initialised, because class-body
   // statements execute in textual order, so the languages are registered before the file is
   // parsed.
   KdataStandaloneSetup.doSetup();
   KstreamStandaloneSetup.doSetup();
   KprocessStandaloneSetup.doSetup();

  private val module = {
    val rs = new ResourceSetImpl

    // The second argument loads the resource immediately. Only the first root object is used, and
    // the cast fails if it is not a ProcessModule.
    val resource = rs.getResource(URI.createURI("file:/" + langFile), true)
    val eobject = resource.getContents().get(0)
    eobject.asInstanceOf[ProcessModule]
  }
  
  
  def toSmile():String = {
    var fragment = """<?xml version="1.0" encoding="UTF-8"?>
        <!DOCTYPE temporal SYSTEM "smile-temporal.dtd">
        <temporal module-name="""" + module.getName + """">"""
    for (timer <- module.getTimerList.asScala)
      fragment += "\n\t" + toSmile(timer)

    fragment += """
</temporal>"""
    return fragment
  }
  private def toSmile(timer: Timer):String = {
    var ret = """
		<timer name="""" + timer.getName + """" >"""
    // Each alarm reference is resolved to its MainMessage, and the alarm elements are written
    // before the when element.
    for (alarm <- timer.getAlarmRefList.asScala.map(alarmRef => alarmRef.getAlarm))
      ret += "\n\t" + toSmile(alarm)

    ret += toSmile(timer.getIn)

    ret += """
	</timer>"""
    return ret
  }

  /**
   * With modulePackageName "a.b" and an alarm named "Ping", this yields
   * fq-object-name="a.b.message.Ping".
   */
  private def toSmile(alarm: MainMessage):String = """
		<alarm fq-object-name=""" + "\"" + modulePackageName + ".message." + alarm.getName + "\" />"

  private def toSmile(when: In):String = {
    var ret = """
		<when timezone=""" + "\"" + when.getTimezone.toString + "\">"

    for (it <- when.getDateList.asScala)
      ret += toSmile(it)

    // FixTime is optional and skipped when null, while the date and variable-time lists are simply
    // iterated.
    if (when.getFixTime != null)
      ret += toSmile(when.getFixTime)

    for (it <- when.getVariableTime.asScala)
      ret += toSmile(it)

    ret += """
	</when>"""
    return ret
  }

  private def toSmile(date: Date):String = {
    // SELECT yields a single empty day, so each month still produces one element with day="". A
    // day not matched below gives no days, and therefore no date elements at all.
    val days = if (date.getDay == DAY.SELECT) List("") else getIntsForDay(date.getDay).map(_.toString)
    val months = getIntsForMonth(date.getMonth).map(_.toString)

    // A to-number of 0 means a single date: from 5 with to 0 gives from-number 5 and to-number 5.
    val toDateNumber = if (date.getToDateNumber == 0) date.getDateNumber else date.getToDateNumber

    var ret = ""
    // One element is written per month/day pair: MONTH.ALL with DAY.MON gives 12 elements.
    for (m <- months) {
      for (d <- days) {
        ret += """
		<date from-number=""" + "\"" + date.getDateNumber + "\" to-number=\"" + toDateNumber + "\" day=\"" + d + "\" month=\"" + m + "\"/>"
      }
    }
    return ret
  }

  private def toSmile(fixTime: FixTime):String = {
    var ret = ""

    for (it <- fixTime.getFixedTimeList.asScala)
      ret += """
		<fixed-time hour=""" + "\"" + it.getHour + "\"  min=\"" + it.getMinute + "\"/>"

    return ret
  }

  private def toSmile(variableTime: VariableTime):String = {
    val gap = variableTime.getGap
    val unit = variableTime.getUnit

    // Any unit other than SEC or MIN is treated as hours: a gap of 2 in MIN gives 120, and 2 in
    // any other unit gives 7200.
    val gapInSec = if (unit == UNIT.SEC) {
      gap
    } else if (unit == UNIT.MIN) {
      gap * 60
    } else {
      gap * 3600
    }

 
    // When no end time is given, the range ends at 23:59.
    val toHour = if(variableTime.getTo() == null) "23" else variableTime.getTo.getHour
    val toMinute = if(variableTime.getTo() == null) "59" else variableTime.getTo.getMinute
    
    return """
		<variable-time from-hour=""" + "\"" + variableTime.getFrom.getHour + "\" from-min=\"" + variableTime.getFrom.getMinute +
      "\" to-hour=\"" + toHour +"\" to-min=\"" + toMinute + "\" gap-in-sec=\"" + gapInSec + "\"/>"
  }

  /**
   * sun=1, mon=2, ... sat=7
   */
  private def getIntsForDay(day: DAY) = {
    day match {
      case DAY.ALL => List[Integer](1, 2, 3, 4, 5, 6, 7)
      case DAY.SUN => List[Integer](1)
      case DAY.MON => List[Integer](2)
      case DAY.TUE => List[Integer](3)
      case DAY.WED => List[Integer](4)
      case DAY.THU => List[Integer](5)
      case DAY.FRI => List[Integer](6)
      case DAY.SAT => List[Integer](7)
      case _ => List[Integer]()
    }
  }

  /**
   * jan=1, feb=2, ... , dec=12
   */
  private def getIntsForMonth(month: MONTH) = {
    // There is no default case, so a MONTH value not listed here throws a MatchError.
    month match {
      case MONTH.ALL => List[Integer](1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12)
      case MONTH.JAN => List[Integer](1)
      case MONTH.FEB => List[Integer](2)
      case MONTH.MAR => List[Integer](3)
      case MONTH.APR => List[Integer](4)
      case MONTH.MAY => List[Integer](5)
      case MONTH.JUN => List[Integer](6)
      case MONTH.JUL => List[Integer](7)
      case MONTH.AUG => List[Integer](8)
      case MONTH.SEP => List[Integer](9)
      case MONTH.OCT => List[Integer](10)
      case MONTH.NOV => List[Integer](11)
      case MONTH.DEC => List[Integer](12)
    }
  }
}
