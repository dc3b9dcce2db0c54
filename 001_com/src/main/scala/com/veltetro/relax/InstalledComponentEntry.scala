/*
 * Reads one installed component's config file, exposes its identity, modules and dependencies, and
 * derives an import line and the installed components that depend on it.
 */
package com.veltetro.relax

import java.io.File
import com.typesafe.config._
import scala.collection.JavaConverters._

class InstalledComponentEntry(entryFile:File) {
  /**
   * Each key read below must exist, or construction throws a ConfigException.
   */
  private val config = ConfigFactory.load(ConfigFactory.parseFileAnySyntax(entryFile))
  val modelName   = config.getString("model-name")
  val exportName  = config.getString("export-name")
  val version     = config.getString("version")  // model version
  /**
   * Same three-part dash form that ImportComponentEntry splits and matches against.
   */
  def fqName:String = s"$modelName-$exportName-$version"

  val relaxVersion = config.getString("relax-version") // relax compiler version
  val moduleNameList: List[String] = config.getStringList("module-name-list").asScala.toList
  val dependentComponentList: List[String] = config.getStringList("dependent-component-name-list").asScala.toList
  val dependentLibNameList: List[String] = config.getStringList("dependent-lib-name-list").asScala.toList
  def importString:String =
    s"""import-component $fqName(${ moduleNameList.mkString(",") })"""

  /**
   * Scans every installed entry for ones that list this fqName among their dependent components.
   */
  def reverseDependentComponentList:List[String] =
    Component.installedComponentEntryList.filter(e =>
      e.dependentComponentList.contains(fqName)).map(_.fqName)
}
