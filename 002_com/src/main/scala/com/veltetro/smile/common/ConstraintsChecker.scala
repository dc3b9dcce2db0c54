/*
 * Checks named constraints in list order and collects the failures as a map from name to message.
 * checkConstraints skips any constraint whose dependency failed or was itself skipped.
 * checkConstraintsFailFirst ignores dependencies and reports only the first failing name.
 */
package com.veltetro.smile.common

import com.veltetro.smile.RichBoolean

import scala.collection.mutable.ListBuffer

object ConstraintsChecker {

  def checkConstraints(constraintList: List[Constraint]): Map[String, String] = {

    val falseList = ListBuffer[Constraint]()
    val notEvaluatedList = ListBuffer[String]()

    // A dependency only counts if it appears earlier in the list. A dependency listed later has
    // not failed yet, so its dependent is still evaluated.
    constraintList.foreach(constraint => {

      // a constraint whose dependency failed or was skipped is not evaluated
      if (constraint.dependsList.exists(x => falseList.map(_.name).contains(x) || notEvaluatedList.contains(x)))
        notEvaluatedList += constraint.name
      else
      if (constraint.predicate().not)
        falseList += constraint

    })

    // If two failing constraints share a name, only the later message is kept.
    falseList.map(x=> x.name -> x.message).toMap

  }

  def checkConstraintsFailFirst(constraintList: List[Constraint]): Option[String] = {

    // Predicates after the first failure are not run.
    constraintList.find(_.predicate().not).map(_.name)
  }

}

case class Constraint(name:String,message:String,predicate: ()=>Boolean,dependsList:List[String])
