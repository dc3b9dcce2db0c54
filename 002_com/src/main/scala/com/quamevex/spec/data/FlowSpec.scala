/*
 * Models a flow as four strings plus lists of annotations, tasks and nets, and converts it to and
 * from Play JSON. toJson uses the companion's implicit Writes and fromJson its implicit Reads. The
 * three lists default to empty both in the constructor and when absent from JSON, while the
 * strings are required.
 */
package com.quamevex.spec.data

import com.veltetro.smile._
import com.quamevex.spec.ext.FlowSpecExt
import play.api.libs.functional.syntax._
import play.api.libs.json._

case class FlowSpec(
    name: String, 
    fqName: String, 
    annotationEntryList: List[AnnotationEntry] = List(),
    supervisorRole: String,
    taskList: List[TaskSpec] = List(),
    netList: List[NetSpec] = List(),
    documentSchemaDecorator: String
) extends FlowSpecExt with Jsonable {
    /**
     * Null-checks each field so a value built with nulls prints "name=null" instead of throwing.
     */
    override def toString(): String =
      "FlowSpec(" +
        (if (name == null) "name=null" else "name=" + name.toString) + "," +
        (if (fqName == null) "fqName=null" else "fqName=" + fqName.toString) + "," +
        (if (annotationEntryList == null) "annotationEntryList=null" else "annotationEntryList=" + annotationEntryList.toString) + "," +
        (if (supervisorRole == null) "supervisorRole=null" else "supervisorRole=" + supervisorRole.toString) + "," +
        (if (taskList == null) "taskList=null" else "taskList=" + taskList.toString) + "," +
        (if (netList == null) "netList=null" else "netList=" + netList.toString) + "," +
        (if (documentSchemaDecorator == null) "documentSchemaDecorator=null" else "documentSchemaDecorator=" + documentSchemaDecorator.toString) +
        ")"

    /**
     * The cast holds because jsonWrites builds its result with Json.obj.
     */
    def toJson = Json.toJson(this).asInstanceOf[JsObject]
}

object FlowSpec extends JsonReader[FlowSpec] {
    implicit val jsonWrites = new Writes[FlowSpec] {
      def writes(me: FlowSpec) = {
        Json.obj(
          "name" -> me.name,
          "fqName" -> me.fqName,
          "annotationEntryList" -> me.annotationEntryList,
          "supervisorRole" -> me.supervisorRole,
          "taskList" -> me.taskList,
          "netList" -> me.netList,
          "documentSchemaDecorator" -> me.documentSchemaDecorator
        )
      }
    }

    /**
     * Returns JsSuccess or a JsError naming each missing or mistyped required field, without
     * throwing.
     */
    def fromJson(json: JsObject) = {
      json.validate[FlowSpec]
    }

    /**
     * Readers must follow apply's parameter order; a missing taskList becomes List(), a missing
     * name fails.
     */
    implicit val jsonReads: Reads[FlowSpec] = (
      (JsPath \ "name").read[String] and
      (JsPath \ "fqName").read[String] and
      (JsPath \ "annotationEntryList").readWithDefault[List[AnnotationEntry]](List()) and
      (JsPath \ "supervisorRole").read[String] and
      (JsPath \ "taskList").readWithDefault[List[TaskSpec]](List()) and
      (JsPath \ "netList").readWithDefault[List[NetSpec]](List()) and
      (JsPath \ "documentSchemaDecorator").read[String]
    )(FlowSpec.apply _)
}
