/*
 * Derives views of a connector spec: the task names on its incoming and outgoing sides, whether it
 * must wait for several tasks, and a short subtype code. The incoming side is taken from in, andIn
 * or orIn, checked in that order, so orIn must be set when the other two are absent.
 */
package com.quamevex.spec.ext

import com.quamevex.spec.data.{ConnectorInPartSpec, ConnectorSpec}

trait ConnectorSpecExt {
  self: ConnectorSpec =>

  def taskNameSet = inTaskNameSet ++ toTaskNameSet

  /**
   * With andIn or orIn, the task lists of both parts are merged.
   */
  def inTaskNameSet: Set[String] = (
    if (in.isDefined) in.get.taskList
    else if (andIn.isDefined) andIn.get.first.taskList ++ andIn.get.second.taskList
    else orIn.get.first.taskList ++ orIn.get.second.taskList).toSet

  def toTaskNameSet: Set[String] = to.outTaskList.toSet ++ to.caseList.flatMap(_.taskList)

  /**
   * Waiting is needed when an every part lists more than one task, and andIn always waits.
   */
  def isWaitable: Boolean = {
    if (in.isDefined) {
      in.get.taskList.size > 1 && in.get.partType == "every"
    } else if (andIn.isDefined) {
      true
    } else { // orIn
      if (orIn.get.first.taskList.size > 1 && orIn.get.first.partType == "every") {
        true
      } else if (orIn.get.second.taskList.size > 1 && orIn.get.second.partType == "every") {
        true
      } else {
        false
      }
    }
  }

  def getSubType(): String = {
    def getInType(connectorInPartSpec: ConnectorInPartSpec): String = {
      if (connectorInPartSpec.taskList.size == 1) "1"
      else if (connectorInPartSpec.partType == "every") "E"
      else if (connectorInPartSpec.partType == "any") "A"
      else "C"
    }

    def firstPart: String = {
      if (name == "START") name
      else if (in.isDefined) getInType(in.get)
      else if (andIn.isDefined) getInType(andIn.get.first)
      else getInType(orIn.get.first)
    }

    def secondPart: String = {
      if (name == "END") name
      else if (to.outTaskList.size == 1) "1"
      else if (to.outTaskList.nonEmpty) "E"
      else "S"
    }

    // An in code (1, E, A or C) is joined to an out code, so START with one out task gives
    // START-1, cut to START, and one in task to END gives 1-END, cut to END.
    val ret = s"${firstPart}-${secondPart}"
    ret.replace("START-1", "START").replace("1-END", "END")
  }
}
