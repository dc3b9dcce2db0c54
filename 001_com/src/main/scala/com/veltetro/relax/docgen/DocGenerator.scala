/*
 * Builds developer documentation for the project and writes it to target/pdf. generateDoc drives
 * the run: it first renders Graphviz graphs for every flow net of the non-library process modules,
 * then writes one AsciiDoc file from StringTemplate fragments, one per module kind, then converts
 * that file to DocBook XML. The order matters because generateDocBook reads back the .adoc file
 * that generateDoc has just written. Every template is loaded fresh from the docgen devdoc.txt
 * group file each time one is needed.
 */
package com.veltetro.relax.docgen

import com.veltetro.relax.reader.SmileXml
import com.veltetro.relax.reader.data.{DataModuleReader, DataModuleRootNode}
import com.veltetro.relax.reader.domain.{DomainModuleReader, DomainModuleRootNode}
import com.veltetro.relax.reader.play.{PlayModuleReader, PlayModuleRootNode}
import com.veltetro.relax.reader.process.{ProcessModuleReader, ProcessModuleRootNode}
import com.veltetro.relax.reader.stream.{StreamModuleReader, StreamModuleRootNode}
import com.veltetro.relax.reader.flow.FlowModuleReader
import java.io.{File, FileReader, PrintWriter}

import collection.JavaConverters._
import org.antlr.stringtemplate._
import org.asciidoctor.{AttributesBuilder, OptionsBuilder}
import com.veltetro.relax.RelaxHome
import com.veltetro.relax.ProjectHome

import scala.collection.mutable.ListBuffer
import scala.sys.process.Process

class DocGenerator {

  val pdfDocDir = ProjectHome.appPath + "/target/pdf";
  {
    // The output directory is created when the instance is built, so later writeToFile calls find
    // it; the Boolean result of mkdirs is ignored.
    new File(pdfDocDir).mkdirs
  }

  /**
   * The output names come from the project name, so a project called shop yields
   * target/pdf/shop.adoc and shop.xml.
   */
  val generatedADocFileName = pdfDocDir + "/" + SmileXml.projectName + ".adoc"
  val generatedHtmlFileName = pdfDocDir + "/" + SmileXml.projectName + ".html"
  val generatedXmlFileName = pdfDocDir + "/" + SmileXml.projectName + ".xml"

  def generateDoc(): Unit = {
    generateGraph()

    // The sections are concatenated in the order process, domain, play, data and stream, and only
    // non-library modules are included. Within a group, modules are joined by newlines, but there
    // is no separator between groups.
    val contentStringForAdoc: String =
      (for (module <- SmileXml.processModuleNodes
        if !module.isLibModule
      ) yield {
        getContentForAsciiDoc(ProcessModuleReader.getProcessModuleRootNode(module.getName))
      }).mkString("\n") +
        (for (module <- SmileXml.domainModuleNodes
          if !module.isLibModule
        ) yield {
          getContentForAsciiDoc(DomainModuleReader.getDomainModuleRootNode(module.getName))
        }).mkString("\n") +
        (for (module <- SmileXml.playModuleNodes
          if !module.isLibModule
        ) yield {
          getContentForAsciiDoc(PlayModuleReader.getPlayModuleRootNode(module.getName))
        }).mkString("\n") +
        (for (module <- SmileXml.dataModuleNodes
          if !module.isLibModule
        ) yield {
          getContentForAsciiDoc(DataModuleReader.getDataModuleRootNode(module.getName))
        }).mkString("\n") +
        (for (module <- SmileXml.streamModuleNodes
          if !module.isLibModule
        ) yield {
          getContentForAsciiDoc(StreamModuleReader.getStreamModuleRootNode(module.getName))
        }).mkString("\n")

    // Capitalises only the first character, so shop becomes Shop for the title section. An empty
    // project name makes substring(0, 1) throw.
    val content = getContentForAsciiDoc(SmileXml.projectName.substring(0, 1).toUpperCase + SmileXml.projectName.substring(1, SmileXml.projectName.length)) +
      "\n\n" +
      contentStringForAdoc

    // The .adoc file must be written before generateDocBook, because the conversion reads it back
    // from disk.
    writeToFile(generatedADocFileName, content)

    generateDocBook()
  }

  /**
   * For each non-library process module, reads the flow module root node under the same module
   * name. It writes one .gv file per net, then writes graph.sh, and then renders every graph with
   * dot.
   */
  private def generateGraph(): Unit = {
    val pngFileList = ListBuffer[String]()
    for (module <- SmileXml.processModuleNodes
         if !module.isLibModule
    ) yield {
        for (flowNode <- FlowModuleReader.getFlowModuleRootNode(module.getName).flowNodes.asScala) yield {
          for (netNode <- flowNode.getNetNodes().asScala) yield {
            // Base path without extension: flow Order with net Main gives target/pdf/Order_Main,
            // to which .gv and later .png are appended.
            val generatedGraphFileName = pdfDocDir + "/" + flowNode.name + "_" + netNode.name
            val template: StringTemplate = getTemplate("graphFragment")
            template.setAttribute("netNode", netNode)
            val content = template.toString
            writeToFile(generatedGraphFileName + ".gv", content)

            // Only the base name is stored, because both the dot template and renderPng add their
            // own extensions.
            pngFileList.append(generatedGraphFileName)
          }
        }
      }
    // The script lists the same base names that are also rendered directly below.
    val batchFileName = pdfDocDir + "/graph.sh"
    val template: StringTemplate = getTemplate("dot")
    template.setAttribute("pngFileList", pngFileList.toList.asJava)
    writeToFile(batchFileName, template.toString)

    for (generatedGraphFileName <- pngFileList) renderPng(generatedGraphFileName)
  }

  // Each argument is passed separately, so paths may contain spaces. A failed render is reported.
  private def renderPng(generatedGraphFileName: String): Unit =
    // A nonzero exit only prints a message and the loop goes on. If dot cannot be started at all,
    // scala.sys.process throws an IOException instead.
    if (Process(Seq("dot", "-Tpng", generatedGraphFileName + ".gv", "-o", generatedGraphFileName + ".png")).! != 0) println("dot failed for " + generatedGraphFileName + ".gv")

  /**
   * Renders a single net on demand: names match without regard to case, and it searches
   * flowModuleNodes rather than process modules. If nothing matches, no file is written and
   * nothing is printed.
   */
  def generateGraph(flowName: String, netName: String): Unit = {
    for (module <- SmileXml.flowModuleNodes
         if !module.isLibModule
    ) yield {
      for {
        flowNode <- FlowModuleReader.getFlowModuleRootNode(module.getName).flowNodes.asScala
          .filter(_.name.toLowerCase == flowName.toLowerCase)
        netNode <- flowNode.getNetNodes().asScala
          .filter(_.name.toLowerCase == netName.toLowerCase)
      } yield {
        val generatedGraphFileName = pdfDocDir + "/" + flowNode.name + "_" + netNode.name
        val template: StringTemplate = getTemplate("graphFragment")
        template.setAttribute("netNode", netNode)
        val content = template.toString
        writeToFile(generatedGraphFileName + ".gv", content)

        renderPng(generatedGraphFileName)
        println("Flow:" + flowName + " Net:" + netName + " Graph got generated at " + generatedGraphFileName + ".png")
      }
    }
  }

  /**
   * Builds the title section from the main template, given the name both as passed and in upper
   * case.
   */
  def getContentForAsciiDoc(projectName: String): String = {
    val template: StringTemplate = getTemplate("main")
    template.setAttribute("projectName", projectName)
    template.setAttribute("projectNameCaps", projectName.toUpperCase)

    template.toString
  }

  def getContentForAsciiDoc(moduleRootNode: ProcessModuleRootNode): String = {
    val template: StringTemplate = getTemplate("process")

    template.setAttribute("moduleRootNode", moduleRootNode)
    // The process template gets the output directory so that it can refer to the PNG files that
    // generateGraph put there.
    template.setAttribute("imagePath", pdfDocDir)

    template.toString
  }

  def getContentForAsciiDoc(moduleRootNode: DataModuleRootNode): String = {
    val template: StringTemplate = getTemplate("data")

    template.setAttribute("moduleRootNode", moduleRootNode)

    template.toString
  }

  def getContentForAsciiDoc(moduleRootNode: StreamModuleRootNode): String = {
    val template: StringTemplate = getTemplate("stream")

    template.setAttribute("moduleRootNode", moduleRootNode)

    template.toString
  }

  def getContentForAsciiDoc(moduleRootNode: DomainModuleRootNode): String = {
    //For now, we say that if the module contains no aggregates then nothing to generate for doc
    if (moduleRootNode.aggregateNodes.size == 0)
      // The empty string still takes part in the newline join in generateDoc, so it leaves only an
      // extra blank line.
      return ""

    val template: StringTemplate = getTemplate("domain")

    template.setAttribute("moduleRootNode", moduleRootNode)

    template.toString
  }

  def getContentForAsciiDoc(moduleRootNode: PlayModuleRootNode): String = {
    val template: StringTemplate = getTemplate("play")

    template.setAttribute("moduleRootNode", moduleRootNode)

    template.toString
  }

  def getTemplate(templateName: String): StringTemplate = {
    // The whole group file is parsed on every call. try/finally closes the reader even when
    // parsing fails.
    val file = new FileReader(RelaxHome.templatePath + "/" + "docgen" + "/" + "devdoc.txt")
    val templateGroup = try new StringTemplateGroup(file) finally file.close()
    templateGroup.getInstanceOf(templateName)
  }

  def generateDocBook(): Unit = {
    import org.asciidoctor.Asciidoctor.Factory

    // The docbook backend makes convert return DocBook XML as a string, which is then written to
    // the .xml file.
    val attributes = AttributesBuilder.attributes.backend("docbook").asMap()
    val options = OptionsBuilder.options.inPlace(true).attributes(attributes).asMap()

    val source = scala.io.Source.fromFile(generatedADocFileName)
    val lines = try source.getLines.mkString("\n") finally source.close()
    val str: String = Factory.create(this.getClass.getClassLoader).convert(lines, options)

    writeToFile(generatedXmlFileName, str)
  }

  def writeToFile(p: String, content: String): Unit = {
    // PrintWriter on a File truncates any existing file and uses the platform default charset.
    // close in finally releases the file even if the write throws.
    val pw = new PrintWriter(new File(p))
    try pw.write(content) finally pw.close()
  }
}
