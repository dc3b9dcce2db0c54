package com.veltetro.relax.reader.flow

import scala.collection.JavaConverters._
import scala.beans.BeanProperty
import java.util.{List => JList}
import xml.Node

/*

  <bb-execute [name="match-bb-execute-name"] [forever="forever-execution-trigger"]> <!-- simple executor -->
    <task-ref [name="task-name"]/>* <!-- Use tasks original
    -- or --
    <depends-on-flow-ref [name="flow-name"]/>* // tasks from the flow
    -- or --
    <repeat-task-ref [name="repeat-task-name"]/>* <!-- @@@ later
  </bb-executor>

 */
class BBExecNode(node:Node, @BeanProperty val netNode:NetNode) {

  @BeanProperty val conditionName = (node \ "@name").text

  /**
   * Only the exact text "true", after trimming, turns forever on; any other value or a missing
   * attribute leaves it off.
   */
  @BeanProperty val forever:Boolean = ((node \ "@forever").text.trim == "true")

  @BeanProperty val taskRefNameList:JList[String] = (node \ "task-ref").map( childNode => (childNode \ "@name").text).asJava

  @BeanProperty val dependsOnTaskRefNameList:JList[String] = (node \ "depends-on-task-ref").map( childNode => (childNode \ "@name").text).asJava

  @BeanProperty lazy val taskRefExpr:String = {
    // Each name gets a "Task" suffix, so ["a", "b"] gives "Set(aTask, bTask)" and no task-ref
    // gives "Set()".
    taskRefNameList.asScala.map(x => x + "Task").mkString("Set(", ", ", ")")
  }

  @BeanProperty lazy val dependsOnTaskRefExpr:String = {
      // With no dependencies the generated condition is the constant "true".
      if (dependsOnTaskRefNameList.isEmpty) {
        "true"
      } else {
        // ["a", "b"] gives "set.contains(aTask.name) && set.contains(bTask.name)".
        dependsOnTaskRefNameList.asScala.map(x => "set.contains(" + x + "Task.name)").mkString(" && ")
      }
  }

  // The actual factory object is going to have access to the cset variable - the completion flags.
  @BeanProperty lazy val onceExpr:String = {
    if (forever) {
      // Always executing
      "true"
    } else {
      "cset.contains(\""+conditionName+"\") == false"
    }
  }

  @BeanProperty lazy val expr = (node \ "expr").text.trim
}
