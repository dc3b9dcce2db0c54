/*
 * Models a Vue module declared by an XML node, holding its bundle version numbers and the paths it
 * uses under its resource, generated-code and public output trees. Most page, script and asset
 * paths are built from publicModuleDir or resrcDir, with names derived from the lower-cased module
 * name. createStandardModule lays out a new module with starter files. prepare rewrites the module
 * XML from the language file and reloads it through VueModuleReader. generate clears generated
 * subdirectories and runs code generation on the root node that the reader holds for this name.
 */
package com.veltetro.relax.reader

import java.io.File
import java.util

import com.veltetro.Relax
import com.veltetro.relax.ProjectHome
import com.veltetro.relax.gen.vue.VueModuleCodeGen
import com.veltetro.relax.reader.vue.{CssJsLibDetails, VueModuleReader}
import com.veltetro.relax.xml.VueXmlGenerator
import sbt.{IO, Logger}

import scala.beans.BeanProperty
import scala.xml.Node

class VueModuleNode(node: Node, groupName: String) extends ModuleNode(node, groupName) {
  /**
   * Parsed from the bundle-major attribute after trimming, so " 3 " gives 3; a missing or
   * non-numeric attribute makes toInt throw during construction.
   */
  @BeanProperty
  val bundleMajor: Int = (node \ "@bundle-major").text.trim.toInt

  @BeanProperty
  val bundleMinor: Int = (node \ "@bundle-minor").text.trim.toInt

  override val langExtn = "kvue"

  @BeanProperty
  lazy val scalaJsMainFileNameRelativeToPublicDir: String = s"$myModelName/modules/${groupName}/$name/$name-scala.js";

  @BeanProperty
  lazy val fullScalaJsMainFileNameRelativeToPublicDir: String = s"$myModelName/modules/${groupName}/$name/$name-scala-full.js";

  @BeanProperty
  val STYLESHEET_PLACEHOLDER = "<!--SMILE-STYLESHEET-PLACEHOLDER-->"

  @BeanProperty
  val HTML_JS_PLACEHOLDER = "<!--SMILE-HTML-JS-PLACEHOLDER-->"

  @BeanProperty
  lazy val publicModuleDirRelativeToPublicDir: String = s"$myModelName/modules/${groupName}/$name"

  lazy val publicModuleDir: String = s"${ProjectHome.publicDir}/$myModelName/modules/${groupName}/$name"
  lazy val publicGroupDir: String = s"$publicModuleDir/group"
  lazy val publicLibDir: String = s"$publicModuleDir/lib"

  def resrcDir = s"$mainModuleDir/resrc"

  def assetDir = s"$mainModuleDir/asset"

  def localJsCssDetails(release: Boolean) = new CssJsLibDetails(this, release, true)

  def bundleJsCssDetails(release: Boolean) = new CssJsLibDetails(this, release, false)

  def publicAssetDir = s"$publicModuleDir/asset"

  /**
   * Release builds point at the -scala-full.js bundle and others at -scala.js; this path starts
   * with /public/ and uses ProjectHome.modelName rather than myModelName.
   */
  def scalaJsFile(release: Boolean): String = if (release) {
    s"/public/${ProjectHome.modelName}/modules/${groupName}/$name/$name-scala-full.js"
  } else {
    s"/public/${ProjectHome.modelName}/modules/${groupName}/$name/$name-scala.js"
  }

  def fqFullScalaJsFile = s"$publicModuleDir/$name-scala-full.js"

  def publicCodeDir = s"$publicModuleDir/$dirFragment"

  /**
   * Page and script names use the lower-cased module name, so a module named Orders gets
   * orders.html, orders-shell.html and orders-router.js.
   */
  def publicFacingPageName = s"${name.toLowerCase}.html"

  def fqPublicFacingPage = s"$publicModuleDir/$publicFacingPageName"

  def shellPageName = s"${name.toLowerCase}-shell.html"

  def fqShellPageName = s"$resrcDir/$shellPageName"

  def fqMainVuePageName = s"$resrcDir/${name.toLowerCase}-main.html"

  def globalJsName = s"${name.toLowerCase}-global.js"

  def fqGlobalJsName = s"$genCodeDir/$globalJsName"

  def routerJsFileName = s"${name.toLowerCase}-router.js"

  def fqRouterJsFileName = s"$resrcDir/$routerJsFileName"

  /**
   * Regular files under resrc and gen are always collected, but everything under libDir is taken
   * without the isFile filter. The files of each source Vue dependency are then added recursively,
   * and the Set removes files shared between modules.
   */
  def triggerCopyFileSet: Set[File] = {
    //resrc, gen, lib
    import Relax._
    val fileList: Seq[File] = new File(resrcDir).recursiveListFiles.filter {
      _.isFile
    } ++ new File(genCodeDir).recursiveListFiles.filter {
      _.isFile
    } ++
      new File(libDir).recursiveListFiles
    fileList.toSet ++ vueDependsOnVueSrcModuleList.flatMap {
      _.triggerCopyFileSet
    }
  }

  @BeanProperty
  lazy val vueDependsOnVueSrcModuleList: Seq[VueModuleNode] = dependsOnModuleNodeList.filter {
    _.isSourceModule
  }.filter {
    _.isVueModule
  }.map {
    _.asInstanceOf[VueModuleNode]
  }

  @BeanProperty
  lazy val vueDependsOnSrcVueSbtProjectNameList: util.List[String] = {
    import scala.collection.JavaConverters._
    (dependsOnModuleNodeList.filter {
      _.isVueModule
    }.filter {
      _.isSourceModule
    }.map {
      _.name + "Project"
    }).distinct.asJava
  }

  override val initLangFileContent =
    s"""module ${name} (${name})
        | // route "specify-route-fragment-here-no-leading-slash"
     """.stripMargin

  val initXmlFileContent =
    s"""<?xml version="1.0" encoding="UTF-8"?>
        |<!DOCTYPE vue-module SYSTEM "smile-vue.dtd">
        |<vue-module name="$name" route="">
        |</vue-module>""".stripMargin

  /**
   * Directories are created before the writes so the starter files have somewhere to go.
   */
  override def createStandardModule(log: Logger): Unit = {
    import Relax._
    log.info(s"creating module :${name}")
    IO.createDirectories(Seq(srcCodeDir, genCodeDir, confDir, assetDir).map {
      new File(_)
    })
    langFileName.asFile.write(initLangFileContent)
    xmlFileName.asFile.write(initXmlFileContent)
    s"$assetDir/README.txt".asFile.write(s"put your assets here!!");
  }

  override def createLibModule(log: Logger) = {
    log.info(s"creating lib module :${name}")
    IO.createDirectories(Seq(confDir).map {
      new File(_)
    })
  }

  def prepare(log: Logger, clean: Boolean) = {

    log.debug(s"calling prepare of ------ ${name}")

    // With clean set, the old XML is deleted first; without it, IO.write below still replaces the
    // file's content.
    if (clean) IO.delete(new File(xmlFileName))

    val xmlContent = new VueXmlGenerator(langFileName).toSmile
    log.debug("xml content as follows :")
    log.debug(xmlContent)

    IO.write(new File(xmlFileName), xmlContent)
    // Reloading after the write lets the reader see the freshly generated XML.
    VueModuleReader.reload(this)
  }

  def generate(log: Logger, clean: Boolean) = {
    //remove the sub directories of the genCode dir first
    val genCodeDirFile = new File(genCodeDir)
    // Only subdirectories are removed; files sitting directly in genCodeDir are kept.
    if (genCodeDirFile.exists()) {
      genCodeDirFile.listFiles().filter(_.isDirectory).foreach {
        IO.delete(_)
      }
    }

    new VueModuleCodeGen(VueModuleReader.getVueModuleRootNode(name), log, clean).generate
  }
}
