/*
 * Runs a script named by its class: the flat input map is unflattened into JSON, parsed by the
 * JsonReader companion of the script's nested Input class, and the result is handed to the
 * instance from Smile.grab. Parse failures become a RuntimeException listing messages per JSON
 * path.
 */
package com.veltetro.smile.script

import com.veltetro.Smile
import com.veltetro.smile.utils.MapUtil
import com.veltetro.smile.{JsonReader, companion}
import play.api.libs.json.{JsError, JsObject, JsSuccess}

object ScriptExecutor {

  def executeScript(fqScriptClassName: String, inputMap: Map[String, Any]): Unit = {

    // The input type must be a nested class called Input, and $$ yields one literal $, so a.B
    // becomes a.B$Input.
    val inputFqClassName = s"${fqScriptClassName}$$Input"

    //use reflection to generate JsonReader[T]
    val pcObject = companion[JsonReader[ScriptInput]](inputFqClassName)

    //use JsonReader[T] to generate T from Json
    val inputJson: JsObject = MapUtil.toJson(MapUtil.unflatten(inputMap))

    pcObject.fromJson(inputJson) match {
      case e: JsError =>
        val typeErrorMap =  JsError.toFlatForm(e).map {case (jsPath, errors) =>
          jsPath -> errors.map(ve => ve.message).mkString(",")
        } . toMap

        throw new RuntimeException("invalid script input: " + typeErrorMap.toString)
      case s: JsSuccess[ScriptInput] =>
        val input: ScriptInput = s.get

        //get script from catalog
        val script: Script = Smile.grab(Class.forName(fqScriptClassName)).asInstanceOf[Script]
        // use the script
        script.execute(input.asInstanceOf[script.Input])
    }

  }

}

/**
 * getFqScriptClassName resolves a short script name through scriptMap alone.
 */
trait ScriptMetaData {

  def scriptMap: Map[String, String]

  def scriptDescMap: Map[String, String]

  def scriptInputMapList: Map[String, List[String]]

  def mandatoryScriptInputMapList: Map[String, List[String]]

  def getFqScriptClassName(scriptName: String): Option[String] = scriptMap.get(scriptName)

}
