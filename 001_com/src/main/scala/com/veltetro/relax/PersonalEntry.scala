/*
 * Reads one settings file into a Config and exposes optional credentials and an install directory,
 * each with a presence check to test first.
 */
package com.veltetro.relax

import java.io.File
import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import scala.collection.JavaConversions._

/**
 * Personal settings read from a config file
 */
class PersonalEntry(entryFile: File) {
   /**
    * Load adds system property overrides and reference defaults to the parsed file, so keySet
    * lists those keys too.
    */
   val config: Config = ConfigFactory.load(ConfigFactory.parseFileAnySyntax(entryFile));

   lazy val hasUserName = config.hasPath("repo-user-name")
   lazy val userName = config.getString("repo-user-name")

   lazy val hasPassword = config.hasPath("repo-password")
   lazy val password = config.getString("repo-password")
   
   lazy val hasEclipseInstallDir = config.hasPath("eclipse-install-dir")
   lazy val eclipseInstallDir = config.getString("eclipse-install-dir")

   def getString(path: String) = config.getString(path)
   def keySet: Set[String] = config.entrySet.map(entry => entry.getKey).toSet
}
