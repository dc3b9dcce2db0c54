/*
 * Handles the "script" command: a scopt parser turns "run <scriptName> [k1=v1,...]" or "details
 * [scriptName]" into a ScriptConfig, checking script names and input keys against the module's
 * metadata. A parsed config then either prints numbered script descriptions or builds a
 * module-qualified script name and hands its resolved class name to ScriptExecutor.
 */
package com.veltetro.smile.command

import com.veltetro.smile.script.{ScriptExecutor, ScriptUtil, ScriptMetaData}

class ScriptCommandHandler(scriptModule : com.veltetro.smile.ScriptSmileModule) extends SmileCommandHandler {

  import scriptModule.metadata
  
  val meta : ScriptMetaData = metadata
  
  val moduleName = scriptModule.name
  
  override val newFunctionsAvailable = List("script", "moduleCommands")

  def script(args : List[String]) {

    // Errors are still reported, but the usage text is not printed after them.
    val scriptParser = new scopt.OptionParser[ScriptConfig]("script") {
      override def showUsageOnError = false

      // The script name must be a key of scriptDescMap; otherwise parsing fails and lists the
      // valid names.
      cmd("run").action((_, c) => c.copy(command = "run")).
          text("run the given script").
          children(
        arg[String]("<scriptName>").action((x, c) =>
          c.copy(scriptName = x)).validate(x =>
          if (meta.scriptDescMap.keySet contains (x)) success
          else failure("not a valid script : " + x + " : valid values :" + scriptModule.metadata.scriptDescMap.keys.mkString(", "))).
            text("provide the script name"),

        arg[Map[String, String]]("<input>").optional().valueName("k1=v1,k2=v2...").action((x, c) =>
          c.copy(inputMap = x)).
          text("k1=v1,k2=v2...")
      )
      note("\n")

      cmd("details").action((_, c) => c.copy(command = "details")).
          text("run the given script").
          children {
        // Optional here: with no name, scriptName stays null and details lists every script.
        arg[String]("<scriptName>").optional().action((x, c) => c.copy(scriptName = x)).validate(x =>
          if (meta.scriptDescMap.keySet contains (x)) success
          else failure("not a valid script : " + x + " : valid values :" + scriptModule.metadata.scriptDescMap.keys.mkString(", "))).
            text("provide the script name")
      }
      note("\n")

      help("help").text("prints this usage text")

      // Runs after all arguments are parsed. For "run", mandatory inputs absent from inputMap and
      // given keys not in the allowed list are both reported; e.g. mandatory [a], allowed [a,b],
      // given {b=1,c=2} gives "missing input(s) : a AND extra input(s) : c".
      checkConfig { c =>
        // command is null only when no subcommand matched.
        if (c.command == null) failure("missing one of the commands")
        else if (c.run == true) {
          val inputList = meta.scriptInputMapList.getOrElse(c.scriptName, List())
          val mandatoryInputList = meta.mandatoryScriptInputMapList.getOrElse(c.scriptName, List())

          val missing = mandatoryInputList.filterNot(x => c.inputMap.keySet.contains(x))
          val extra = c.inputMap.keySet.filterNot(y => inputList.contains(y))
          if (missing.isEmpty && extra.isEmpty) success
          else {
            val s1 = if (missing.nonEmpty) "missing input(s) : " + missing.mkString(",") else ""
            val s2 = if (extra.nonEmpty) ("extra input(s) : " + extra.mkString(",")) else ""
            if (s1.isEmpty()) failure(s2)
            else if (s2.isEmpty()) failure(s1)
            else failure(s1 + " AND " + s2)
          }
        } else {
          success
        }
      }
    }

    // bad arguments yield None; the parser has already reported them
    scriptParser.parse(args, ScriptConfig()) foreach { config =>
      if (config.details) scriptDetails(config.scriptName)
      else if (config.run) scriptRun(config.scriptName, config.inputMap)
    }
  }

  private def scriptDetails (scriptName : String) = {
    val scriptDescMap = 
      // A null name means every script; otherwise the map is narrowed to that one key.
      if(scriptName == null) meta.scriptDescMap
      else meta.scriptDescMap.filterKeys(key => key == scriptName)
	    // Numbering starts at 1, e.g. "1) name : description".
	    scriptDescMap.zipWithIndex.foreach{
	      case((key,value),index) => println((index+1)+") " +key + " : " + value)
	    }
  }
  
  private def scriptRun (scriptName : String, inputMap : Map[String,String]) {
    
	  //execute the script
    val fqScriptName = scriptModule.name + "::" + scriptName 
    // Execution happens once per resolved class name, so nothing runs when resolution yields none.
    ScriptUtil.fqScriptClassName(fqScriptName) foreach {
      fqScriptClassName =>
		    ScriptExecutor.executeScript(fqScriptClassName, inputMap)  
    }
  }

  /**
   * Defaults stand for "nothing parsed yet"; details and run are derived from command.
   */
  case class ScriptConfig(command: String = null, scriptName: String = null, inputMap : Map[String,String] = Map()) {
    val details = command == "details"
    val run = command == "run"
  }
}
