/*
 * Command-line entry point: starts Smile in non-server mode and routes the first argument either
 * to SimpleSmileCommandHandler or, when it has a slash, to a module found by name in
 * SmileModule.moduleList. The task name goes through minusToCap and then either runs a MySbtTasks
 * object loaded by reflection (task "my") or goes to a handler chosen by module type. Smile is
 * stopped whatever happens, and the process exits with 0 on success or 1 on a caught failure.
 */
package com.veltetro.smile.command

import java.lang.reflect.InvocationTargetException

import com.veltetro.Smile
import com.veltetro.smile._

import scala.reflect._
import scala.util.Try

object CommandStarter {

  def main(args: Array[String]) {
    // The check runs before the try, so a missing command fails before Smile starts.
    assert(args.length > 0)
    val ret = try {
      Smile.start(serverMode = false)
      val command = args(0)
      if(command.contains("/")){
        handleModuleCommand(command, args.tail.toList)
      }
      else {
        SimpleSmileCommandHandler.handle(command, args.tail.toList)
      }
      0
    }
    catch {
      // Reflective calls wrap what they throw, so the cause is unwrapped; a SmileException cause
      // prints only a short ERROR line.
      case e: InvocationTargetException if e.getTargetException.isInstanceOf[SmileException] => {
        println("ERROR: " + e.getTargetException.getMessage)
        1
      }
      case e: InvocationTargetException => {
        println(e.getTargetException.getMessage + "\n" + e.printStackTrace())
        1
      }
      case e : SmileException => {
        println("ERROR: "+ e.getMessage)
        1
      }
      case e : Throwable => {
        println(e.printStackTrace())
        1
      }
    }
    finally {
      Smile.stop()
    }
    System.exit(ret)
  }

  def handleModuleCommand(command:String, args:List[String]):Unit = {
    // Exactly one slash is accepted: "orders/run-all" gives module "orders" and task "run-all",
    // while "a/b/c" is rejected.
    if(command.split('/').length!=2){
      throw new SmileException("wrong format: expected <moduleName>/<taskName>  [args] ")
    }

    val Array(moduleName, functionName, _*) = command.split('/')
    SmileModule.moduleList.find{ node => node.name == moduleName} match {
      case Some(moduleNode) => dispatch(moduleNode, functionName.minusToCap, args)
      case None => error("module:" + moduleName + " not found!")
    }
  }

  def dispatch(moduleNode: SmileModule, functionName:String, args:List[String]):Unit = functionName match {
    case "my" => {
      // Loads the object <package>.<module>SbtTasks as a MySbtTasks; any non-fatal failure in the
      // lookup becomes None, and a template for that object is printed.
      Try(smartCompanion(moduleNode.packageName + "." + moduleNode.name +
                                  "SbtTasks")(classTag[MySbtTasks])).toOption match {
        case Some(mySbtTasks) => {
          if(args.isEmpty){
            println(mySbtTasks.show)
          }
          else {
            // The first argument names the task; of the rest, "-x" items become options without
            // the dash, "k=v" items become trimmed inputMap entries and the others go to
            // paramList. For example, run -v a=1 foo gives options List(v), inputMap Map(a -> 1)
            // and paramList List(foo).
            val (options, others) = args.tail.partition(params => params.startsWith("-"))
            val (input, paramList) = others.partition(params =>params.contains("="))
            val inputMap:Map[String,String] = input.map(params => params.split('=') match{
              case Array(key, value, _*) => (key.trim, value.trim)
              case _ => throw new RuntimeException("wrong format : '" + params +"'   (expected a=b)")
            }).toMap

            mySbtTasks.execute(args.head,paramList, inputMap, options.map( x => x.substring(1)))
          }

        }
        case None => {
          val all_text =
            s"""object ${moduleNode.packageName}.${moduleNode.name}SbtTasks not found :
                   |Please create a file  ${moduleNode.packageName.replace('.','/')}/${moduleNode.name}SbtTasks.scala
                   |under src directory of ${moduleNode.name} with the following content and try again ...
                   |""".
              stripMargin +"\n\n"+
            s"""
               |package ${moduleNode.packageName}
               |
               |object ${moduleNode.name}SbtTasks extends com.veltetro.smile.command.MySbtTasks {
               |  override def functionsAvailable = List(
               |    ("simple", "this is a simple task", simple)
               |  )
               |
               |  def simple(paramList:List[String], inputMap:Map[String,String], options:List[String]):Unit = {
               |    println(s"code for simple task :$$paramList")
               |  }
               |}
               |
             """.stripMargin
          println(all_text)
        }
      }
    }
    case _ => {
      // With no default case, a module of any other type throws a MatchError here.
      val handler:SmileCommandHandler = moduleNode match {
        case x:StreamSmileModule => new StreamCommandHandler(x)
        case x:MongoSmileModule => new MongoCommandHandler(x)
        case x:DomainSmileModule => new DomainCommandHandler(x)
        case x:ProcessSmileModule => new ProcessCommandHandler(x)
        case x:QuerySmileModule => new QueryCommandHandler(x)
        case x:ScriptSmileModule => new ScriptCommandHandler(x)
        case x:SearchSmileModule => new SearchCommandHandler(x)
      }
      handler.execute(functionName,args)
    }
  }
}
