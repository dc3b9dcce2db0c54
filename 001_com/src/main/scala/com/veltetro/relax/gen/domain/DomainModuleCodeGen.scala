/*
 * Generates the source files for one domain module from the parsed module tree, using templates in
 * the "domain.txt", "common.txt" and "fixture.txt" group files. generate() first builds the module
 * object and its test file through CommonModuleCodeGen, then the binders and metadata, then hands
 * each command actor, domain, aggregate, command and stream handler node to its own inner
 * generator. Each generator pairs a ClassGenHelper, which fixes the class name and output
 * directory, with a template filled from the node. Methods named "clean", and others with no
 * existence check, write their file into genDir on every run. Methods named "once" return early if
 * the file already exists, so files in srcDir and testDir are created a single time and later
 * edits to them are kept.
 */
package com.veltetro.relax.gen.domain

import com.veltetro.relax.gen.CommonModuleCodeGen
import com.veltetro.relax.reader.domain._
import com.veltetro.relax.util.ClassGenHelper
import collection.JavaConverters._
import com.veltetro.relax.xml.Utils

/**
 * Takes the root node of a module's parsed tree; every inner generator reads the shared output
 * directories from its domainModuleNode.
 */
class DomainModuleCodeGen(domainModuleRootNode: DomainModuleRootNode, logger: sbt.Logger, clean: Boolean) {

  import domainModuleRootNode._

  /**
   * Gives access to the module's genDir, srcDir and testDir, plus the binder class names that the
   * generators below use.
   */
  val domainModuleNode = domainModuleRootNode.domainModuleNode

  /**
   * The module-level files come first, then each node list in turn; each node gets a new generator
   * instance, so nothing is carried from one node to the next.
   */
  def generate() {
    val common = new CommonModuleCodeGen(domainModuleNode)
    common.generateModuleObject(
      startCode = startCodeFragment,
      stopCode = stopCodeFragment,
      abstractLifeCycleCode = generateAbstractLifeCycleTraitCode,
      lifeCycleCode = generateLifeCycleCode)
    common.generateTestFile
    generateAbstractBinder
    generateBinder
    generateMetaData
    // Unqualified names such as commandActorNodes and domainNodes are resolved through the import
    // of domainModuleRootNode's members and are Java collections, hence asScala.
    commandActorNodes.asScala.foreach(commandActorNode => new CommandActorNodeCodeGenerator(commandActorNode).generate)
    domainNodes.asScala.foreach(domainNode => new DomainNodeCodeGenerator(domainNode).generate)
    aggregateNodes.asScala.foreach(new AggregateNodeCodeGenerator(_).generate)
    commandNodes.asScala.foreach(new CommandNodeCodeGenerator(_).generate)
    streamHandlerNodes.asScala.foreach(new StreamHandlerNodeCodeGenerator(_).generate)
  }

  /**
   * Each of these four fragment builders renders a named template from "domain.txt" with the whole
   * root node as its one attribute; the results are handed to generateModuleObject as strings
   * rather than written to disk here.
   */
  def generateAbstractLifeCycleTraitCode(): String = {

    val template = ClassGenHelper.getTemplate("domain.txt", "abstractLifeCycleTraitCode")
    template.setAttribute("domainModuleRootNode", domainModuleRootNode)
    template.toString
  }

  def generateLifeCycleCode(): String = {
    val template = ClassGenHelper.getTemplate("domain.txt", "lifeCycleObjectCode")
    template.setAttribute("domainModuleRootNode", domainModuleRootNode)
    template.toString
  }

  def startCodeFragment: String = {

    val template = ClassGenHelper.getTemplate("domain.txt", "moduleStartCodeFragment")
    template.setAttribute("domainModuleRootNode", domainModuleRootNode)
    template.toString
  }

  def stopCodeFragment: String = {

    val template = ClassGenHelper.getTemplate("domain.txt", "moduleStopCodeFragment")
    template.setAttribute("domainModuleRootNode", domainModuleRootNode)
    template.toString
  }

  /**
   * The metadata class goes to genDir with no existence check, so it is written again on every
   * run.
   */
  def generateMetaData() = {

    val helper = new ClassGenHelper(metadataClassName, domainModuleNode.genDir)
    val template = ClassGenHelper.getTemplate("domain.txt", "metadataMain")
    template.setAttribute("helper", helper)
    template.setAttribute("domainModuleRootNode", domainModuleRootNode)
    helper.writeToFile(template.toString)
  }

  /**
   * The concrete binder lives in srcDir and is written only when its file is missing; editing the
   * "binderFileMain" template has no effect on modules that already have one.
   */
  private def generateBinder() {

    val helper = new ClassGenHelper(domainModuleNode.fqBinderClassName, domainModuleNode.srcDir)
    if (helper.fileExists) return

    val template = ClassGenHelper.getTemplate("domain.txt", "binderFileMain")
    template.setAttribute("helper", helper)
    template.setAttribute("domainModuleRootNode", domainModuleRootNode)
    helper.writeToFile(template.toString)
  }

  /**
   * The abstract binder goes to genDir and is written again on every run.
   */
  private def generateAbstractBinder() {

    val helper = new ClassGenHelper(domainModuleNode.fqAbstractBinderClassName, domainModuleNode.genDir)
    val template = ClassGenHelper.getTemplate("domain.txt", "binderAbstractFileMain")
    template.setAttribute("helper", helper)
    template.setAttribute("domainModuleRootNode", domainModuleRootNode)
    helper.writeToFile(template.toString)
  }

  /**
   * Writes three files per command actor: the generated class, a "Code" class and a "Config"
   * class.
   */
  class CommandActorNodeCodeGenerator(commandActorNode: CommandQueueNode) {

    def generate() {
      generateGen
      generateImpl
      generateActorConfigOnce
    }

    /**
     * Same directory choice as generateImpl: a default actor puts its config in genDir, any other
     * actor puts it in srcDir; in both cases an existing file is left untouched.
     */
    def generateActorConfigOnce(): Unit = {

      val helper = new ClassGenHelper(commandActorNode.fqClassName + "Config", if (commandActorNode.default) domainModuleNode.genDir else domainModuleNode.srcDir)
      if (helper.fileExists) return

      val template = ClassGenHelper.getTemplate("domain.txt", "actorConfigImplFileMain")
      template.setAttribute("helper", helper)
      template.setAttribute("commandActorNode", commandActorNode)
      helper.writeToFile(template.toString)
    }

    def generateGen() {
      val helper = new ClassGenHelper(commandActorNode.fqClassName, domainModuleNode.genDir)
      val template = ClassGenHelper.getTemplate("domain.txt", "commandActorFileMain")
      template.setAttribute("helper", helper)
      template.setAttribute("domainModuleRootNode", domainModuleRootNode)
      template.setAttribute("commandActorNode", commandActorNode)
      helper.writeToFile(template.toString)
    }

    /**
     * The "Code" class picks its directory and its template from the default flag: default=true
     * gives genDir with "commandActorDefaultImplFileMain", default=false gives srcDir with
     * "commandActorImplFileMain".
     */
    def generateImpl() {

      val helper = new ClassGenHelper(commandActorNode.fqClassName + "Code", if (commandActorNode.default) domainModuleNode.genDir else domainModuleNode.srcDir)
      // The existence check applies to genDir too, so a default actor's Code file is also created
      // just one time.
      if (helper.fileExists) return

      val template = ClassGenHelper.getTemplate("domain.txt", if (commandActorNode.default) "commandActorDefaultImplFileMain" else "commandActorImplFileMain")
      template.setAttribute("helper", helper)
      template.setAttribute("domainModuleRootNode", domainModuleRootNode)
      template.setAttribute("commandActorNode", commandActorNode)
      helper.writeToFile(template.toString)
    }
  }

  /**
   * An aggregate yields a trait in genDir, written on every run, and an implementation class under
   * fqCodeClassName in srcDir, written once.
   */
  class AggregateNodeCodeGenerator(aggregateNode: AggregateNode) {

    def generate() = {
      new AggregateTraitFileGenerator(aggregateNode).generateClean
      new AggregateImplFileGenerator(aggregateNode).generateOnce
    }
  }

  class AggregateTraitFileGenerator(aggregateNode: AggregateNode) {

    def generateClean() = {
      val helper = new ClassGenHelper(aggregateNode.fqClassName, domainModuleNode.genDir)
      val template = ClassGenHelper.getTemplate("domain.txt", "aggregateTraitMain")
      template.setAttribute("helper", helper)
      template.setAttribute("aggregateNode", aggregateNode)
      helper.writeToFile(template.toString)
    }
  }

  class AggregateImplFileGenerator(aggregateNode: AggregateNode) {

    def generateOnce(): Unit = {
      val helper = new ClassGenHelper(aggregateNode.fqCodeClassName, domainModuleNode.srcDir)
      if (helper.fileExists) return

      val template = ClassGenHelper.getTemplate("domain.txt", "aggregateImplMain")
      template.setAttribute("helper", helper)
      template.setAttribute("aggregateNode", aggregateNode)
      helper.writeToFile(template.toString)
    }
  }

  /**
   * A command yields three files: an object and a fixture, both in genDir and written on every
   * run, and a test suite in testDir, written once.
   */
  class CommandNodeCodeGenerator(commandNode: CommandNode) {

    def generate() = {
      new CommandObjectFileGenerator(commandNode).generateClean
      new CommandTestSuiteFileGenerator(commandNode).generateOnce
      new CommandFixtureFileGenerator(commandNode).generateClean
    }
  }

  class CommandObjectFileGenerator(procNode: CommandNode) {

    def generateClean() = {
      val helper = new ClassGenHelper(procNode.fqObjectClassName, domainModuleNode.genDir)
      // This template is looked up across both "domain.txt" and "common.txt", so procObjectMain
      // can use templates defined in either file.
      val template = ClassGenHelper.getTemplate(List("domain.txt", "common.txt"), "procObjectMain")
      template.setAttribute("helper", helper)
      template.setAttribute("procNode", procNode)
      template.setAttribute("domainModuleRootNode", domainModuleRootNode)

      // input to string
      template.setAttribute("inputToStringCodeFragment",
        Utils.toStringCode(procNode.inputNode.propertyNodes.asScala.toList.map(x => x.name + "," + x.typeName)))

      // Each entry is "name,type" taken from the node's properties, e.g. an output named total of
      // type Long becomes "total,Long"; Utils.toStringCode turns that list into the fragment.
      template.setAttribute("outputToStringCodeFragment",
        Utils.toStringCode(procNode.outputNodes.asScala.toList.map(x => x.name + "," + x.typeName)))

      helper.writeToFile(template.toString)
    }
  }

  class CommandTestSuiteFileGenerator(procNode: CommandNode) {

    /**
     * The helper is built when the generator is constructed, before generateOnce checks whether
     * the test file exists.
     */
    val helper = new ClassGenHelper(procNode.fqTestClassName, domainModuleNode.testDir)

    def generateOnce() {

      if (helper.fileExists) return

      val template = ClassGenHelper.getTemplate("domain.txt", "procTestFileMain")
      template.setAttribute("helper", helper)
      template.setAttribute("procNode", procNode)
      helper.writeToFile(template.toString)
    }
  }

  class CommandFixtureFileGenerator(procNode: CommandNode) {

    def generateClean() {
      val helper = new ClassGenHelper(procNode.fqFixtureClassName, domainModuleNode.genDir)
      // Fixtures come from the separate "fixture.txt" group file rather than "domain.txt".
      val template = ClassGenHelper.getTemplate("fixture.txt", "procFixtureMain")
      template.setAttribute("helper", helper)
      template.setAttribute("procNode", procNode)
      helper.writeToFile(template.toString)
    }
  }

  /**
   * The abstract class is always written; the concrete class and its test are generated only for
   * nodes whose complete flag is set.
   */
  class DomainNodeCodeGenerator(domainNode: DomainNode) {

    def generate() = {
      new DomainAbstractFileGenerator(domainNode).generateClean
      if (domainNode.complete) {
        new DomainFileGenerator(domainNode).generateOnce
        new DomainTestFileGenerator(domainNode).generateOnce
      }
    }
  }

  class DomainAbstractFileGenerator(domainNode: DomainNode) {

    def generateClean() = {
      val helper = new ClassGenHelper(domainNode.fqAbstractClassName, domainModuleNode.genDir)
      val template = ClassGenHelper.getTemplate("domain.txt", "domainAbstractFileMain")
      template.setAttribute("helper", helper)
      template.setAttribute("domainNode", domainNode)
      helper.writeToFile(template.toString)
    }
  }

  class DomainFileGenerator(domainNode: DomainNode) {

    val helper = new ClassGenHelper(domainNode.fqClassName, domainModuleNode.srcDir)

    def generateOnce() {
      if (helper.fileExists) return

      val template = ClassGenHelper.getTemplate("domain.txt", "domainFileMain")
      template.setAttribute("helper", helper)
      template.setAttribute("domainNode", domainNode)
      helper.writeToFile(template.toString)
    }
  }

  class DomainTestFileGenerator(domainNode: DomainNode) {

    def generateOnce(): Unit = {

      // The test file goes to testDir and is written once; its template gets only the helper, not
      // the domain node.
      val helper = new ClassGenHelper(domainNode.fqTestClassName, domainModuleNode.testDir)
      if (helper.fileExists) return

      val template = ClassGenHelper.getTemplate("domain.txt", "domainTestFileMain")
      template.setAttribute("helper", helper)
      helper.writeToFile(template.toString)
    }
  }

  /**
   * The handler class is written again in genDir on every run, while each of its group nodes gets
   * its own srcDir class, created only when missing.
   */
  class StreamHandlerNodeCodeGenerator(streamHandlerNode: StreamHandlerNode) {

    def generate() = {
      new StreamHandlerFileGenerator(streamHandlerNode).generateClean
      streamHandlerNode.streamHandlerGroupNodes.asScala.foreach(new StreamHandlerGroupFileGenerator(_).generateOnce)
    }
  }

  class StreamHandlerFileGenerator(streamHandlerNode: StreamHandlerNode) {

    def generateClean() = {
      val helper = new ClassGenHelper(streamHandlerNode.fqClassName, domainModuleNode.genDir)
      val template = ClassGenHelper.getTemplate("domain.txt", "streamHandlerFileMain")
      template.setAttribute("helper", helper)
      template.setAttribute("streamHandlerNode", streamHandlerNode)
      helper.writeToFile(template.toString)
    }
  }

  class StreamHandlerGroupFileGenerator(streamHandlerGroupNode: StreamHandlerGroupNode) {

    def generateOnce(): Unit = {
      // The class name comes from the group's fqHandlerClassName, so each group name gives a
      // separate file.
      val helper = new ClassGenHelper(streamHandlerGroupNode.fqHandlerClassName, domainModuleNode.srcDir)
      if (helper.fileExists) return

      val template = ClassGenHelper.getTemplate("domain.txt", "streamHandlerImplFileMain")
      template.setAttribute("helper", helper)
      template.setAttribute("streamHandlerGroupNode", streamHandlerGroupNode)
      helper.writeToFile(template.toString)
    }
  }
}
