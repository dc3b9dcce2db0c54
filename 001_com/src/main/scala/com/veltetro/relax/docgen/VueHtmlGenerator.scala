/*
 * Generates a static Vue documentation site, either for the whole project or for one exported
 * component, by rendering StringTemplate templates from one group file into HTML and JavaScript
 * data files. Constructing the generator creates the doc folders under the app path and copies the
 * static template tree into them, so that work is done before either entry point runs.
 * generateHtml selects the project's non-lib, non-view modules, while uploadComponentDoc takes one
 * export's modules and writes into its own component folder. Both render the same index, sidebar,
 * store, details, meta, stat and description files, then one JavaScript file per module built from
 * that module type's reader root node. The case classes at the end expose bean getters so
 * templates can read their fields.
 */
package com.veltetro.relax.docgen

import java.io.{File, FileReader, PrintWriter}
import com.veltetro.Relax.RichString
import com.veltetro.relax.{ModuleType, ProjectHome, RelaxHome}
import com.veltetro.relax.reader._
import com.veltetro.relax.reader.data.{DataModuleReader, DataModuleRootNode}
import com.veltetro.relax.reader.domain.{DomainModuleReader, DomainModuleRootNode}
import com.veltetro.relax.reader.flow.{FlowModuleReader, FlowModuleRootNode}
import com.veltetro.relax.reader.mongo.{MongoModuleReader, MongoModuleRootNode}
import com.veltetro.relax.reader.play.{PlayModuleReader, PlayModuleRootNode}
import com.veltetro.relax.reader.process.{ProcessModuleReader, ProcessModuleRootNode}
import com.veltetro.relax.reader.query.{QueryModuleReader, QueryModuleRootNode}
import com.veltetro.relax.reader.script.{ScriptModuleReader, ScriptModuleRootNode}
import com.veltetro.relax.reader.slick.{SlickModuleReader, SlickModuleRootNode}
import com.veltetro.relax.reader.stream.{StreamModuleReader, StreamModuleRootNode}
import org.antlr.stringtemplate.{StringTemplate, StringTemplateGroup}
import sbt.IO

import scala.collection.JavaConverters._
import scala.collection.mutable.ListBuffer

/**
 * Every path below is built from ProjectHome.appPath, so the project site lands under
 * <appPath>/doc; the fields are immutable strings and the only mutable work happens on disk.
 */
class VueHtmlGenerator {

  /**
   * Output layout: HTML entry pages sit in doc, the generated store and sidebar scripts in
   * doc/data, and one script per module in doc/data/modules.
   */
  val vueDocDir = s"${ProjectHome.appPath}/doc"
  val vueDataDir = s"${ProjectHome.appPath}/doc/data"
  val vueDataModulesDir = s"${ProjectHome.appPath}/doc/data/modules"
  val imgDir = s"${ProjectHome.appPath}/doc/assets/img/flow"

  // mkdirs creates any missing parents and returns false without error when the folder already
  // exists. These folders must exist before writeToFile runs, because PrintWriter throws
  // FileNotFoundException when the parent directory is absent.
  new File(vueDocDir).mkdirs()
  new File(vueDataDir).mkdirs()
  new File(vueDataModulesDir).mkdirs()

  val vueDocTemplateDir = new File(s"${RelaxHome.templatePath}/docgen/vuedoc")
  // Runs on every construction, before anything is generated, so files written later by
  // generateHtml replace any same-named files copied from the template tree.
  IO.copyDirectory(vueDocTemplateDir, new File(vueDocDir))

  /**
   * Output paths for the project site; uploadComponentDoc declares local values with the same
   * names that point into the component folder instead.
   */
  val generatedIndexFileName = s"${vueDocDir}/index.html"
  val generatedLeftSideBarFileName = s"${vueDataDir}/LeftSidebar.js"
  val generatedProjectStoreFileName = s"${vueDataDir}/ProjectStore.js"
  val generatedModuleDetailsFileName = s"${vueDataDir}/ModuleDetails.js"
  val generatedProjectMetaFileName = s"${vueDataDir}/ProjectMeta.js"
  val generatedProjectStatFileName = s"${vueDataDir}/ProjectStat.js"
  val projectDescFileName = s"${vueDocDir}/project_desc.html"

  /**
   * Module selection for the summary files happens once here; each getContentFor method then only
   * sets template attributes and renders, and the per-module scripts are written last by
   * writeAllModuleJsFiles, which selects modules on its own.
   */
  def generateHtml(): Unit = {
    // Each lazy val filters the full module list by one type and is evaluated only when first
    // referenced.
    lazy val playModuleNodes = for { node <- SmileXml.allModuleNodeList if (node.moduleTypeEnum == ModuleType.PLAY) } yield node
    lazy val domainModuleNodes = for { node <- SmileXml.allModuleNodeList if (node.moduleTypeEnum == ModuleType.DOMAIN) } yield node
    lazy val queryModuleNodes = for { node <- SmileXml.allModuleNodeList if (node.moduleTypeEnum == ModuleType.QUERY) } yield node
    lazy val streamModuleNodes = for { node <- SmileXml.allModuleNodeList if (node.moduleTypeEnum == ModuleType.STREAM) } yield node
    lazy val mongoModuleNodes = for { node <- SmileXml.allModuleNodeList if (node.moduleTypeEnum == ModuleType.MONGO) } yield node
    lazy val slickModuleNodes = for { node <- SmileXml.allModuleNodeList if (node.moduleTypeEnum == ModuleType.SLICK) } yield node
    lazy val searchModuleNodes = for { node <- SmileXml.allModuleNodeList if (node.moduleTypeEnum == ModuleType.SEARCH) } yield node
    lazy val flowModuleNodes = for { node <- SmileXml.allModuleNodeList if (node.moduleTypeEnum == ModuleType.FLOW) } yield node
    lazy val processModuleNodes = for { node <- SmileXml.allModuleNodeList if (node.moduleTypeEnum == ModuleType.PROCESS) } yield node
    lazy val scriptModuleNodes = for { node <- SmileXml.allModuleNodeList if (node.moduleTypeEnum == ModuleType.SCRIPT) } yield node
    lazy val dataModuleNodes = for { node <- SmileXml.allModuleNodeList if (node.moduleTypeEnum == ModuleType.DATA) } yield node
    // Type groups are joined in play, domain, query, stream, mongo, slick, flow, data, script
    // order, reversed, then lib and view modules dropped. Example: play [P1, P2] and script [S1]
    // give [S1, P2, P1]; the index, sidebar and store renderers reverse again to [P1, P2, S1],
    // while the details renderer keeps [S1, P2, P1].
    val moduleNodeList = (playModuleNodes ++ domainModuleNodes ++ queryModuleNodes ++ streamModuleNodes ++ mongoModuleNodes ++ slickModuleNodes ++ flowModuleNodes ++ dataModuleNodes ++ scriptModuleNodes).reverse.filterNot(_.isLibModule).filterNot(_.isViewModule)

    writeToFile(generatedIndexFileName, getContentForIndexFile(moduleNodeList))
    writeToFile(generatedLeftSideBarFileName, getContentForLeftSideBarFile(moduleNodeList))
    writeToFile(generatedProjectStoreFileName, getContentForProjectStoreFile(moduleNodeList))
    writeToFile(generatedModuleDetailsFileName, getContentForModuleDetailsFile(moduleNodeList))
    // true turns on the Scala code block in the meta template. The stat file instead gets the
    // unfiltered list, which still holds lib and view modules; lib modules are dropped inside the
    // stat builder.
    writeToFile(generatedProjectMetaFileName, getContentForProjectMetaFile(SmileXml.projectName, true, moduleNodeList))
    writeToFile(generatedProjectStatFileName, getContentForProjectStatFile(SmileXml.projectName, SmileXml.allModuleNodeList))
    // getContentForProjectDescriptionFile is an empty-parens method, so naming it here calls it
    // and passes the rendered string.
    writeToFile(projectDescFileName, getContentForProjectDescriptionFile)

    // Runs after the summary files and writes into the modules folder the constructor already
    // created.
    writeAllModuleJsFiles()

    println(s"index.html located at ${vueDocDir}/index.html")
  }

  /**
   * Builds a standalone site for one export in doc/component/<smallized project name>-<export
   * name>-<version>; calling it again for the same export and version writes into the same folder,
   * replacing files with the same names.
   */
  def uploadComponentDoc(exportNode: ExportNode): Unit = {
    val vueDocComponentDir = s"$vueDocDir/component/${SmileXml.projectName.smallize}-${exportNode.exportName}-${exportNode.version}"
    val componentcodeKDir = s"$vueDocComponentDir/code/k"
    val vueDocComponentDataDir = s"$vueDocComponentDir/data"
    new File(vueDocComponentDir).mkdirs()
    new File(vueDocComponentDataDir).mkdirs()
    new File(componentcodeKDir).mkdirs()
    IO.copyDirectory(vueDocTemplateDir, new File(vueDocComponentDir))
    // The contents of ProjectHome.kDir are copied into code/k inside the component folder.
    IO.copyDirectory(new File(ProjectHome.kDir), new File(componentcodeKDir))

    val generatedIndexFileName = s"${vueDocComponentDir}/index.html"
    val generatedLeftSideBarFileName = s"${vueDocComponentDataDir}/LeftSidebar.js"
    val generatedProjectStoreFileName = s"${vueDocComponentDataDir}/ProjectStore.js"
    val generatedModuleDetailsFileName = s"${vueDocComponentDataDir}/ModuleDetails.js"
    val generatedProjectMetaFileName = s"${vueDocComponentDataDir}/ProjectMeta.js"
    val generatedProjectStatFileName = s"${vueDocComponentDataDir}/ProjectStat.js"
    val projectDescFileName = s"${vueDocComponentDir}/project_desc.html"

    // Converted to a Java list and wrapped back with asScala for each renderer; asScala gives a
    // view over the same elements, so every renderer sees the export's own order.
    val exportModuleNodeList = exportNode.exportModuleNodeList.toList.asJava
    // No reversal or lib/view filtering happens first here, so for exports [A, B] the index,
    // sidebar and store templates receive [B, A] while the details template receives [A, B].
    writeToFile(generatedIndexFileName, getContentForIndexFile(exportModuleNodeList.asScala))
    writeToFile(generatedLeftSideBarFileName, getContentForLeftSideBarFile(exportModuleNodeList.asScala))
    writeToFile(generatedProjectStoreFileName, getContentForProjectStoreFile(exportModuleNodeList.asScala))
    writeToFile(generatedModuleDetailsFileName, getContentForModuleDetailsFile(exportModuleNodeList.asScala))
    // Both the meta and stat files are titled "<projectName>-<exportName>". The meta file still lists
    // the project-wide imports, exports and bundles; the stat file counts the exported modules alone.
    writeToFile(generatedProjectMetaFileName, getContentForProjectMetaFile(s"${SmileXml.projectName}-${exportNode.exportName}", false, exportModuleNodeList.asScala))
    writeToFile(generatedProjectStatFileName, getContentForProjectStatFile(s"${SmileXml.projectName}-${exportNode.exportName}", exportModuleNodeList.asScala))
    writeToFile(projectDescFileName, getContentForProjectDescriptionFile)

    // Per-module scripts go to data/modules inside the component folder, which that method
    // creates.
    writeExportComponentModuleJsFiles(exportNode, vueDocComponentDir)

    println(s"index.html located at ${vueDocComponentDir}/index.html")
  }

  /**
   * The index, sidebar and store renderers reverse their input before passing it to the template
   * as a Java list.
   */
  private def getContentForIndexFile(allModuleNodeList: Seq[ModuleNode]): String = {
    val template = getTemplate("index")
    template.setAttribute("allModuleNodeList", allModuleNodeList.reverse.toList.asJava)
    template.toString()
  }

  private def getContentForLeftSideBarFile(allModuleNodeList: Seq[ModuleNode]): String = {
    val template = getTemplate("leftsidebar")
    template.setAttribute("allModuleNodeList", allModuleNodeList.reverse.toList.asJava)
    template.toString()
  }

  private def getContentForProjectStoreFile(allModuleNodeList: Seq[ModuleNode]): String = {
    val template = getTemplate("projectstore")
    template.setAttribute("allModuleNodeList", allModuleNodeList.reverse.toList.asJava)
    template.toString()
  }

  /**
   * Passes the list in the order received, unlike the three renderers above.
   */
  private def getContentForModuleDetailsFile(allModuleNodeList: Seq[ModuleNode]): String = {
    val template = getTemplate("moduleDetails")
    template.setAttribute("allModuleNodeList", allModuleNodeList.toList.asJava)
    template.toString()
  }
  /**
   * Reads <appPath>/<projectName>.md as raw text and hands it to the template unchanged; a missing
   * file prints a note with the path lower-cased and renders with empty content instead of
   * failing.
   */
  private def getContentForProjectDescriptionFile(): String = {
    val template = getTemplate("projectDesc")
    val contentFileName = s"${ProjectHome.appPath}/${ProjectHome.projectName}.md"
    val mdContentFile = new File(contentFileName)

    val mdContent = if (mdContentFile.exists()) {
      IO.read(mdContentFile)
    } else {
      println(s"${contentFileName.toLowerCase()} does not exists")
      ""
    }

    template.setAttribute("mdContent", mdContent)
    template.toString()
  }

  /**
   * projectName becomes the page title and showScalaCodeBlock is passed straight to the template
   * as a boolean attribute.
   */
  private def getContentForProjectMetaFile(projectName: String, showScalaCodeBlock: Boolean, allModuleNodeList: Seq[ModuleNode]): String = {
    val template = getTemplate("projectMeta")

    template.setAttribute("projectName", projectName)
    template.setAttribute("showScalaCodeBlock", showScalaCodeBlock)
    // Each imported library name is cut at its first dash, e.g. "json-utils-2.1" becomes "json"; a
    // name with no dash stays whole.
    template.setAttribute("importLibEntryList", SmileXml.importLibEntryList.map {
      libEntry => libEntry.name.split("-").head
    }.asJava)

    val importCompList =
      // Lib modules are grouped by importComponentName, one entry per distinct value; groupBy
      // yields a Map, so entry order is not tied to module order.
      SmileXml.allModuleNodeList.filter(_.isLibModule).groupBy(_.importComponentName).map {
        case (importComponentNameWithVersion: String, moduleNodeList: Seq[ModuleNode]) =>
          // Text after the last dash is taken as the version and the rest, rejoined with dashes,
          // as the name: "billing-core-1.2" gives name "billing-core" and version "1.2"; with no
          // dash the name is empty and the whole string becomes the version.
          val importComponentName = importComponentNameWithVersion.split("-").init
          val version = importComponentNameWithVersion.split("-").last
          // NameDocPair's doclet slot carries the module type here, as it does for exports and
          // bundles below.
          val temp = moduleNodeList.map(moduleNode => new NameDocPair(moduleNode.name, moduleNode.moduleType))

          new ComponentEntry(importComponentName.mkString("-"), version, temp.asJava)
      }
    template.setAttribute("importComponentList", importCompList.asJava)

    // One entry per export node in SmileXml's order, listing the export's modules as name and type
    // pairs.
    val exportCompList = SmileXml.exportNodeList.map {
      case exportNode =>
        val temp = exportNode.exportModuleNodeList.map {
          moduleNode =>
            new NameDocPair(moduleNode.name, moduleNode.moduleType)
        }
        new ComponentEntry(exportNode.exportName, exportNode.version, temp.asJava)
    }

    template.setAttribute("exportComponentList", exportCompList.asJava)

    // Bundles take the same shape, using each bundle's own name and version.
    val bundleList = SmileXml.bundleNodeList.map {
      bundleNode =>
        val temp =  bundleNode.moduleList.map {
          moduleNode =>
            new NameDocPair(moduleNode.name, moduleNode.moduleType)
        }
        new ComponentEntry(bundleNode.name, bundleNode.version, temp.asJava)
    }

    template.setAttribute("bundleList", bundleList.asJava)

    template.toString()
  }

  /**
   * Counts are taken from the given modules, lib modules excluded: every module for the project
   * site, the exported ones for a component site. Sections are added in a fixed order, DATA,
   * MONGO, SLICK, STREAM, DOMAIN, PLAY, QUERY, PROCESS, SCRIPT, and that is the order the template
   * receives them.
   */
  private def getContentForProjectStatFile(projectName:String, allModuleNodeList: Seq[ModuleNode]): String = {
    // A Java view over a fresh ListBuffer; add writes through to the buffer, and this view is what
    // the template receives. Every section is added even when it has no modules, so an empty input
    // still yields nine entries with zero totals.
    val allModuleInfo = ListBuffer.empty[InfoEntry].asJava
    // DATA
    val dataModuleList = SmileXml.dataModuleNodes.filter(allModuleNodeList.contains).filterNot(_.isLibModule).map {
      moduleNode =>
        DataModuleReader.getDataModuleRootNode(moduleNode.getName)
    }

    // Per-module rows carry an empty child list; only the section-level row nests them.
    val dataModuleInfoList = dataModuleList.map(dataModule =>
      NameOrTypeAndNumberOf(dataModule.name, dataModule.compositeNodes.size, List.empty[NameOrTypeAndNumberOf].asJava)
    )

    // The section total is the sum of the per-module counts, e.g. modules with 3 and 4 composite
    // nodes give Data 7.
    val data = dataModuleList.map(_.compositeNodes.size).sum

    allModuleInfo.add(InfoEntry("DATA", List(
      NameOrTypeAndNumberOf("Data", data, dataModuleInfoList.asJava)
    ).asJava))

    // MONGO
    val mongoModuleList = SmileXml.mongoModuleNodes.filter(allModuleNodeList.contains).filterNot(_.isLibModule).map {
      moduleNode =>
        MongoModuleReader.getMongoModuleRootNode(moduleNode.getName)
    }

    val mongoModuleInfoList = mongoModuleList.map(mongoModule =>
      NameOrTypeAndNumberOf(mongoModule.name, mongoModule.mongoDataNodeList.size(), List.empty[NameOrTypeAndNumberOf].asJava)
    )

    // Collection counts mongo data nodes, summed across modules the same way.
    val collection = mongoModuleList.map(_.mongoDataNodeList.size()).sum

    allModuleInfo.add(InfoEntry("MONGO", List(
      NameOrTypeAndNumberOf("Collection", collection, mongoModuleInfoList.asJava)
    ).asJava))

    // SLICK
    val slickModuleList = SmileXml.slickModuleNodes.filter(allModuleNodeList.contains).filterNot(_.isLibModule).map {
      moduleNode =>
        SlickModuleReader.getSlickModuleRootNode(moduleNode.getName)
    }

    val slickModuleInfoList = slickModuleList.map(slickModule =>
      NameOrTypeAndNumberOf(slickModule.name, slickModule.tableNodeList.size(), List.empty[NameOrTypeAndNumberOf].asJava)
    )

    val tables = slickModuleList.map(_.tableNodeList.size()).sum

    allModuleInfo.add(InfoEntry("SLICK", List(
      NameOrTypeAndNumberOf("Table", tables, slickModuleInfoList.asJava)
    ).asJava))

    // STREAM
    val streamModuleList = SmileXml.streamModuleNodes.filter(allModuleNodeList.contains).filterNot(_.isLibModule).map {
      moduleNode =>
        StreamModuleReader.getStreamModuleRootNode(moduleNode.getName)
    }

    val streamModuleInfoList = streamModuleList.map(streamModule =>
      NameOrTypeAndNumberOf(streamModule.name, streamModule.eventNodes.size(), List.empty[NameOrTypeAndNumberOf].asJava)
    )

    val events = streamModuleList.map(_.eventNodes.size()).sum

    allModuleInfo.add(InfoEntry("STREAM", List(
      NameOrTypeAndNumberOf("Event", events, streamModuleInfoList.asJava)
    ).asJava))

    // DOMAIN
    val domainModuleList = SmileXml.domainModuleNodes.filter(allModuleNodeList.contains).filterNot(_.isLibModule).map {
      moduleNode =>
        DomainModuleReader.getDomainModuleRootNode(moduleNode.getName)
    }

    // Domain Logic counts domain nodes per module; Domain Functions counts the funclets inside
    // them, so two domain nodes with 2 and 5 funclets give 7.
    val domainLogic = domainModuleList.map(_.domainNodes.size()).sum

    val domainFunction = domainModuleList.map(domainModuleRootNode =>
      domainModuleRootNode.domainNodes.asScala.map(n => n.funcletNodes.size()).sum).sum

    val commands = domainModuleList.map(_.commandNodes.size()).sum

    // Sums the events of every group in every stream handler: one handler with groups of 3 and 1
    // events plus another with a group of 2 gives 6.
    val eventHandlersEvents = domainModuleList.flatMap(domainModule =>
      domainModule.streamHandlerNodes.asScala.flatMap(handler =>
        handler.streamHandlerGroupNodes.asScala.map(group =>
          group.eventNodes.size()
        )
      )
    ).sum

    // The same sum as above, split per module for the Event Handler rows.
    val individualModuleNameEventNumberList = domainModuleList.map {
      case domainModule =>
        val noOfEvents = domainModule.streamHandlerNodes.asScala.map(handler =>
          handler.streamHandlerGroupNodes.asScala.map(group =>
            group.eventNodes.size()
          ).sum).sum

        NameOrTypeAndNumberOf(domainModule.name, noOfEvents, List.empty[NameOrTypeAndNumberOf].asJava)
    }

    // Four rows in the order Domain Logic, Domain Functions, Command, Event Handler, each with
    // per-module rows computed inline from the same root nodes.
    allModuleInfo.add(InfoEntry("DOMAIN", List(
      NameOrTypeAndNumberOf("Domain Logic", domainLogic, domainModuleList.map(x => NameOrTypeAndNumberOf(x.name, x.domainNodes.size(), List.empty[NameOrTypeAndNumberOf].asJava)).asJava),
      NameOrTypeAndNumberOf("Domain Functions", domainFunction, domainModuleList.map(x => NameOrTypeAndNumberOf(x.name, x.domainNodes.asScala.map(n => n.funcletNodes.size()).sum, List.empty[NameOrTypeAndNumberOf].asJava)).asJava),
      NameOrTypeAndNumberOf("Command", commands, domainModuleList.map(x => NameOrTypeAndNumberOf(x.name, x.commandNodes.size(), List.empty[NameOrTypeAndNumberOf].asJava)).asJava),
      NameOrTypeAndNumberOf("Event Handler", eventHandlersEvents, individualModuleNameEventNumberList.asJava)
    ).asJava))

    // PLAY
    val playModuleList = SmileXml.playModuleNodes.filter(allModuleNodeList.contains).filterNot(_.isLibModule).map {
      moduleNode =>
        PlayModuleReader.getPlayModuleRootNode(moduleNode.getName)
    }

    // Writer counts actions across all write controllers and Reader across read controllers, so a
    // module with write controllers of 2 and 3 actions adds 5 to Writer.
    val writer = playModuleList.flatMap { playModule =>
      playModule.getWriteControllerNodes.asScala.map {c =>
        c.actionNodes.size()
      }
    }.sum

    val reader = playModuleList.flatMap { playModule =>
      playModule.readControllerNodes.asScala.map { c =>
        c.actionNodes.size()
      }
    }.sum

    allModuleInfo.add(InfoEntry("PLAY", List(
      NameOrTypeAndNumberOf("Writer",  writer, playModuleList.map(x => NameOrTypeAndNumberOf(x.name, x.getWriteControllerNodes.asScala.map(_.actionNodes.size()).sum, List.empty[NameOrTypeAndNumberOf].asJava)).asJava),
      NameOrTypeAndNumberOf("Reader",  reader, playModuleList.map(x => NameOrTypeAndNumberOf(x.name, x.readControllerNodes.asScala.map(_.actionNodes.size()).sum, List.empty[NameOrTypeAndNumberOf].asJava)).asJava)
    ).asJava))

    // QUERY
    val queryModuleList = SmileXml.queryModuleNodes.filter(allModuleNodeList.contains).filterNot(_.isLibModule).map {
      moduleNode =>
        QueryModuleReader.getQueryModuleRootNode(moduleNode.getName)
    }

    // Query Logic counts read-domain nodes, Query Functions their funclets, and Projectors the
    // events handled across all projection nodes rather than the number of projections.
    val queryLogic = queryModuleList.map(_.readDomainNodes.size()).sum

    val readFunction = queryModuleList.map(_.readDomainNodes.asScala.map(r =>
      r.funcletNodes.size()
    ).sum).sum

    val projectionEvents = queryModuleList.flatMap { readDomainModule =>
      readDomainModule.projectionNodes.asScala.map(p =>
        p.eventNodes.size()
      )
    }.sum

    allModuleInfo.add(InfoEntry("QUERY", List(
      NameOrTypeAndNumberOf("Query Logic", queryLogic, queryModuleList.map(x => NameOrTypeAndNumberOf(x.name, x.readDomainNodes.size(), List.empty[NameOrTypeAndNumberOf].asJava)).asJava),
      NameOrTypeAndNumberOf("Query Functions", readFunction, queryModuleList.map(x => NameOrTypeAndNumberOf(x.name, x.readDomainNodes.asScala.map(_.funcletNodes.size()).sum, List.empty[NameOrTypeAndNumberOf].asJava)).asJava),
      NameOrTypeAndNumberOf("Projectors", projectionEvents, queryModuleList.map(x => NameOrTypeAndNumberOf(x.name, x.projectionNodes.asScala.map(_.eventNodes.size()).sum, List.empty[NameOrTypeAndNumberOf].asJava)).asJava)
    ).asJava))

    // PROCESS
    val processModuleList = SmileXml.processModuleNodes.filter(allModuleNodeList.contains).filterNot(_.isLibModule).map {
      moduleNode =>
        ProcessModuleReader.getProcessModuleRootNode(moduleNode.getName)
    }

    // Processors counts event consumer nodes per process module.
    val processors = processModuleList.map(_.eventConsumerNodes.size()).sum

    allModuleInfo.add(InfoEntry("PROCESS", List(
      NameOrTypeAndNumberOf("Processors", processors, processModuleList.map(x => NameOrTypeAndNumberOf(x.name, x.eventConsumerNodes.size(), List.empty[NameOrTypeAndNumberOf].asJava)).asJava)
    ).asJava))

    // SCRIPT
    val scriptModuleList = SmileXml.scriptModuleNodes.filter(allModuleNodeList.contains).filterNot(_.isLibModule).map {
      moduleNode =>
        ScriptModuleReader.getScriptModuleRootNode(moduleNode.getName)
    }

    val scriptModuleInfoList = scriptModuleList.map(scriptModule =>
      NameOrTypeAndNumberOf(scriptModule.name, scriptModule.scriptNodes.size(), List.empty[NameOrTypeAndNumberOf].asJava)
    )

    val script = scriptModuleList.map(_.scriptNodes.size()).sum

    allModuleInfo.add(InfoEntry("SCRIPT", List(
      NameOrTypeAndNumberOf("Script", script, scriptModuleInfoList.asJava)
    ).asJava))

    // ALL MODULE
    val template = getTemplate("projectStat")

    template.setAttribute("projectName", projectName)
    template.setAttribute("allModuleInfo", allModuleInfo)

    template.toString()
  }

  /**
   * Writes doc/data/modules/<module name>.js for each non-lib module of nine types, in data,
   * mongo, slick, stream, domain, query, play, flow, script order; view modules are not filtered
   * here, and the file name uses only the module name.
   */
  private def writeAllModuleJsFiles(): Unit = {
    SmileXml.dataModuleNodes.filterNot(_.isLibModule).foreach {
      moduleNode =>
        val content = getContentForDataJs(DataModuleReader.getDataModuleRootNode(moduleNode.getName))
        writeToFile(s"${vueDataModulesDir}/${moduleNode.getName}.js", content)
    }

    SmileXml.mongoModuleNodes.filterNot(_.isLibModule).foreach {
      moduleNode =>
        val content = getContentForMongoJs(MongoModuleReader.getMongoModuleRootNode(moduleNode.getName))
        writeToFile(s"${vueDataModulesDir}/${moduleNode.getName}.js", content)
    }

    SmileXml.slickModuleNodes.filterNot(_.isLibModule).foreach {
      moduleNode =>
        val content = getContentForSlickJs(SlickModuleReader.getSlickModuleRootNode(moduleNode.getName))
        writeToFile(s"${vueDataModulesDir}/${moduleNode.getName}.js", content)
    }

    SmileXml.streamModuleNodes.filterNot(_.isLibModule).foreach {
      moduleNode =>
        val content = getContentForStreamJs(StreamModuleReader.getStreamModuleRootNode(moduleNode.getName))
        writeToFile(s"${vueDataModulesDir}/${moduleNode.getName}.js", content)
    }

    SmileXml.domainModuleNodes.filterNot(_.isLibModule).foreach {
      moduleNode =>
        val content = getContentForDomainJs(DomainModuleReader.getDomainModuleRootNode(moduleNode.getName))
        writeToFile(s"${vueDataModulesDir}/${moduleNode.getName}.js", content)
    }

    SmileXml.queryModuleNodes.filterNot(_.isLibModule).foreach {
      moduleNode =>
        val content = getContentForQueryJs(QueryModuleReader.getQueryModuleRootNode(moduleNode.getName))
        writeToFile(s"${vueDataModulesDir}/${moduleNode.getName}.js", content)
    }

    SmileXml.playModuleNodes.filterNot(_.isLibModule).foreach {
      moduleNode =>
        val content = getContentForPlayJs(PlayModuleReader.getPlayModuleRootNode(moduleNode.getName))
        writeToFile(s"${vueDataModulesDir}/${moduleNode.getName}.js", content)
    }

    // Flow modules are loaded by the flow reader but rendered with the template named process.
    SmileXml.flowModuleNodes.filterNot(_.isLibModule).foreach {
      moduleNode =>
        val content = getContentForProcessJs(FlowModuleReader.getFlowModuleRootNode(moduleNode.getName))
        writeToFile(s"${vueDataModulesDir}/${moduleNode.getName}.js", content)
    }

    SmileXml.scriptModuleNodes.filterNot(_.isLibModule).foreach {
      moduleNode =>
        val content = getContentForScriptJs(ScriptModuleReader.getScriptModuleRootNode(moduleNode.getName))
        writeToFile(s"${vueDataModulesDir}/${moduleNode.getName}.js", content)
    }
  }

  /**
   * No lib filter is applied here: every exported module of a handled type gets a script, in the
   * same type order as writeAllModuleJsFiles.
   */
  private def writeExportComponentModuleJsFiles(exportNode: ExportNode, vueDocComponentDir: String): Unit = {
    val vueDocComponentDataModuleDir = s"$vueDocComponentDir/data/modules"
    new File(vueDocComponentDataModuleDir).mkdirs()

    val exportModuleNodeList = exportNode.exportModuleNodeList
    // Each lazy val scans the export list for one type when first used.
    lazy val playModuleNodes = for { node <- exportModuleNodeList if (node.moduleTypeEnum == ModuleType.PLAY) } yield node
    lazy val domainModuleNodes = for { node <- exportModuleNodeList if (node.moduleTypeEnum == ModuleType.DOMAIN) } yield node
    lazy val queryModuleNodes = for { node <- exportModuleNodeList if (node.moduleTypeEnum == ModuleType.QUERY) } yield node
    lazy val streamModuleNodes = for { node <- exportModuleNodeList if (node.moduleTypeEnum == ModuleType.STREAM) } yield node
    lazy val mongoModuleNodes = for { node <- exportModuleNodeList if (node.moduleTypeEnum == ModuleType.MONGO) } yield node
    lazy val searchModuleNodes = for { node <- exportModuleNodeList if (node.moduleTypeEnum == ModuleType.SEARCH) } yield node
    lazy val slickModuleNodes = for { node <- exportModuleNodeList if (node.moduleTypeEnum == ModuleType.SLICK) } yield node
    lazy val processModuleNodes = for { node <- exportModuleNodeList if (node.moduleTypeEnum == ModuleType.PROCESS) } yield node
    lazy val flowModuleNodes = for { node <- exportModuleNodeList if (node.moduleTypeEnum == ModuleType.FLOW) } yield node
    lazy val scriptModuleNodes = for { node <- exportModuleNodeList if (node.moduleTypeEnum == ModuleType.SCRIPT) } yield node
    lazy val dataModuleNodes = for { node <- exportModuleNodeList if (node.moduleTypeEnum == ModuleType.DATA) } yield node

    dataModuleNodes.foreach {
      moduleNode =>
        val content = getContentForDataJs(DataModuleReader.getDataModuleRootNode(moduleNode.getName))
        writeToFile(s"${vueDocComponentDataModuleDir}/${moduleNode.getName}.js", content)
    }

    mongoModuleNodes.foreach {
      moduleNode =>
        val content = getContentForMongoJs(MongoModuleReader.getMongoModuleRootNode(moduleNode.getName))
        writeToFile(s"${vueDocComponentDataModuleDir}/${moduleNode.getName}.js", content)
    }

    slickModuleNodes.foreach {
      moduleNode =>
        val content = getContentForSlickJs(SlickModuleReader.getSlickModuleRootNode(moduleNode.getName))
        writeToFile(s"${vueDocComponentDataModuleDir}/${moduleNode.getName}.js", content)
    }

    streamModuleNodes.foreach {
      moduleNode =>
        val content = getContentForStreamJs(StreamModuleReader.getStreamModuleRootNode(moduleNode.getName))
        writeToFile(s"${vueDocComponentDataModuleDir}/${moduleNode.getName}.js", content)
    }

    domainModuleNodes.foreach {
      moduleNode =>
        val content = getContentForDomainJs(DomainModuleReader.getDomainModuleRootNode(moduleNode.getName))
        writeToFile(s"${vueDocComponentDataModuleDir}/${moduleNode.getName}.js", content)
    }

    queryModuleNodes.foreach {
      moduleNode =>
        val content = getContentForQueryJs(QueryModuleReader.getQueryModuleRootNode(moduleNode.getName))
        writeToFile(s"${vueDocComponentDataModuleDir}/${moduleNode.getName}.js", content)
    }

    playModuleNodes.foreach {
      moduleNode =>
        val content = getContentForPlayJs(PlayModuleReader.getPlayModuleRootNode(moduleNode.getName))
        writeToFile(s"${vueDocComponentDataModuleDir}/${moduleNode.getName}.js", content)
    }

    flowModuleNodes.foreach {
      moduleNode =>
        val content = getContentForProcessJs(FlowModuleReader.getFlowModuleRootNode(moduleNode.getName))
        writeToFile(s"${vueDocComponentDataModuleDir}/${moduleNode.getName}.js", content)
    }

    scriptModuleNodes.foreach {
      moduleNode =>
        val content = getContentForScriptJs(ScriptModuleReader.getScriptModuleRootNode(moduleNode.getName))
        writeToFile(s"${vueDocComponentDataModuleDir}/${moduleNode.getName}.js", content)
    }
  }

  /**
   * Each per-module renderer sets the module's root node as the single moduleRootNode attribute of
   * its type's template.
   */
  private def getContentForDataJs(moduleRootNode: DataModuleRootNode): String = {
    val template = getTemplate("data")
    template.setAttribute("moduleRootNode", moduleRootNode)
    template.toString()
  }

  private def getContentForMongoJs(moduleRootNode: MongoModuleRootNode): String = {
    val template = getTemplate("mongo")
    template.setAttribute("moduleRootNode", moduleRootNode)
    template.toString()
  }

  private def getContentForSlickJs(moduleRootNode: SlickModuleRootNode): String = {
    val template = getTemplate("slick")
    template.setAttribute("moduleRootNode", moduleRootNode)
    template.toString()
  }

  private def getContentForStreamJs(moduleRootNode: StreamModuleRootNode): String = {
    val template = getTemplate("stream")
    template.setAttribute("moduleRootNode", moduleRootNode)
    template.toString()
  }

  private def getContentForDomainJs(moduleRootNode: DomainModuleRootNode): String = {
    val template = getTemplate("domain")
    template.setAttribute("moduleRootNode", moduleRootNode)
    template.toString()
  }

  private def getContentForQueryJs(moduleRootNode: QueryModuleRootNode): String = {
    val template = getTemplate("query")
    template.setAttribute("moduleRootNode", moduleRootNode)
    template.toString()
  }

  private def getContentForPlayJs(moduleRootNode: PlayModuleRootNode): String = {
    val template = getTemplate("play")
    template.setAttribute("moduleRootNode", moduleRootNode)
    template.toString()
  }

  private def getContentForProcessJs(moduleRootNode: FlowModuleRootNode): String = {
    val template = getTemplate("process")
    template.setAttribute("moduleRootNode", moduleRootNode)
    template.toString()
  }

  private def getContentForScriptJs(moduleRootNode: ScriptModuleRootNode): String = {
    val template = getTemplate("script")
    template.setAttribute("moduleRootNode", moduleRootNode)
    template.toString()
  }

  /**
   * Opens and parses the whole group file on every call, so each render gets a fresh template
   * instance carrying no attributes from earlier renders; the reader is closed in finally even
   * when parsing or lookup throws.
   */
  private def getTemplate(templateName: String): StringTemplate = {
    val file = new FileReader(s"${RelaxHome.templatePath}/docgen/vueDoc.txt")
    try new StringTemplateGroup(file).getInstanceOf(templateName) finally file.close()
  }

  /**
   * PrintWriter truncates an existing file or creates a new one, and throws FileNotFoundException
   * if the parent folder is missing; close in finally flushes the content.
   */
  private def writeToFile(p: String, content: String): Unit = {
    val pw = new PrintWriter(new File(p))
    try pw.write(content) finally pw.close()
  }

}

/**
 * Bean getters let StringTemplate read name, version and moduleList; one instance per imported
 * component, export or bundle.
 */
case class ComponentEntry(@scala.beans.BeanProperty name: String,
                          @scala.beans.BeanProperty version: String,
                          @scala.beans.BeanProperty moduleList: java.util.List[NameDocPair])

/**
 * One stat section: its label, such as DATA, and its rows.
 */
case class InfoEntry(@scala.beans.BeanProperty name: String,
                     @scala.beans.BeanProperty typeAndNumberList: java.util.List[NameOrTypeAndNumberOf])

/**
 * Recursive row: a section-level row holds a label, a total and per-module rows; per-module rows
 * hold a module name, a count and an empty list.
 */
case class NameOrTypeAndNumberOf(@scala.beans.BeanProperty moduleNameOrTypeOf: String,
                                 @scala.beans.BeanProperty numberOf: Int,
                                 @scala.beans.BeanProperty moduleNameAndNumberList: java.util.List[NameOrTypeAndNumberOf])

/**
 * name is a module name; in the meta file doclet receives the module type.
 */
case class NameDocPair(@scala.beans.BeanProperty name: String,
                       @scala.beans.BeanProperty doclet: String) {
  // Inserts a dash before each upper-case letter that follows a lower-case one
  @scala.beans.BeanProperty lazy val spacifiedName:String = {
    // Example: "orderPlaced" gives "order-Placed"; in "myHTTPApi" only H follows a lower-case
    // letter, giving "my-HTTPApi"; an empty name gives an empty string.
    val text = new StringBuffer()
    val chars = name.toCharArray
    // map is used only for its side effect on the buffer and its result is dropped. Index 0 never
    // gets a dash, so chars(i - 1) is read only from index 1 on.
    chars.zipWithIndex.map { case (c: Char, i: Int) =>
      ((i != 0) && c.isUpper && chars(i - 1).isLower) match {
        case true =>
          text.append("-" + c)
        case false =>
          text.append(c)
      }
    }
    text.toString
  }
}
