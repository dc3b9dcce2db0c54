/*
 * Lazily scans the configured flow directory once, on first access, and turns each subdirectory
 * into a FlowAppSpec named after it, holding the FlowSpecs parsed from its "-flow.json" files.
 */
package com.quamevex.spec

import java.io.File

import com.veltetro.Smile
import com.veltetro.smile.util.FileUtils
import com.quamevex.spec.data.FlowSpec

case class FlowAppSpec(appId: String, flowSpecList: List[FlowSpec]) {
  def getAllRoles: Set[String] = flowSpecList.flatMap(_.roleNameSet).toSet
}

object FlowSpecReader {
  lazy val flowAppSpecList: List[FlowAppSpec]= {
    // A relative setting is resolved against Smile.appPath, so "specs" gives appPath/specs/flow,
    // while no setting falls back to appPath/conf.
    val flowPathString = Smile.conf.getString("smile.flow.parent.dir") match {
      case None => s"${Smile.appPath}/conf"
      case Some(x) if !x.startsWith("/") => s"${Smile.appPath}/$x"
      case Some(x) => x
    }

    val flowPath = new File(s"$flowPathString/flow")

    val appIdDirList: List[File] = if(!flowPath.exists()) Nil else flowPath.listFiles().filter(_.isDirectory).toList
    appIdDirList.map(dir => {
      val flowFileList = dir.listFiles().filter(_.getName.endsWith("-flow.json"))
      val jsonContentList = flowFileList.map(FileUtils.getContent)
      // If a file does not parse, .get throws, so initialising flowAppSpecList fails.
      val flowSpecList: List[FlowSpec] = jsonContentList.map(FlowSpec.fromJson(_).get).toList
      FlowAppSpec(dir.getName, flowSpecList)
    })

  }
}
