/*
 * Builds an AsciiDoc statistics document for the project by rendering named templates from one
 * StringTemplate group file and writing the text to disk. generateHtml joins a project-level
 * section with per-module sections for the non-library domain, query, process and play modules.
 * Overload resolution on the root-node type picks which getContentForAsciiDoc renders each module.
 * Every call to getTemplate reloads the group file, so templates are never cached. The output
 * directory is created when an instance is constructed, and generateHtml writes the assembled text
 * to the .adoc path.
 */
package com.veltetro.relax.docgen

import com.veltetro.relax.{ModuleType, RelaxHome, ProjectHome}
import com.veltetro.relax.reader.domain.{DomainModuleRootNode, DomainModuleReader}
import com.veltetro.relax.reader.play.{PlayModuleReader, PlayModuleRootNode}
import com.veltetro.relax.reader.process.{ProcessModuleReader, ProcessModuleRootNode}
import com.veltetro.relax.reader.query.{QueryModuleReader, QueryModuleRootNode}
import com.veltetro.relax.reader.{ModuleNode, SmileXml}
import org.antlr.stringtemplate.{StringTemplateGroup, StringTemplate}
import java.io.{File, PrintWriter, FileReader}
import scala.collection.JavaConverters._

/**
 * Generate ASCIIDoc for statistics
 */
class StatisticsHtmlGenerator {

  val pdfDocDir = ProjectHome.appPath + "/target/pdf"

  // Runs in the constructor, so the directory exists before writeToFile opens a file inside it.
  new File(pdfDocDir).mkdirs()
  val generatedADocFileName = pdfDocDir + "/" + SmileXml.projectName + "Stat.adoc"
  val generatedHtmlFileName = pdfDocDir + "/" + SmileXml.projectName + "Stat.html"
  val generatedXmlFileName = pdfDocDir + "/" + SmileXml.projectName + "Stat.xml"

  def generateHtml() {
    println("------------------Generating statistics html")

    // Module sections are joined with single spaces, and a module whose overload returns an empty
    // string still adds a separator to its list.
    val content = getContentForAsciiDoc(SmileXml.projectName) + "\n" +
      SmileXml.domainModuleNodes.filterNot(_.isLibModule).map(module => getContentForAsciiDoc(DomainModuleReader.getDomainModuleRootNode(module.getName))).mkString(" ") +
      SmileXml.queryModuleNodes.filterNot(_.isLibModule).map(module => getContentForAsciiDoc(QueryModuleReader.getQueryModuleRootNode(module.getName))).mkString(" ") +
      SmileXml.processModuleNodes.filterNot(_.isLibModule).map(module => getContentForAsciiDoc(ProcessModuleReader.getProcessModuleRootNode(module.getName))).mkString(" ") +
      SmileXml.playModuleNodes.filterNot(_.isLibModule).map(module => getContentForAsciiDoc(PlayModuleReader.getPlayModuleRootNode(module.getName))).mkString(" ")

    writeToFile(generatedADocFileName, content)
  }

  def getContentForAsciiDoc(projectName: String): String = {
    // Only modules passing getOnlySelectedModules and not flagged as library modules are listed;
    // asJava hands the template a Java list it can iterate.
    val allModuleNameDocPairList = getOnlySelectedModules().filterNot(_.isLibModule).map(module => NameDocPair(module.name, module.doclet)).asJava
    val importModuleNameList = SmileXml.elephantTuskNode.importMap.values.mkString(",")

    val template = getTemplate("html")
    template.setAttribute("projectName", projectName)
    template.setAttribute("allModuleList", allModuleNameDocPairList)
    // The size here is the character length of the comma-joined string, so an empty import map
    // gives zero and the flag is false.
    template.setAttribute("importedModulePresent", importModuleNameList.size > 0)
    template.setAttribute("importModuleNameList", importModuleNameList)

    template.toString()
  }

  def getContentForAsciiDoc(moduleRootNode: PlayModuleRootNode): String = {

    val template = getTemplate("play")
    template.setAttribute("moduleRootNode", moduleRootNode)

    template.toString()
  }

  def getContentForAsciiDoc(moduleRootNode: ProcessModuleRootNode): String = {
    // A process module with neither processors nor stream processors adds nothing to the document.
    if (!moduleRootNode.isProcessorPresent && !moduleRootNode.isStreamProcessorPresent)
      return ""

    val template = getTemplate("process")
    template.setAttribute("moduleRootNode", moduleRootNode)

    template.toString()
  }

  def getContentForAsciiDoc(moduleRootNode: DomainModuleRootNode): String = {

    if (moduleRootNode.aggregateNodes.size == 0)
    // module does not contain aggregates so do nothing
      return ""

    val template = getTemplate("domain")
    template.setAttribute("moduleRootNode", moduleRootNode)

    template.toString()
  }

  def getContentForAsciiDoc(moduleRootNode: QueryModuleRootNode): String = {

    val template = getTemplate("query")
    template.setAttribute("moduleRootNode", moduleRootNode)

    template.toString()
  }

  /**
   * Drops the DATA, MONGO, SLICK and SCRIPT module types and keeps every other type.
   */
  private def getOnlySelectedModules(): Seq[ModuleNode] = SmileXml.allModuleNodeList
    .filterNot(_.moduleTypeEnum == ModuleType.DATA)
    .filterNot(_.moduleTypeEnum == ModuleType.MONGO)
    .filterNot(_.moduleTypeEnum == ModuleType.SLICK)
    .filterNot(_.moduleTypeEnum == ModuleType.SCRIPT)

  def getTemplate(templateName: String): StringTemplate = {
    // The reader is closed in finally, so it is released even when parsing the group fails or the
    // instance lookup throws.
    val file = new FileReader(RelaxHome.templatePath + "/docgen/statisticsdoc.txt")
    try {
      val group = new StringTemplateGroup(file)
      return group.getInstanceOf(templateName)
    } finally {
      file.close()
    }
  }

  def writeToFile(p: String, content: String) {
    // Creating a PrintWriter on a File truncates any existing file at that path before writing.
    val pw = new PrintWriter(new File(p))
    try {
      pw.write(content)
    } finally {
      pw.close()
    }
  }
}
