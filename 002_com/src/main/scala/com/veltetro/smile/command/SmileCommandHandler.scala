/*
 * Lets a command handler expose named functions that execute finds by name and calls by reflection
 * with the argument list; MySbtTasks does the same lookup over a list of name, description and
 * function triples.
 */
package com.veltetro.smile.command

import com.veltetro.smile.error

trait SmileCommandHandler {
	def moduleName : String

	def newFunctionsAvailable : List[String] = Nil

	def moduleCommands(args : List[String]): Unit = {
		println(
			s"""Available Set of Command(s) for $moduleName : ${newFunctionsAvailable.filterNot(_ == "moduleCommands").mkString(",")}
         |For more information about each command set type '<command-set> --help'
       """.stripMargin)
	}

	def execute(functionName : String, argList : List[String]) : Unit = {
		// the function name is resolved to a method of this handler taking the argument list
		newFunctionsAvailable.find(_ == functionName) match {
			case Some(fnName) =>
				// Needs a public method named fnName that takes one List[String]; a listed name
				// without such a method fails in getMethod.
				this.getClass.getMethod(fnName, classOf[List[String]]).invoke(this, argList)
			case None =>
				throw error(s"function:$functionName not found")
		}
	}
}


trait MySbtTasks {
	def functionsAvailable : List[(String, String, (List[String], Map[String, String], List[String]) => Unit)]

	def execute(functionName : String, paramList : List[String], inputMap : Map[String, String], options : List[String]) : Unit = {
		// The first triple with a matching name wins, and an unknown name raises an error that
		// includes the show listing.
		functionsAvailable.find(_._1 == functionName).map(_._3) match {
			case Some(f) => f(paramList, inputMap, options)
			case _ => throw error(s"function:'$functionName' not found: ${show}")
		}
	}

	def show () = {
		s"Available functions:\n${functionsAvailable.map({ case (name, desc, f) => s"$name -> $desc"}).mkString("\n")}"
	}
}
