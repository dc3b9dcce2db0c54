package com.veltetro.relax

/**
  * Reads the configuration that defines an export component, which is
  * basically a top level module definition.
  */

import com.typesafe.config.{Config, ConfigFactory}
import java.io.File

class ComponentEntry(entryFile: File) {
  /**
   * System properties override the file's keys and substitutions are resolved. Each getString
   * below throws at construction if its key is missing.
   */
  val config = ConfigFactory.load(ConfigFactory.parseFileAnySyntax(entryFile))

  val modelName = config.getString("model-name")
  val exportName = config.getString("export-name")
  val version = config.getString("version")
  def fqName: String = s"$modelName-$exportName-$version"
  val relaxVersion = config.getString("relax-version")

  // list of exported modules to be packaged together as a component
  import scala.collection.JavaConverters._
  val moduleNameList = config.getStringList ("module-name-list").asScala.toList

  val dependentComponentList = {
    config.getStringList ("dependent-component-name-list").asScala.toList
  }

  val dependentLibNameList = {
    config.getStringList ("dependent-lib-name-list").asScala.toList
  }

  /**
   * With fqName "m-e-1" and modules a and b, this gives "import-component m-e-1(a,b)".
   */
  def importString: String = {
    s"import-component $fqName(${moduleNameList.mkString(",")})"
  }
}
