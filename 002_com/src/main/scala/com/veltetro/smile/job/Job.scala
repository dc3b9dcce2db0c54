/*
 * Describes job kinds, finds one by a "module::job" name across the modules from
 * SmileModule.processModuleNodes, and serializes jobs to JSON payloads.
 */
package com.veltetro.smile.job

import com.veltetro.smile._
import play.api.libs.json.JsObject

import scala.util.Try

//
// job info
//
trait JobInfo {
  def fqName: String
  def createJob(jsObject: JsObject): Job
  def canCreateJob(jsObject: JsObject): Boolean
  def schemaDecorator(): String
}

object JobInfo {
  def findJobInfo(fqJobName: String): Option[JobInfo] =
    Try {
      // A name without exactly one "::" fails this match, and Try turns that into None;
      // "billing::Export" gives module "billing".
      val Array(moduleName, _) = fqJobName.split("::")
      // The module name is matched ignoring case, but the full job name must match exactly.
      SmileModule
        .processModuleNodes
        .find(_.name.toLowerCase == moduleName.toLowerCase)
        .get
        .metadata
        .jobInfoList
        .find(_.fqName == fqJobName)
        .get
    }.toOption

  // modules whose metadata cannot be loaded are skipped
  def jobInfoList: List[JobInfo] =
    SmileModule
      .processModuleNodes
      .flatMap(m => Try(m.metadata).toOption.toList.flatMap(_.jobInfoList))
}

//
// job
//
trait Job extends Jsonable {
  def fqName: String
  def displayId(wid: Id): String

  /**
   * The payload is the job's own JSON string.
   */
  def payload: String = this.toJsonString
}

case class JobContext(wid: Id,
                      priority: Int,
                      failureCounter: Int,
                      stepCounter: Int,
                      createdAt: DateTime)

//
// messages
//
case class JobAvailable(fqName: String) extends Message
