package com.veltetro.relax

import java.io.File
import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import scala.collection.JavaConversions._

/**
 * A repository entry read from a config file
 */
class RepoEntry(entryFile: File) {
   /**
    * Loading lets system properties override the file's values and adds reference.conf defaults.
    */
   val config: Config = ConfigFactory.load(ConfigFactory.parseFileAnySyntax(entryFile));
   val hasRepoUrlFragment = config.hasPath("repo-url-fragment")
   // null when the entry has no url fragment
   val repoUrlFragment: String = if (hasRepoUrlFragment) config.getString("repo-url-fragment") else null
   def getString(path: String) = config.getString(path)
   /**
    * Keys are full dotted paths, and null-valued entries are left out.
    */
   def keySet: Set[String] = config.entrySet.map(entry => entry.getKey).toSet
}
