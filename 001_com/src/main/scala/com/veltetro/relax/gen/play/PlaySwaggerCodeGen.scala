/*
 * Builds a Swagger 2.0 description of a Play module as one JSON string and passes it to a
 * StringTemplate that writes the generated class. The JSON is assembled by string interpolation
 * rather than a JSON library. json pulls tags from generateTags and paths from generatePaths.
 * generatePaths calls generateParameters for each action, which uses generateType or
 * generateTypeForEnum for each input property. Controller nodes and swagger nodes each contribute
 * tags and operations, with controller entries listed first.
 */
package com.veltetro.relax.gen.play

import java.text.SimpleDateFormat
import java.util.Date

import com.veltetro.relax.reader.data.DataModuleReader
import com.veltetro.relax.reader.domain.InputPropertyNode
import com.veltetro.relax.reader.play.{PlayModuleReader, ActionNode, ControllerNode, PlayModuleRootNode}
import com.veltetro.relax.util.ClassGenHelper
import org.antlr.stringtemplate.StringTemplate
import sbt.Logger
import scala.collection.JavaConversions._

// Action Node wise
class PlaySwaggerCodeGen(playModuleRootNode: PlayModuleRootNode, logger: Logger) {

  val playModuleNode = playModuleRootNode.playModuleNode

  /**
   * json is evaluated when it is passed to setAttribute, so any failed type or enum lookup aborts
   * generation before writeToFile runs.
   */
  def generate() {
    val helper = new ClassGenHelper(playModuleRootNode.swaggerClassName, playModuleNode.genDir)

    val template: StringTemplate = ClassGenHelper.getTemplate("play.txt", "swagger")
    template.setAttribute("helper", helper)
    template.setAttribute("playModuleRootNode", playModuleRootNode)
    template.setAttribute("json", json)

    helper.writeToFile(template.toString)
  }

  private def generateTags(): String = {
    val tagList =
      playModuleRootNode.controllerNodes.map { controllerNode =>
        val tag = generateTag(controllerNode)
        s"""{"name" : "${tag}"}"""
      } ++
      playModuleRootNode.swaggerNodes.map { swaggerNode =>
        val tag = swaggerNode.name
        // Backslashes are escaped first, so the backslashes added by the later replacements are
        // not doubled; for example a"b becomes a\"b, not a\\"b.
        val desc = swaggerNode.doclet.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t")
        s"""{"name" : "${tag}", "description": "${desc}"}"""
      }

    tagList.mkString(",")
  }

  /**
   * Declared as a def, so the map, including the CalendarDate default of today's date in
   * yyyy-MM-dd form, is rebuilt on every lookup.
   */
  private def swaggerTypeMap =
    Map(
      "Boolean"     -> s""" "type" : "boolean" """,
      "String"      -> s""" "type" : "string" """,
      "Int"         -> s""" "type" : "integer", "format" : "int32" """,
      "Long"        -> s""" "type" : "integer", "format" : "int64" """,
      "BigInt"      -> s""" "type" : "integer", "format" : "int64" """,
      "Double"      -> s""" "type" : "number", "format" : "double" """,
      "BigDecimal"  -> s""" "type" : "number", "format" : "double" """,
      "CalendarDate"    -> s""" "type" : "string", "format" : "date", "default" : "${new SimpleDateFormat("yyyy-MM-dd").format(new Date().getTime)}", "description" : "YYYY-MM-DD" """,
      "DateTime"    -> s""" "type" : "string", "format" : "date-time" """,
      "JustTime"    -> s""" "type" : "string" """,
      "ObjectId"    -> s""" "type" : "string" """,
      PlayModuleReader.FILE_PART -> s""" "type" : "file" """
    )

  private def generateType(ip:InputPropertyNode): String = {
    // Only a name equal to "password" ignoring case gets the password format; "Password" matches,
    // "userPassword" does not.
    val passwordFormat = if(ip.name.toLowerCase == "password")  """, "format" : "password"  """ else ""
    // If typeName has no entry in swaggerTypeMap, .get throws NoSuchElementException and the whole
    // generation fails.
    if(ip.listable){
      // A listable property becomes an array whose items carry the element type and any password
      // format.
      s"""
         | "type" : "array",
         | "items" : {
         |   ${swaggerTypeMap.get(ip.typeName).get} $passwordFormat
         | }
       """.stripMargin
    } else {
      s"${swaggerTypeMap.get(ip.typeName).get} $passwordFormat "
    }
  }

  private def generateTypeForEnum(ip:InputPropertyNode): String = {
    if(ip.listable){
      // Enum values are quoted and comma-joined, so values A and B yield [ "A","B" ].
      s"""
         | "type" : "array",
         | "items" : {
         |   "type" : "string",
              "enum" : [ ${DataModuleReader.getEnumNodeByFqClassName(ip.toGenericPropertyNode.justTypeName).get.enumValueNodes.map(x => "\"" + x.name + "\"").mkString(",")} ]
         |   }
       """.stripMargin
    } else {
      s"""
         |"type" : "string",
         |"enum" : [ ${DataModuleReader.getEnumNodeByFqClassName(ip.toGenericPropertyNode.justTypeName).get.enumValueNodes.map(x => "\"" + x.name + "\"").mkString(",")} ]
       """.stripMargin
    }
  }

  private def generateTag(controllerNode: ControllerNode): String = {
    // For example, a reader controller named User gives "User (Reader)". generatePaths tags
    // operations with the same string, linking each operation to its tag.
    s"${controllerNode.name} ${if (controllerNode.isReader) "(Reader)" else "(Writer)"}"
  }

  private def generateParameters(actionNode: ActionNode): String = {
    // Primitive and file-part properties come first, then enum properties. Properties of any other
    // kind produce no parameter.
    val list = for(parameter <- actionNode.inputNode.propertyNodes.filter(x => x.toGenericPropertyNode.pec == "primitive" || x.typeName == PlayModuleReader.FILE_PART)) yield {
      // A name that appears in the URL input list goes in the path. Otherwise GET (any case) uses
      // the query and other methods use formData.
      val location =
        if(actionNode.urlInputStringList.contains(parameter.name))
          "path"
        else if(actionNode.method.toLowerCase == "get")
          "query"
        else
          "formData"
      s"""
           |{
           |  "in": "$location",
           |  "name" : "${parameter.name}",
           |  "required" : ${!parameter.listable && !parameter.optional},
           |  ${generateType(parameter)}
           |}
       """.stripMargin

    } ++ (
      for(parameter <- actionNode.inputNode.propertyNodes.filter(x => x.toGenericPropertyNode.pec == "enum")) yield {
      val location =
        if(actionNode.urlInputStringList.contains(parameter.name))
          "path"
        else if(actionNode.method.toLowerCase == "get")
          "query"
        else
          "formData"
      s"""
           |{
           |  "in": "$location",
           |  "name" : "${parameter.name}",
           |  "required" : ${!parameter.listable && !parameter.optional},
           |  ${generateTypeForEnum(parameter)}
           |}
       """.stripMargin
    })
    val parseArrayHeader =
      s"""
         | {
         |  "in": "header",
         |  "name": "parsearray",
         |  "description": "used when sent an array input",
         |  "default" : true,
         |  "type": "boolean"
         |}
        """.stripMargin

    // The header is added if any input property is listable, even one that the filters above
    // skipped.
    val listablePresent = actionNode.inputNode.propertyNodes.exists(x => x.listable)
    val finalList = if(listablePresent) parseArrayHeader :: list.toList else list.toList
    finalList.mkString(",")
  }

  private def generatePaths() = {
    def path(actionNode:ActionNode, tag: String):String = {
      s"""
         |            "${actionNode.method.toLowerCase}": {
         |                "operationId": "${actionNode.name}",
         |                "tags":["${tag}"],
         |                "parameters" : [ ${generateParameters(actionNode)}]
         |            }
      """.stripMargin
    }
    def pathKey(actionNode:ActionNode):String =
      // For example, routeFragment api and entry path users/list give the key /api/users/list.
      s"/${actionNode.controllerNode.playModuleRootNode.routeFragment}/${actionNode.swaggerRouterEntryUrlPath}"
    // Produces (pathKey, operation JSON) pairs: controller actions first, then actions from every
    // section of every swagger node, each tagged with that swagger node's name.
    val ret =
    (
      for{
        cNode <- playModuleRootNode.controllerNodes
        aNode <- cNode.actionNodes
        tag = generateTag(aNode.controllerNode)
      } yield ((pathKey(aNode), path(aNode, tag)))
    ) ++
    (
      for{
        sNode <- playModuleRootNode.swaggerNodes
        secNode <- sNode.sectionNodeList
        aNode <- secNode.actionNodeList
        tag = sNode.name
      } yield ((pathKey(aNode), path(aNode, tag)))
    )
    val entries = ret.toList
    // Keys are deduplicated in the order they first appear. Every operation that shares a key is
    // merged into one path object, so GET and POST on the same URL become sibling entries. An
    // action listed under both a controller and a swagger section appears twice under its path.
    entries.map(_._1).distinct.map { key =>
      s"""
         |"$key": {
         |${entries.filter(_._1 == key).map(_._2).mkString(",")}
         | }
         |
      """.stripMargin
    }.mkString(",")
  }

  /**
   * In the s-interpolator $$ yields a literal $, so the output contains the text $host and $scheme
   * rather than values.
   */
  def json =
s"""
{
    "swagger": "2.0",
    "info": {
        "version": "${playModuleNode.version}",
        "title": "${playModuleRootNode.name}",
        "description": "${playModuleRootNode.name} API"
    },
    "host": "$$host",
    "tags":[${generateTags()}],
    "schemes": [
        "$$scheme"
    ],
    "consumes": [
        "application/json"
    ],
    "produces": [
        "application/json"
    ],
    "paths": {
       ${generatePaths()}
  },
  "securityDefinitions": {
        "api_key": {
            "type": "apiKey",
            "name": "smile_auth_token",
            "in": "header"
 }
},
    "definitions": {
        "errorModel": {
            "type": "object",
            "required": [
                "code",
                "message"
            ],
            "properties": {
                "code": {
                    "type": "integer",
                    "format": "int32"
                },
                "message": {
                    "type": "string"
                }
            }
        }
    }
}

    """.stripMargin

}
