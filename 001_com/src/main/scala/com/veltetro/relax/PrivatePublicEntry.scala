/*
 * Merges private.conf over public.conf from the project's .smile folder and exposes typed
 * accessors on the result. config is a def, so every accessor reparses both files on each call.
 * The URL lists turn each listed repository name into a downloads address, using either a
 * configured base URL or Bitbucket.
 */
package com.veltetro.relax

import java.io.File

import com.typesafe.config.{Config, ConfigFactory}

object PrivatePublicEntry {
  val publicFile = new File(s"${ProjectHome.appPath}/.smile/public.conf")
  val privateFile = new File(s"${ProjectHome.appPath}/.smile/private.conf")

  import scala.collection.JavaConverters._
  // all entries from private and public config, private ones take precedence
  def config : Config = {
    val publicConf = ConfigFactory.load(ConfigFactory.parseFileAnySyntax(publicFile))
    ConfigFactory.load(ConfigFactory.parseFileAnySyntax(privateFile)).withFallback(publicConf)
  }

  /**
   * getString throws when the key is absent, so check hasUserName or hasPassword before reading
   * the value.
   */
  def hasUserName = config.hasPath("component-repository-user-name")
  def userName = config.getString("component-repository-user-name")
  def hasPassword = config.hasPath("component-repository-password")
  def password = config.getString("component-repository-password")

  def hasFqComponentRepoList = config.hasPath("component-repository-list") && config.getStringList("component-repository-list").asScala.nonEmpty
  /**
   * True only when the key exists and is set to false, so an absent key means views are built.
   */
  def hasNoViewBuild = config.hasPath("view-modules-build") && !config.getBoolean("view-modules-build")
  def viewToBeBuild = !hasNoViewBuild

  /**
   * When set (e.g. "http://localhost:8090", a stand-in), both addresses of a repo are <base>/<repo>/downloads.
   */
  def componentRepoBaseUrl : Option[String] =
    if (config.hasPath("component-repository-base-url")) Some(config.getString("component-repository-base-url").stripSuffix("/")) else None

  def fqComponentRepoUrlForUploadList = config.getStringList("component-repository-list").asScala.toList.map{ repo =>
    componentRepoBaseUrl.fold("https://" + s"api.bitbucket.org/2.0/repositories/$repo/downloads".replace("//","/"))(_ + s"/$repo/downloads".replace("//","/"))
  }

  def fqComponentRepoUrlForDownloadList = config.getStringList("component-repository-list").asScala.toList.map{ repo =>
    componentRepoBaseUrl.fold("https://bitbucket.org/" + s"$repo/downloads".replace("//","/"))(_ + s"/$repo/downloads".replace("//","/"))
  }

  def getString(path: String) = config.getString(path)

  def keySet : Set[String] = config.entrySet().asScala.map(_.getKey).toSet

  // maps each "alias-" key, without the prefix, to its value
  def aliasMap : Map[String, String] = {
    keySet.filter(_.startsWith("alias-")).map{ k => (k.substring("alias-".length), getString(k))}.toMap
  }
}
