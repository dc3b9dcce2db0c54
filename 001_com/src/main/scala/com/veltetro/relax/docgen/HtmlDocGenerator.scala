/*
 * Renders project documentation from StringTemplate templates and writes it under the project's
 * target/pdf directory. generateHtml joins a project summary with one section per non-library
 * stream, domain, play, data and process module, in that fixed order, and writes the result to one
 * .adoc file. generateGraphHtml writes a separate HTML page for each net of each flow in
 * non-library flow modules. Each getContentForAsciiDoc overload picks its template by the type of
 * module it is given, and getTemplate re-reads the template group file on every call.
 */
package com.veltetro.relax.docgen

import java.io.File
import java.io.FileReader
import java.io.PrintWriter
import scala.collection.JavaConverters._
import org.antlr.stringtemplate.StringTemplate
import org.antlr.stringtemplate.StringTemplateGroup
import com.veltetro.relax.ProjectHome
import com.veltetro.relax.RelaxHome
import com.veltetro.relax.reader.SmileXml
import com.veltetro.relax.reader.stream.StreamModuleReader
import com.veltetro.relax.reader.stream.StreamModuleRootNode
import com.veltetro.relax.reader.domain.DomainModuleReader
import com.veltetro.relax.reader.domain.DomainModuleRootNode
import com.veltetro.relax.reader.play.PlayModuleReader
import com.veltetro.relax.reader.play.PlayModuleRootNode
import com.veltetro.relax.reader.data.DataModuleReader
import com.veltetro.relax.reader.data.DataModuleRootNode
import com.veltetro.relax.reader.process.ProcessModuleReader
import com.veltetro.relax.reader.process.ProcessModuleRootNode
import com.veltetro.relax.reader.flow.FlowModuleReader

class HtmlDocGenerator {

  val pdfDocDir = ProjectHome.appPath + "/target/pdf"
  // Runs at construction, so the output directory exists before any write.
  new File(pdfDocDir).mkdirs
  /**
   * Output names derive from the project name, e.g. project "shop" gives target/pdf/shop.adoc.
   */
  val generatedADocFileName = pdfDocDir + "/" + SmileXml.projectName + ".adoc"
  val generatedHtmlFileName = pdfDocDir + "/" + SmileXml.projectName + ".html"
  val generatedXmlFileName = pdfDocDir + "/" + SmileXml.projectName + ".xml"

  def generateHtml(): Unit = {

    println("------------------Generating html")

    val content: String =
      // Within one module kind, sections are joined by newlines; the kinds are appended directly
      // after one another, stream first and process last.
      getContentForAsciiDoc(SmileXml.projectName) + "\n" +
        (SmileXml.streamModuleNodes filterNot (_.isLibModule) map (module => getContentForAsciiDoc(StreamModuleReader.getStreamModuleRootNode(module.getName)))).mkString("\n") +
        (SmileXml.domainModuleNodes filterNot (_.isLibModule) map (module => getContentForAsciiDoc(DomainModuleReader.getDomainModuleRootNode(module.getName)))).mkString("\n") +
        (SmileXml.playModuleNodes filterNot (_.isLibModule) map (module => getContentForAsciiDoc(PlayModuleReader.getPlayModuleRootNode(module.getName)))).mkString("\n") +
        (SmileXml.dataModuleNodes filterNot (_.isLibModule) map (module => getContentForAsciiDoc(DataModuleReader.getDataModuleRootNode(module.getName)))).mkString("\n") +
        (SmileXml.processModuleNodes filterNot (_.isLibModule) map (module => getContentForAsciiDoc(ProcessModuleReader.getProcessModuleRootNode(module.getName)))).mkString("\n")

    // An existing .adoc file is replaced with the new content.
    writeToFile(generatedADocFileName, content)

  }

  def generateGraphHtml(): Unit = {

    println("------------------Generating html for flow diagram in process module----------------")

    // one html page per net of every flow in the non-library flow modules
    SmileXml.flowModuleNodes filterNot (_.isLibModule) foreach {
      module =>
        {
          val flowModuleRootNode = FlowModuleReader.getFlowModuleRootNode(module.getName)
          flowModuleRootNode.flowNodes.asScala.foreach {
            flowNode =>
              {
                flowNode.getNetNodes.asScala.foreach {
                  netNode =>
                    // The page name is flow name, underscore, net name, e.g. flow "order" with net
                    // "main" gives order_main.html. Equal flow and net names in different modules
                    // write to the same file.
                    val generatedGraphHtmlFileName = pdfDocDir + "/" + flowNode.name + "_" + netNode.name
                    // A fresh template instance per net keeps attributes set for the previous net
                    // from carrying over, since setting an attribute twice on one StringTemplate
                    // adds a second value.
                    val template = getTemplate("graphHtml")
                    template.setAttribute("flowNode", flowNode)
                    template.setAttribute("netNode", netNode)
                    val content = template.toString
                    writeToFile(generatedGraphHtmlFileName + ".html", content)

                }
              }
          }
        }
    }

  }

  def getContentForAsciiDoc(projectName: String): String = {

    // Name and doclet pairs of non-library modules, turned into a Java list so the template can
    // iterate them.
    val allModuleNameDocPairList = SmileXml.allModuleNodeList filterNot (_.isLibModule) map {
      x => new NameDocPair(x.name, x.doclet)
    } asJava
    // Comma-joined imported module names. With no imports this is an empty string, so
    // importedModulePresent becomes false.
    val importModuleNameList = SmileXml.elephantTuskNode.importMap.values.mkString(",")

    val template = getTemplate("html")
    template.setAttribute("projectName", projectName)
    template.setAttribute("allModuleList", allModuleNameDocPairList)
    template.setAttribute("importedModulePresent", importModuleNameList.size > 0)
    template.setAttribute("importModuleNameList", importModuleNameList)
    template.toString
  }

  def getContentForAsciiDoc(moduleRootNode: ProcessModuleRootNode): String = {

    val template = getTemplate("process")
    template.setAttribute("moduleRootNode", moduleRootNode)
    template.toString

  }

  def getContentForAsciiDoc(moduleRootNode: StreamModuleRootNode): String = {

    val template = getTemplate("stream")
    template.setAttribute("moduleRootNode", moduleRootNode)
    template.toString

  }

  def getContentForAsciiDoc(moduleRootNode: PlayModuleRootNode): String = {

    val template = getTemplate("play")
    template.setAttribute("moduleRootNode", moduleRootNode)
    template.toString

  }

  def getContentForAsciiDoc(moduleRootNode: DataModuleRootNode): String = {

    val template = getTemplate("data")
    template.setAttribute("moduleRootNode", moduleRootNode)
    template.toString

  }

  def getContentForAsciiDoc(moduleRootNode: DomainModuleRootNode): String = {
    // A domain module with no aggregates yields an empty section, though generateHtml still adds a
    // newline for it.
    if (moduleRootNode.aggregateNodes.size == 0) {
      return ""
    }
    val template = getTemplate("domain")
    template.setAttribute("moduleRootNode", moduleRootNode)
    template.toString

  }

  def getTemplate(templateName: String): StringTemplate = {
    // The group file is parsed anew for every template requested, so edits to it take effect on
    // the next call.
    val file = new FileReader(RelaxHome.templatePath + "/docgen/htmldoc.txt");
    // The reader is closed whether or not parsing succeeds.
    try new StringTemplateGroup(file).getInstanceOf(templateName) finally file.close()

  }

  def writeToFile(p: String, content: String): Unit = {
    // PrintWriter on a File creates or truncates the file and writes in the platform default
    // charset.
    val pw = new PrintWriter(new File(p))
    try pw.write(content) finally pw.close()
  }

}
