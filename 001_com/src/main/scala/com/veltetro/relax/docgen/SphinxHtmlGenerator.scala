/*
 * Builds a Sphinx documentation source tree under the application's doc directory. Constructing
 * the class creates the directory layout and copies the sphinx13 theme from the template folder.
 * generateHtml then writes conf.py, the Makefile, theme.conf and layout.html, one .rst file per
 * non-library module, and finally index.rst. Each text comes from a named template in one
 * StringTemplate group file, filled with the project name or with a module root node loaded by
 * that module kind's reader. For process modules it also writes one Graphviz .gv file per net, a
 * graph.sh script, and a PNG rendered by running dot.
 */
package com.veltetro.relax.docgen

import org.antlr.stringtemplate.StringTemplateGroup
import java.io._
import org.antlr.stringtemplate.StringTemplate
import scala.collection.JavaConverters._
import scala.collection.JavaConversions._
import scala.collection.mutable.ListBuffer
import com.veltetro.relax.reader.ModuleNode
import com.veltetro.relax.reader.data.DataModuleRootNode
import com.veltetro.relax._
import com.veltetro.relax.reader.data.DataModuleReader
import com.veltetro.relax.reader.SmileXml
import com.veltetro.relax.reader.mongo.MongoModuleRootNode
import com.veltetro.relax.reader.mongo.MongoModuleReader
import com.veltetro.relax.reader.slick.SlickModuleReader
import com.veltetro.relax.reader.slick.SlickModuleRootNode
import com.veltetro.relax.reader.domain.DomainModuleReader
import com.veltetro.relax.reader.domain.DomainModuleRootNode
import com.veltetro.relax.reader.query.QueryModuleReader
import com.veltetro.relax.reader.query.QueryModuleRootNode
import com.veltetro.relax.reader.stream.StreamModuleReader
import com.veltetro.relax.reader.stream.StreamModuleRootNode
import com.veltetro.relax.reader.play.PlayModuleReader
import com.veltetro.relax.reader.play.PlayModuleRootNode
import com.veltetro.relax.reader.flow.ProcessModuleReader
import com.veltetro.relax.reader.flow.ProcessModuleRootNode
import com.veltetro.relax.reader.script.ScriptModuleRootNode
import com.veltetro.relax.reader.script.ScriptModuleReader
import sbt._

class SphinxHtmlGenerator {

  val sphinxDocDir = ProjectHome.appPath + "/doc"
  val sphinxBuildDir = ProjectHome.appPath + "/doc/build"
  val sphinxSourceDir = ProjectHome.appPath + "/doc/source"
  val sphinxImageDir = ProjectHome.appPath + "/doc/source/images"

  val sphinxThemeDir = ProjectHome.appPath + "/doc/source/_themes"

  // for sphinx13 theme
  val sphinxThirteenDir = ProjectHome.appPath + "/doc/source/_themes/sphinx13"
  /**
   * Holds the same path as sphinxThirteenDir, so the theme copy below lands in the directory where
   * theme.conf and layout.html are later written.
   */
  val sphinxThirteenStaticDir = ProjectHome.appPath + "/doc/source/_themes/sphinx13"

  // for sphinx default themes
  val sphinxStaticDir = ProjectHome.appPath + "/doc/source/.static"

  // These run on every construction; mkdirs creates missing parents and simply returns false when
  // a directory already exists, so repeated runs do not fail here.
  new File(sphinxDocDir).mkdirs()
  new File(sphinxBuildDir).mkdirs()
  new File(sphinxSourceDir).mkdirs()
  new File(sphinxImageDir).mkdirs()

  new File(sphinxThemeDir).mkdirs()
  new File(sphinxThirteenDir).mkdirs()
  new File(sphinxThirteenStaticDir).mkdirs()
  new File(sphinxStaticDir).mkdirs()

  // copy sphinx13 theme files from the template folder to the destination folder
  val sphinxThirteenTemplateDir = new File(RelaxHome.templatePath + "/docgen/sphinx13")

  // Runs in the constructor, before generateHtml, so the theme.conf and layout.html written later
  // overwrite any same-named files copied from the template folder.
  sbt.IO.copyDirectory(sphinxThirteenTemplateDir, new File(sphinxThirteenStaticDir))

  val generatedConfigFileName = sphinxSourceDir + "/conf.py"
  val generatedIndexFileName = sphinxSourceDir + "/index.rst"

  val generatedThemeFileName = sphinxThirteenDir + "/theme.conf"
  val generatedLayoutFileName = sphinxThirteenDir + "/layout.html"

  val generatedMakeFileName = sphinxDocDir + "/Makefile"

  val generatedStreamFileName = sphinxSourceDir + "/stream.rst"
  val generatedDomainFileName = sphinxSourceDir + "/domain.rst"
  val generatedPlayFileName = sphinxSourceDir + "/play.rst"
  val generatedProcessFileName = sphinxSourceDir + "/process.rst"
  val generatedDataFileName = sphinxSourceDir + "/data.rst"

  /**
   * Writes the fixed project files first, then every module page, and builds the index last from
   * the module list and the dependency map.
   */
  def generateHtml() {
    println("------------------Generating html")

    writeToFile(generatedConfigFileName, getContentForConfig(SmileXml.projectName))
    writeToFile(generatedMakeFileName, getContentForMakeFile(SmileXml.projectName))
    writeToFile(generatedThemeFileName, getContentForTheme(SmileXml.projectName))
    writeToFile(generatedLayoutFileName, getContentForLayout(SmileXml.projectName))

    writeAllModuleRstFiles()

    // Library and Vue modules get no entry in the index, matching the library filter used when
    // writing the module pages.
    var moduleNodeList = SmileXml.allModuleNodeList filterNot (_.isLibModule) filterNot (_.isVueModule)

    // Groups modules by groupName and turns each module into one index line, e.g. a module orders
    // depending on users and billing becomes "orders **depends on** users, billing" (reST bold),
    // or just "orders" with no dependencies. Each group's lines become a Java list because
    // StringTemplate reads Java collections.
    val map = moduleNodeList.groupBy(_.groupName) map { x =>
      x._1 -> (x._2 map { m =>
        if (m.dependsOnModuleNodeList.map(_.name).nonEmpty)
          m.name + " **depends on** " + m.dependsOnModuleNodeList.map(_.name).mkString(", ")
        else
          m.name
      } asJava)
    }

    writeToFile(generatedIndexFileName, getContentForIndexFile(SmileXml.projectName, moduleNodeList, map))
  }

  /**
   * Each module kind is loaded through its own reader and rendered with its own template, but
   * every page is named after the module alone, so a later kind overwrites an earlier page with
   * the same module name. The order is data, mongo, slick, stream, domain, query, play, process,
   * script.
   */
  def writeAllModuleRstFiles() {
    SmileXml.dataModuleNodes filterNot (_.isLibModule) foreach { module =>
      val content = getContentForDataFile(DataModuleReader.getDataModuleRootNode(module.getName))
      writeToFile(sphinxSourceDir + "/" + module.getName + ".rst", content)
    }

    SmileXml.mongoModuleNodes filterNot (_.isLibModule) foreach { module =>
      val content = getContentForMongoFile(MongoModuleReader.getMongoModuleRootNode(module.getName))
      writeToFile(sphinxSourceDir + "/" + module.getName + ".rst", content)
    }

    SmileXml.slickModuleNodes filterNot (_.isLibModule) foreach { module =>
      val content = getContentForSlickFile(SlickModuleReader.getSlickModuleRootNode(module.getName))
      writeToFile(sphinxSourceDir + "/" + module.getName + ".rst", content)
    }

    SmileXml.streamModuleNodes filterNot (_.isLibModule) foreach { module =>
      val content = getContentForStreamFile(StreamModuleReader.getStreamModuleRootNode(module.getName))
      writeToFile(sphinxSourceDir + "/" + module.getName + ".rst", content)
    }

    SmileXml.domainModuleNodes filterNot (_.isLibModule) foreach { module =>
      val content = getContentForDomainFile(DomainModuleReader.getDomainModuleRootNode(module.getName))
      writeToFile(sphinxSourceDir + "/" + module.getName + ".rst", content)
    }

    SmileXml.queryModuleNodes filterNot (_.isLibModule) foreach { module =>
      val content = getContentForQueryFile(QueryModuleReader.getQueryModuleRootNode(module.getName))
      writeToFile(sphinxSourceDir + "/" + module.getName + ".rst", content)
    }

    SmileXml.playModuleNodes filterNot (_.isLibModule) foreach { module =>
      val content = getContentForPlayFile(PlayModuleReader.getPlayModuleRootNode(module.getName))
      writeToFile(sphinxSourceDir + "/" + module.getName + ".rst", content)
    }

    // generate graphs
    if (SmileXml.processModuleNodes.filterNot(x => x.isLibModule).nonEmpty) {
      // Graphs are written before the process pages; with no non-library process module this is
      // skipped, so no .gv files, graph.sh or PNGs are produced.
      generateGraph()
    }
    // generate rst module files
    SmileXml.processModuleNodes filterNot (_.isLibModule) foreach { module =>
      val content = getContentForProcessFile(ProcessModuleReader.getProcessModuleRootNode(module.getName))
      writeToFile(sphinxSourceDir + "/" + module.getName + ".rst", content)
    }

    SmileXml.scriptModuleNodes filterNot (_.isLibModule) foreach { module =>
      val content = getContentForScriptFile(ScriptModuleReader.getScriptModuleRootNode(module.getName))
      writeToFile(sphinxSourceDir + "/" + module.getName + ".rst", content)
    }
  }

  //------------------------------------------------------------------------
  // Create all kinds of content based on templates

  def getContentForConfig(projectName: String): String = {
    // The project-name methods differ only in template name; each fills the single projectName
    // attribute and renders it.
    val template = getTemplate("conf")
    template.setAttribute("projectName", projectName)
    template.toString
  }

  def getContentForTheme(projectName: String): String = {
    val template = getTemplate("theme")
    template.setAttribute("projectName", projectName)
    template.toString
  }

  def getContentForLayout(projectName: String): String = {
    val template = getTemplate("layout")
    template.setAttribute("projectName", projectName)
    template.toString
  }

  def getContentForMakeFile(projectName: String): String = {
    val template = getTemplate("makefile")
    template.setAttribute("projectName", projectName)
    template.toString
  }

  // create data content
  def getContentForDataFile(moduleRootNode: DataModuleRootNode): String = {
    // The module-page methods all pass one module root node as moduleRootNode and leave what gets
    // listed to the named template.
    val template = getTemplate("data")
    template.setAttribute("moduleRootNode", moduleRootNode)
    template.toString
  }

  // create mongo content
  def getContentForMongoFile(moduleRootNode: MongoModuleRootNode): String = {
    val template = getTemplate("mongo")
    template.setAttribute("moduleRootNode", moduleRootNode)
    template.toString
  }

  // create slick content
  def getContentForSlickFile(moduleRootNode: SlickModuleRootNode): String = {
    val template = getTemplate("slick")
    template.setAttribute("moduleRootNode", moduleRootNode)
    template.toString
  }

  // create index content
  def getContentForIndexFile(projectName: String, allModuleNodeList: Seq[ModuleNode],
                             map: scala.collection.immutable.Map[String, java.util.List[String]]): String = {
    // Unlike the module pages, the index also pulls the imported libraries, import and export
    // components and bundles straight from SmileXml.
    val template = getTemplate("index")
    template.setAttribute("projectName", projectName)
    template.setAttribute("allModuleNodeList", allModuleNodeList.toList.asJava)
    template.setAttribute("map", map.asJava)
    template.setAttribute("importLibEntryList", SmileXml.importLibEntryList map (_.name) asJava)
    // Drops the first 16 characters of each import value and, below, the first 9 of each export
    // value; a value shorter than that makes substring throw and aborts the index.
    template.setAttribute("importComponentList", SmileXml.elephantTuskNode.importMap.values.map(_.substring(16)).asJava)
    template.setAttribute("exportComponentList", SmileXml.elephantTuskNode.exportMap.values.map(_.substring(9)).asJava)
    template.setAttribute("bundleList", SmileXml.bundleNodeList map (_.name) asJava)
    template.toString
  }

  // create stream content
  def getContentForStreamFile(moduleRootNode: StreamModuleRootNode): String = {
    val template = getTemplate("stream")
    template.setAttribute("moduleRootNode", moduleRootNode)
    template.toString
  }

  // create domain content
  def getContentForDomainFile(moduleRootNode: DomainModuleRootNode): String = {
    val template = getTemplate("domain")
    template.setAttribute("moduleRootNode", moduleRootNode)
    template.toString
  }

  // create query content
  def getContentForQueryFile(moduleRootNode: QueryModuleRootNode): String = {
    val template = getTemplate("query")
    template.setAttribute("moduleRootNode", moduleRootNode)
    template.toString
  }

  // create play content
  def getContentForPlayFile(moduleRootNode: PlayModuleRootNode): String = {
    val template = getTemplate("play")
    template.setAttribute("moduleRootNode", moduleRootNode)
    template.toString
  }

  // create process content
  def getContentForProcessFile(moduleRootNode: ProcessModuleRootNode): String = {
    val template = getTemplate("process")
    template.setAttribute("moduleRootNode", moduleRootNode)
    template.toString
  }

  // create script content
  def getContentForScriptFile(moduleRootNode: ScriptModuleRootNode): String = {
    val template = getTemplate("script")
    template.setAttribute("moduleRootNode", moduleRootNode)
    template.toString
  }

  //------------------------------------------------------------------------

  /**
   * Loads a template from the sphinxDoc template group file in the template folder
   */
  def getTemplate(templateName: String): StringTemplate = {
    // Re-reads and parses the group file on every call, so each template comes from a fresh group
    // and attributes set on one never reach another.
    val file = new FileReader(RelaxHome.templatePath + "/docgen/sphinxDoc.txt")
    // The reader is closed whether or not parsing succeeds; the group is fully built before the
    // reader is closed.
    val templateGroup = try new StringTemplateGroup(file) finally file.close()
    templateGroup.getInstanceOf(templateName)
  }

  def writeToFile(p: String, content: String) {
    // Creates or truncates the target file; its parent directory must already exist, which the
    // constructor's mkdirs ensures for all paths used here, otherwise this throws
    // FileNotFoundException.
    val pw = new PrintWriter(new File(p))
    try {
      // PrintWriter does not throw on write errors, so a failed write goes unreported here.
      pw.write(content)
    } finally {
      pw.close()
    }
  }

  def generateGraph() {
    // Collects each graph's base path without extension; it drives the .gv writes, the graph.sh
    // contents and the dot calls, in the same order.
    val pngFileList = ListBuffer[String]()

    // map serves only its side effects here; the nested results are discarded.
    SmileXml.processModuleNodes.filterNot(_.isLibModule).map { module =>
      ProcessModuleReader.getProcessModuleRootNode(module.getName).flowNodes.map { flowNode =>
        flowNode.getNetNodes.map({ netNode =>
          // A flow named order with a net named main gives doc/source/images/order_main, which
          // becomes order_main.gv now and order_main.png after rendering.
          val generatedGraphFileName = sphinxImageDir + "/" + flowNode.name + "_" + netNode.name

          val template: StringTemplate = getTemplate("graphFragment")
          template.setAttribute("netNode", netNode)
          val content = template.toString
          writeToFile(generatedGraphFileName + ".gv", content)

          pngFileList.append(generatedGraphFileName)
        })
      }
    }

    // create batch file for generating all graphs
    val batchFileName = sphinxBuildDir + "/graph.sh"
    // graph.sh lists the same graphs for running dot by hand; it is only written, never executed,
    // since rendering happens in the loop below.
    val template: StringTemplate = getTemplate("dot")
    template.setAttribute("pngFileList", pngFileList.toList.asJava)
    writeToFile(batchFileName, template.toString)

    // render each graph to png with dot
    pngFileList.foreach { generatedGraphFileName =>
      // dot must be on the PATH. A failed render is reported but does not stop
      // generation. Each argument is passed separately, so paths may contain spaces.
      val exitCode = scala.sys.process.Process(Seq("dot", "-Tpng", generatedGraphFileName + ".gv", "-o", generatedGraphFileName + ".png")).!
      // The ! call waits for dot to finish and returns its exit status; if the dot program cannot
      // be started at all, Process throws instead and generation stops.
      if (exitCode != 0) println("dot failed with exit code " + exitCode + " for " + generatedGraphFileName + ".gv")
    }
  }
}
