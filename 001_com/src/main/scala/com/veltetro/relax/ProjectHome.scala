/*
 * Builds every project path from appPath, the process working directory. Plain vals are computed
 * when the object is first used. The lazy name-based values read smile.xml through SmileXml only
 * on first access.
 */
package com.veltetro.relax

import java.io.File

import com.veltetro.relax.reader.SmileXml

import scala.io.Source

object ProjectHome {
  /**
   * Falls back from the user.dir property to the PWD, then the CD environment variables.
   */
  val appPath: String = {
    val userDir = System.getProperty("user.dir")
    if (userDir != null)
      userDir
    else {
      val unix = System.getenv("PWD")
      if (unix != null) unix else System.getenv("CD")
    }
  }
  lazy val projectName: String = SmileXml.projectName
  lazy val modelName: String = SmileXml.modelName

  lazy val kDir = appPath + "/k"

  lazy val publicDir = appPath + "/public"

  lazy val seedDir = appPath + "/seed"

  lazy val templateDir = appPath + "/template"

  lazy val componentDir = appPath + "/component"

  lazy val releaseDir = appPath + "/release"

  val confDir = appPath + "/conf"

  val smileXmlFileName = appPath + "/conf/smile.xml"

  val importEntryFileName = appPath + "/.smile/import.entries"

  val libImportEntryFileName = appPath + "/.smile/lib.import.entries"

  val versionFileName = appPath + "/.smile/version.entry"

  lazy val mainRouteFile = ProjectHome.appPath + "/conf/routes"

  val modulesDir = ProjectHome.appPath + "/modules"

  /**
   * For example, projectName shop gives appPath/k/shop.ksmile.
   */
  lazy val kSmileFileName = kDir + "/" + projectName + ".ksmile"

  def relaxVersion: String = {
    val source = Source.fromFile(new File(versionFileName))
    // Only the first line is used. An empty file makes head throw NoSuchElementException.
    try source.getLines().toList.head finally source.close()
  }
}
