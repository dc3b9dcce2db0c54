/*
 * Generates Scala source for a query module by rendering named templates from "query.txt" with a
 * QueryModuleRootNode and writing the results through ClassGenHelper. generate() is the entry
 * point. It first has CommonModuleCodeGen build the module object and test file from the rendered
 * lifecycle and start/stop fragments. It then writes the binder and metadata files, and finally
 * hands each read-domain node and projection node to the nested generator classes. Files under
 * genDir are rewritten on every run, while the files this code writes under srcDir and testDir are
 * created only when absent, so edits made to them later are kept.
 */
package com.veltetro.relax.gen.query

import com.veltetro.relax.gen.CommonModuleCodeGen
import com.veltetro.relax.reader._
import com.veltetro.relax.reader.query._
import com.veltetro.relax.util.ClassGenHelper
import sbt.Logger

import scala.collection.JavaConverters._

class QueryModuleCodeGen (queryModuleRootNode: QueryModuleRootNode, logger: Logger, clean: Boolean) {

  /**
   * Renders to a string instead of writing a file; generate() passes the result to
   * CommonModuleCodeGen as the abstract lifecycle trait code.
   */
  def generateAbstractLifeCycleTraitCode(): String = {
    val template = ClassGenHelper.getTemplate("query.txt", "abstractLifeCycleTraitCode")
    template.setAttribute("queryModuleRootNode", queryModuleRootNode)
    template.toString
  }

  def generateLifeCycleCode(): String = {
    val template = ClassGenHelper.getTemplate("query.txt", "lifeCycleObjectCode")
    template.setAttribute("queryModuleRootNode", queryModuleRootNode)
    template.toString
  }

  /**
   * Writes the abstract read-domain class into genDir, overwriting any existing copy each time it
   * runs.
   */
  class ReadDomainAbstractFileGenerator(readDomainNode: ReadDomainNode) {

    def generateClean(): Unit = {
      val helper = new ClassGenHelper(readDomainNode.fqAbstractClassName, queryModuleNode.genDir)
      val template = ClassGenHelper.getTemplate("query.txt", "readDomainAbstractFileMain")
      template.setAttribute("helper", helper)
      template.setAttribute("readDomainNode", readDomainNode)
      helper.writeToFile(template.toString)
    }
  }

  /**
   * Writes the concrete read-domain class into srcDir; the helper is built once so generate() and
   * generateOnce() target the same file.
   */
  class ReadDomainFileGenerator(readDomainNode: ReadDomainNode) {
    val helper = new ClassGenHelper(readDomainNode.fqClassName, queryModuleNode.srcDir)

    def generate(): Unit = {
      if (!helper.fileExists)
        generateOnce()
    }

    /**
     * Writes without checking for an existing file, so calling it directly overwrites the file;
     * generate() guards it.
     */
    def generateOnce(): Unit = {
      val template = ClassGenHelper.getTemplate("query.txt", "readDomainFileMain")
      template.setAttribute("helper", helper)
      template.setAttribute("readDomainNode", readDomainNode)
      helper.writeToFile(template.toString)
    }
  }

  /**
   * The test template receives only the helper, not the read-domain node.
   */
  class ReadDomainTestFileGenerator(readDomainNode: ReadDomainNode) {
    val helper = new ClassGenHelper(readDomainNode.fqTestClassName, queryModuleNode.testDir)

    def generate(): Unit = {
      if (!helper.fileExists)
        generateOnce()
    }

    def generateOnce(): Unit = {
      // Rendered from the helper alone, so the content does not vary with the read-domain node
      // beyond the class name and directory.
      val template = ClassGenHelper.getTemplate("query.txt", "readDomainTestFileMain")
      template.setAttribute("helper", helper)
      helper.writeToFile(template.toString)
    }
  }

  /**
   * Runs the abstract, concrete and test generators in that order for one read-domain node.
   */
  class ReadDomainNodeCodeGenerator(domainNode: ReadDomainNode) {

    def generate(): Unit = {
      new ReadDomainAbstractFileGenerator(domainNode).generateClean()
      new ReadDomainFileGenerator(domainNode).generate()
      new ReadDomainTestFileGenerator(domainNode).generate()
    }
  }

  /**
   * Uses the "viewStreamFileMain" template and rewrites the projection class in genDir on every
   * run.
   */
  class ProjectionFileGenerator(projectionNode: ProjectionNode) {

    def generateClean(): Unit = {
      val helper = new ClassGenHelper(projectionNode.fqClassName, queryModuleNode.genDir)
      val template = ClassGenHelper.getTemplate("query.txt", "viewStreamFileMain")
      template.setAttribute("helper", helper)
      template.setAttribute("projectionNode", projectionNode)
      helper.writeToFile(template.toString)
    }
  }

  class ProjectionFixtureFileGenerator(projectionNode: ProjectionNode) {

    def generateClean(): Unit = {
      val helper = new ClassGenHelper(projectionNode.fqFixtureClassName, queryModuleNode.genDir)
      val template = ClassGenHelper.getTemplate("query.txt", "projectionFixtureMain")
      template.setAttribute("helper", helper)
      template.setAttribute("projectionNode", projectionNode)
      helper.writeToFile(template.toString)
    }
  }

  class ProjectionInvariantFileGenerator(invariantNode: ProjectionInvariantNode) {

    /**
     * Returns early when the invariant class already exists in srcDir, so an existing file is left
     * untouched.
     */
    def generateOnce(): Unit = {
      val helper = new ClassGenHelper(invariantNode.fqClassName, queryModuleNode.srcDir)
      if (helper.fileExists) return
      val template = ClassGenHelper.getTemplate("query.txt", "projectionInvariantMain")
      template.setAttribute("helper", helper)
      template.setAttribute("invariantNode", invariantNode)
      helper.writeToFile(template.toString)
    }
  }

  /**
   * One handler class is produced per projection group, named by the group's fqHandlerClassName.
   */
  class ProjectionHandlerFileGenerator(projectionGroupNode: ProjectionGroupNode) {

    def generateOnce (): Unit = {
      val helper = new ClassGenHelper(projectionGroupNode.fqHandlerClassName, queryModuleNode.srcDir)
      if (helper.fileExists) return

      val template = ClassGenHelper.getTemplate("query.txt", "projectionHandlerFileMain")
      template.setAttribute("helper", helper)
      template.setAttribute("projectionGroupNode", projectionGroupNode)
      helper.writeToFile(template.toString)
    }
  }

  class ProjectionTestSuiteFileGenerator(projectionNode: ProjectionNode) {
    val helper = new ClassGenHelper(projectionNode.fqTestClassName, queryModuleNode.testDir)

    def generate(): Unit = {
      if (!helper.fileExists) generateOnce()
    }

    /**
     * Private, so callers must go through generate() and its existence check.
     */
    private def generateOnce(): Unit = {

      val template = ClassGenHelper.getTemplate("query.txt", "viewStreamTestFileMain")
      template.setAttribute("helper", helper)
      template.setAttribute("projectionNode", projectionNode)
      helper.writeToFile(template.toString)
    }
  }

  /**
   * Per projection, the class and fixture are always regenerated, while handlers, invariants and
   * the test suite are only created when missing.
   */
  class ProjectionNodeCodeGenerator (projectionNode: ProjectionNode) {
    def generate(): Unit = {
      new ProjectionFileGenerator(projectionNode).generateClean()
      new ProjectionFixtureFileGenerator(projectionNode).generateClean()

      // asScala wraps the Java collection; an empty group list simply yields no handler files.
      for (groupNode <- projectionNode.projectionGroupNodes.asScala)
        new ProjectionHandlerFileGenerator(groupNode).generateOnce()

      for (invariantNode <- projectionNode.invariantNodes.asScala)
        new ProjectionInvariantFileGenerator(invariantNode).generateOnce()

      new ProjectionTestSuiteFileGenerator(projectionNode).generate()
    }
  }

  /**
   * Assigned during construction after the nested class definitions. The nested generators read it
   * only when generate() instantiates them, which happens after construction, so it is already
   * set.
   */
  val queryModuleNode: QueryModuleNode = queryModuleRootNode.queryModuleNode

  /**
   * The concrete binder in srcDir is created once and then left alone.
   */
  private def generateBinder(): Unit = {
    val helper = new ClassGenHelper(queryModuleNode.fqBinderClassName, queryModuleNode.srcDir)
    if (helper.fileExists) return

    val template = ClassGenHelper.getTemplate("query.txt", "binderFileMain")
    template.setAttribute("helper", helper)
    template.setAttribute("queryModuleRootNode", queryModuleRootNode)
    helper.writeToFile(template.toString)
  }

  /**
   * The abstract binder in genDir is regenerated each run, unlike the concrete binder.
   */
  private def generateAbstractBinder(): Unit = {
    val helper = new ClassGenHelper(queryModuleNode.fqAbstractBinderClassName, queryModuleNode.genDir)
    val template = ClassGenHelper.getTemplate("query.txt", "binderAbstractFileMain")
    template.setAttribute("helper", helper)
    template.setAttribute("queryModuleRootNode", queryModuleRootNode)
    helper.writeToFile(template.toString)
  }

  /**
   * Uses the root node's metadataClassName rather than a name from queryModuleNode, and always
   * rewrites the file in genDir.
   */
  def generateMetaData(): Unit = {
    val helper = new ClassGenHelper(queryModuleRootNode.metadataClassName, queryModuleNode.genDir)
    val template = ClassGenHelper.getTemplate("query.txt", "metadataMain")
    template.setAttribute("helper", helper)
    template.setAttribute("queryModuleRootNode", queryModuleRootNode)
    helper.writeToFile(template.toString)
  }

  /**
   * Declared without parentheses but re-renders the template on every access.
   */
  def startCodeFragment: String = {
    val template = ClassGenHelper.getTemplate("query.txt", "moduleStartCodeFragment")
    template.setAttribute("queryModuleRootNode", queryModuleRootNode)
    template.toString
  }

  def stopCodeFragment: String = {
    val template = ClassGenHelper.getTemplate("query.txt", "moduleStopCodeFragment")
    template.setAttribute("queryModuleRootNode", queryModuleRootNode)
    template.toString
  }

  def generate(): Unit = {

    val common = new CommonModuleCodeGen(queryModuleNode)
    // Arguments are positional: the abstract trait code, then the start fragment, the stop
    // fragment and the lifecycle object code.
    common.generateModuleObject(generateAbstractLifeCycleTraitCode(), startCodeFragment, stopCodeFragment, generateLifeCycleCode())
    common.generateTestFile()

    generateAbstractBinder()
    generateBinder()
    generateMetaData()

    // Read domains are processed before projections, with a fresh generator per node.
    queryModuleRootNode.readDomainNodes.asScala.foreach(new ReadDomainNodeCodeGenerator(_).generate())
    queryModuleRootNode.projectionNodes.asScala.foreach(new ProjectionNodeCodeGenerator(_).generate())
  }
}
