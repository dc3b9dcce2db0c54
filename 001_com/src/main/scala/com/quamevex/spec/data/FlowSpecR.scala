/*
 * Describes a flow by name and fully qualified name, with its annotations, supervisor role, tasks,
 * nets and a document schema decorator, and serialises it to JSON through Play's Writes. The
 * companion's implicit writer emits every field under a key of the same name, and toJson picks
 * that writer up by implicit lookup.
 */
package com.quamevex.spec.data

import play.api.libs.json.{ JsObject, Json, Writes }

object FlowSpecR {

  implicit val jsonWrites = new Writes[FlowSpecR] {
    def writes(me: FlowSpecR) = Json.obj(
      "name" -> me.name,
      "fqName" -> me.fqName,
      "annotationEntryList" -> me.annotationEntryList,
      "supervisorRole" -> me.supervisorRole,
      "taskList" -> me.taskList,
      "netList" -> me.netList,
      "documentSchemaDecorator" -> me.documentSchemaDecorator)
  }

}

/**
 * supervisorRole and documentSchemaDecorator have no defaults, so a caller that omits a defaulted
 * list must pass these two by name.
 */
case class FlowSpecR(
  name: String,
  fqName: String,
  annotationEntryList: List[AnnotationEntryR] = Nil,
  supervisorRole: String,
  taskList: List[TaskSpecR] = Nil,
  netList: List[NetSpecR] = Nil,
  documentSchemaDecorator: String) {

  // Each field printed as "field=value", or "field=null" when unset
  override def toString(): String =
    s"FlowSpecR(${if (name == null) "name=null" else s"name=${name.toString}"}," +
      s"${if (fqName == null) "fqName=null" else s"fqName=${fqName.toString}"}," +
      s"${if (annotationEntryList == null) "annotationEntryList=null" else s"annotationEntryList=${annotationEntryList.toString}"}," +
      s"${if (supervisorRole == null) "supervisorRole=null" else s"supervisorRole=${supervisorRole.toString}"}," +
      s"${if (taskList == null) "taskList=null" else s"taskList=${taskList.toString}"}," +
      s"${if (netList == null) "netList=null" else s"netList=${netList.toString}"}," +
      s"${if (documentSchemaDecorator == null) "documentSchemaDecorator=null" else s"documentSchemaDecorator=${documentSchemaDecorator.toString}"})"

  /**
   * Casting is sound since the implicit writer always returns a Json.obj result.
   */
  def toJson: JsObject = Json.toJson(this).asInstanceOf[JsObject]

}
