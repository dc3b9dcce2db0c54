/*
 * Holds the definition of one task in a flow and converts it to and from Play JSON. The case class
 * carries the fields, and its toJson delegates to the companion's implicit Writes. The companion's
 * fromJson runs the matching Reads and returns a JsResult, not an exception. The key names in
 * Writes and Reads must stay identical so a written spec can be read back.
 */
package com.quamevex.spec.data

import play.api.libs.functional.syntax._
import play.api.libs.json.{JsObject, JsPath, Json, Reads, Writes}
import com.veltetro.smile.{BooleanReads, Jsonable, JsonReader}
import com.quamevex.spec.ext.TaskSpecExt

/**
 * The constructor defaults apply only when the class is built in Scala. When reading JSON, the
 * Reads in the companion decides which keys may be absent, and it follows the same defaults.
 */
case class TaskSpec(
  name: String,
  fqFlowName: String,
  isSubTask: Boolean,
  isArchived: Boolean,
  isDeferred: Boolean,
  taskLabel: String,
  annotationEntryList: List[AnnotationEntry] = Nil,
  supervisorRole: String,
  taskType: String,
  role: Option[String] = None,
  subTaskName: Option[String] = None,
  subFlow: Option[SubFlowSpec] = None,
  distribution: String,
  sameUserTask: Option[String] = None,
  fourEyes: Option[String] = None,
  outboundList: List[TaskOutboundSpec] = Nil,
  inputSchemaDecorator: String,
  outputSchemaDecorator: String) extends TaskSpecExt with Jsonable {

  // Lists every field as "field=value", writing "field=null" for null references
  override def toString(): String =
    "TaskSpec(" +
      (if (name == null) "name=null" else "name=" + name.toString) + "," +
      (if (fqFlowName == null) "fqFlowName=null" else "fqFlowName=" + fqFlowName.toString) + "," +
      ("isSubTask=" + isSubTask.toString) + "," +
      ("isArchived=" + isArchived.toString) + "," +
      ("isDeferred=" + isDeferred.toString) + "," +
      (if (taskLabel == null) "taskLabel=null" else "taskLabel=" + taskLabel.toString) + "," +
      (if (annotationEntryList == null) "annotationEntryList=null" else "annotationEntryList=" + annotationEntryList.toString) + "," +
      (if (supervisorRole == null) "supervisorRole=null" else "supervisorRole=" + supervisorRole.toString) + "," +
      (if (taskType == null) "taskType=null" else "taskType=" + taskType.toString) + "," +
      (if (role == null) "role=null" else "role=" + role.toString) + "," +
      (if (subTaskName == null) "subTaskName=null" else "subTaskName=" + subTaskName.toString) + "," +
      (if (subFlow == null) "subFlow=null" else "subFlow=" + subFlow.toString) + "," +
      (if (distribution == null) "distribution=null" else "distribution=" + distribution.toString) + "," +
      (if (sameUserTask == null) "sameUserTask=null" else "sameUserTask=" + sameUserTask.toString) + "," +
      (if (fourEyes == null) "fourEyes=null" else "fourEyes=" + fourEyes.toString) + "," +
      (if (outboundList == null) "outboundList=null" else "outboundList=" + outboundList.toString) + "," +
      (if (inputSchemaDecorator == null) "inputSchemaDecorator=null" else "inputSchemaDecorator=" + inputSchemaDecorator.toString) + "," +
      (if (outputSchemaDecorator == null) "outputSchemaDecorator=null" else "outputSchemaDecorator=" + outputSchemaDecorator.toString) + ")"

  import TaskSpec._
  /**
   * The import brings the companion's jsonWrites into scope for Json.toJson. Json.obj always
   * builds a JsObject, so the cast cannot fail.
   */
  def toJson: JsObject = Json.toJson(this).asInstanceOf[JsObject]

}

object TaskSpec extends JsonReader[TaskSpec] {

  /**
   * Emits all eighteen fields under the same key names that jsonReads expects. Renaming a key here
   * without changing it there breaks round trips.
   */
  implicit val jsonWrites = new Writes[TaskSpec] {
    def writes(me: TaskSpec) = Json.obj(
      "name" -> me.name,
      "fqFlowName" -> me.fqFlowName,
      "isSubTask" -> me.isSubTask,
      "isArchived" -> me.isArchived,
      "isDeferred" -> me.isDeferred,
      "taskLabel" -> me.taskLabel,
      "annotationEntryList" -> me.annotationEntryList,
      "supervisorRole" -> me.supervisorRole,
      "taskType" -> me.taskType,
      "role" -> me.role,
      "subTaskName" -> me.subTaskName,
      "subFlow" -> me.subFlow,
      "distribution" -> me.distribution,
      "sameUserTask" -> me.sameUserTask,
      "fourEyes" -> me.fourEyes,
      "outboundList" -> me.outboundList,
      "inputSchemaDecorator" -> me.inputSchemaDecorator,
      "outputSchemaDecorator" -> me.outputSchemaDecorator)
  }

  /**
   * Validation errors are returned as a JsError holding the failing paths, not thrown. For
   * example, an object without "name" yields an error at /name.
   */
  def fromJson(json: JsObject) = {
    json.validate[TaskSpec]
  }

  /**
   * The readers are combined positionally into TaskSpec.apply, so their order must match the
   * constructor's parameter order. Swapping two String readers would still compile but would put
   * values into the wrong fields. A missing "role", "subTaskName", "subFlow", "sameUserTask" or
   * "fourEyes" becomes None. A missing "annotationEntryList" or "outboundList" becomes Nil. Any
   * other missing key fails the read.
   */
  implicit val jsonReads: Reads[TaskSpec] = (
    (JsPath \ "name").read[String] and
    (JsPath \ "fqFlowName").read[String] and
    (JsPath \ "isSubTask").read[Boolean] and
    (JsPath \ "isArchived").read[Boolean] and
    (JsPath \ "isDeferred").read[Boolean] and
    (JsPath \ "taskLabel").read[String] and
    (JsPath \ "annotationEntryList").readWithDefault[List[AnnotationEntry]](Nil) and
    (JsPath \ "supervisorRole").read[String] and
    (JsPath \ "taskType").read[String] and
    (JsPath \ "role").readNullable[String] and
    (JsPath \ "subTaskName").readNullable[String] and
    (JsPath \ "subFlow").readNullable[SubFlowSpec] and
    (JsPath \ "distribution").read[String] and
    (JsPath \ "sameUserTask").readNullable[String] and
    (JsPath \ "fourEyes").readNullable[String] and
    (JsPath \ "outboundList").readWithDefault[List[TaskOutboundSpec]](Nil) and
    (JsPath \ "inputSchemaDecorator").read[String] and
    (JsPath \ "outputSchemaDecorator").read[String])(TaskSpec.apply _)
}
