/*
 * Generates a stream module's source files by rendering named templates from "stream.txt" (and
 * "common.txt" for the event class) and writing them out. generate() first hands the shared work
 * to CommonModuleCodeGen: the module object, with start and stop fragments rendered here, and the
 * test file. It then writes the abstract binder, binder, store file and event-stream classes. Each
 * step builds a ClassGenHelper from a fully qualified class name and a target directory, binds
 * "helper" and the root node into the template, and writes the rendered text. Files under genDir
 * are rewritten on every run; files under srcDir are created only when absent, so edits made to
 * them are kept.
 */
package com.veltetro.relax.gen.stream

import com.veltetro.relax.gen.CommonModuleCodeGen
import com.veltetro.relax.reader.StreamModuleNode
import com.veltetro.relax.reader.stream.StreamModuleRootNode
import com.veltetro.relax.util.ClassGenHelper
import sbt.Logger

class StreamModuleCodeGen(streamModuleRootNode: StreamModuleRootNode, logger: Logger, clean: Boolean) {

  val streamModuleNode = streamModuleRootNode.streamModuleNode
  def generate(): Unit = {

    val common = new CommonModuleCodeGen(streamModuleNode);

    // Both fragments are rendered to strings before the call, so the module object embeds them as
    // text rather than as separate files.
    common.generateModuleObject(startCode = startCodeFragment, stopCode = stopCodeFragment)

    common.generateTestFile()

    generateAbstractBinder()

    generateBinder()

    generateStoreFile()

    new EventStreamNodeCodeGenerator().generate()

  }

  private def generateStoreFile(): Unit = {
    // The store file goes to genDir and is overwritten on every run, so any change must be made in
    // the template.
    val helper = new ClassGenHelper(streamModuleRootNode.fqWriterClassName, streamModuleNode.genDir)
    val template = ClassGenHelper.getTemplate("stream.txt", "storeFileMain")
    template.setAttribute("helper", helper)
    template.setAttribute("streamModuleRootNode", streamModuleRootNode)

    helper.writeToFile(template.toString)
  }

  private def generateBinder(): Unit = {
    // The binder lives in srcDir and is written only the first time; once the file exists, later
    // runs leave it unchanged even if the template changes.
    val helper = new ClassGenHelper(streamModuleNode.fqBinderClassName, streamModuleNode.srcDir)
    if (!helper.fileExists) {
      val template = ClassGenHelper.getTemplate("stream.txt", "binderFileMain")
      template.setAttribute("helper", helper)
      template.setAttribute("streamModuleRootNode", streamModuleRootNode)

      helper.writeToFile(template.toString)
    }
  }

  private def generateAbstractBinder(): Unit = {
    // The generated abstract binder is always regenerated in genDir, unlike the concrete binder
    // written once to srcDir.
    val helper = new ClassGenHelper(streamModuleNode.fqAbstractBinderClassName, streamModuleNode.genDir)
    val template = ClassGenHelper.getTemplate("stream.txt", "binderAbstractFileMain")
    template.setAttribute("helper", helper)
    template.setAttribute("streamModuleRootNode", streamModuleRootNode)

    helper.writeToFile(template.toString)
  }

  def startCodeFragment: String = {
    // Renders to a code string that generateModuleObject embeds in the module object; nothing is
    // written to disk here.
    val template = ClassGenHelper.getTemplate("stream.txt", "moduleStartCodeFragment")
    template.setAttribute("streamModuleRootNode", streamModuleRootNode)
    template.toString()
  }

  def stopCodeFragment: String = {
    val template = ClassGenHelper.getTemplate("stream.txt", "moduleStopCodeFragment")
    template.setAttribute("streamModuleRootNode", streamModuleRootNode)
    template.toString()
  }

  class EventStreamNodeCodeGenerator {

    def generate() = {
      // The event and resolver classes are rebuilt on every run, while the conversion class is
      // produced only when the root node asks for it and no file exists yet.
      new EventStreamEventsCodeGenerator().generateClean()
      new EventStreamResolverFileGenerator().generateClean()

      if (streamModuleRootNode.isConversionNeeded) {
        new EventStreamConversionFileGenerator().generateOnce()
      }

    }
  }

  // Regenerates the event class file from the stream and common templates.
  class EventStreamEventsCodeGenerator {

    def generateClean() = {
      val helper = new ClassGenHelper(streamModuleRootNode.fqEventClassName, streamModuleNode.genDir)
      // Passing two groups lets eventStreamEventFileMain use templates defined in common.txt as
      // well as in stream.txt.
      val template = ClassGenHelper.getTemplate(List("stream.txt", "common.txt"), "eventStreamEventFileMain")
      template.setAttribute("helper", helper)
      template.setAttribute("streamModuleRootNode", streamModuleRootNode)

      helper.writeToFile(template.toString)
    }
  }

  class EventStreamConversionFileGenerator {
    def generateOnce() = {
      val helper = new ClassGenHelper(streamModuleRootNode.fqConversionClassName, streamModuleNode.srcDir)
      // Same write-once rule as the binder: an existing conversion file in srcDir is never
      // overwritten.
      if (!helper.fileExists) {
        val template = ClassGenHelper.getTemplate("stream.txt", "eventConversionFileMain")
        template.setAttribute("helper", helper)
        template.setAttribute("streamModuleRootNode", streamModuleRootNode)

        helper.writeToFile(template.toString)
      }
    }

  }

  class EventStreamResolverFileGenerator {

    def generateClean() = {
      val helper = new ClassGenHelper(streamModuleRootNode.fqResolverClassName, streamModuleNode.genDir)
      val template = ClassGenHelper.getTemplate("stream.txt", "eventResolverFileMain")
      template.setAttribute("helper", helper)
      template.setAttribute("streamModuleRootNode", streamModuleRootNode)

      helper.writeToFile(template.toString)
    }
  }
}
