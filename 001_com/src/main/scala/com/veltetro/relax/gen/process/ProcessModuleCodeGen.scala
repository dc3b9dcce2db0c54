/*
 * Turns a parsed process module into Scala source files by filling named templates with its node
 * objects and writing the result through ClassGenHelper. generate drives the run: it builds the
 * module object, binders and metadata, then hands each job, main message, event consumer, stream
 * processor and agent to a small inner generator class. Inner generators read the shared
 * processModuleNode for their genDir, srcDir and testDir targets. Methods named generateClean
 * write their file on every run, while generateOnce methods return early when the file already
 * exists, so files already present under srcDir or testDir are left as they are.
 */
package com.veltetro.relax.gen.process

import com.veltetro.relax.util.ClassGenHelper
import sbt.Logger
import com.veltetro.relax.reader.ProcessModuleNode
import com.veltetro.relax.reader.process._
import com.veltetro.relax.reader.data.DataPropertyNode
import com.veltetro.relax.reader.domain.{MainMessageNode, EventConsumerNode}
import com.veltetro.relax.gen.CommonModuleCodeGen
import com.veltetro.relax.xml.{Utils}
import collection.JavaConverters._

class ProcessModuleCodeGen(processModuleRootNode: ProcessModuleRootNode, logger: Logger, clean: Boolean) {
  /**
   * Node from which every generator in this class takes the genDir, srcDir and testDir paths;
   * inner classes reach it through the enclosing instance.
   */
  val processModuleNode: ProcessModuleNode = processModuleRootNode.processModuleNode

  /**
   * Each foreach below does nothing when its node list is empty, so a module with no jobs,
   * consumers, processors or agents still gets its module object, binders, metadata and test file.
   */
  def generate() {
    val common = new CommonModuleCodeGen(processModuleNode)
    // The module object is built from two rendered fragments, the abstract life-cycle trait and
    // the life-cycle object, both produced by methods of this class from the same root node.
    common.generateModuleObject(generateAbstractLifeCycleTraitCode, lifeCycleCode = generateLifeCycleCode)

    // The abstract binder goes to genDir and is rewritten each run, while the concrete binder goes
    // to srcDir and is written only if it is not already there.
    generateAbstractBinder
    generateBinder
    generateMetaData
    common.generateTestFile

    // Jobs and main messages each map to a single generated class, so they use generateClean
    // directly without a per-node coordinator.
    processModuleRootNode.jobNodes.asScala.foreach(new JobNodeCodeGenerator(_).generateClean)
    processModuleRootNode.mainMessageNodes.asScala.foreach(new MainMessageNodeCodeGenerator(_).generateClean)

    processModuleRootNode.eventConsumerNodes.asScala.foreach(new EventConsumerNodeCodeGenerator(_).generate)

    processModuleRootNode.streamProcessorNodes.asScala.foreach(new StreamProcessorNodeCodeGenerator(_).generate)

    processModuleRootNode.agentNodes.asScala.foreach(new AgentNodeCodeGenerator(_).generate)
  }

  /**
   * Renders the abstractLifeCycleTraitCode template from process.txt with the whole root node
   * bound, and returns the text without writing a file.
   */
  def generateAbstractLifeCycleTraitCode(): String = {
    val template = ClassGenHelper.getTemplate("process.txt", "abstractLifeCycleTraitCode")
    template.setAttribute("processModuleRootNode", processModuleRootNode)
    template.toString
  }

  /**
   * Same as the trait renderer but for the lifeCycleObjectCode template; the caller places the
   * returned string into the module object.
   */
  def generateLifeCycleCode(): String = {
    val template = ClassGenHelper.getTemplate("process.txt", "lifeCycleObjectCode")
    template.setAttribute("processModuleRootNode", processModuleRootNode)
    template.toString
  }

  def generateMetaData() {
    val helper = new ClassGenHelper(processModuleRootNode.metadataClassName, processModuleNode.genDir)
    // Passing both group files lets the metadataMain template be resolved across process.txt and
    // common.txt together.
    val template = ClassGenHelper.getTemplate(List("process.txt", "common.txt"), "metadataMain")
    template.setAttribute("helper", helper)
    template.setAttribute("processModuleRootNode", processModuleRootNode)
    helper.writeToFile(template.toString)
  }

  private def generateBinder() {
    val helper = new ClassGenHelper(processModuleNode.fqBinderClassName, processModuleNode.srcDir)
    // Early return keeps an existing binder file under srcDir; deleting that file is the way to
    // get it regenerated.
    if (helper.fileExists) return

    val template = ClassGenHelper.getTemplate("process.txt", "binderFileMain")
    template.setAttribute("helper", helper)
    helper.writeToFile(template.toString)
  }

  private def generateAbstractBinder() {
    val helper = new ClassGenHelper(processModuleNode.fqAbstractBinderClassName, processModuleNode.genDir)
    val template = ClassGenHelper.getTemplate("process.txt", "binderAbstractFileMain")
    template.setAttribute("helper", helper)
    template.setAttribute("processModuleRootNode", processModuleRootNode)
    helper.writeToFile(template.toString)
  }

  // ==============================================================================================
  // Event Consumer
  // ==============================================================================================
  class EventConsumerNodeCodeGenerator(eventConsumerNode: EventConsumerNode) {
    /**
     * Writes up to five files per consumer: class and fixture in genDir on every run, actor config
     * and consumer implementation in srcDir once, and test suite in testDir once.
     */
    def generate() {
      new EventConsumerFileCodeGenerator(eventConsumerNode).generateClean
      new EventConsumerActorConfigFileCodeGenerator(eventConsumerNode).generateOnce
      // The consumer implementation always comes from the statelessConsumerImplFileMain template,
      // whatever the node holds.
      new EventConsumerConsumeCodeGenerator(eventConsumerNode).generateOnce
      new EventConsumerFixtureFileGenerator(eventConsumerNode).generateClean
      new EventConsumerTestSuiteFileGenerator(eventConsumerNode).generateOnce
    }
  }

  /**
   * Output lands in genDir and is written without an existence check, so it tracks the current
   * node on each run.
   */
  class EventConsumerFileCodeGenerator(eventConsumerNode: EventConsumerNode) {
    def generateClean() {
      val helper = new ClassGenHelper(eventConsumerNode.fqClassName, processModuleNode.genDir)
      val template = ClassGenHelper.getTemplate("consumer.txt", "eventConsumerFileMain")
      template.setAttribute("helper", helper)
      template.setAttribute("eventConsumerNode", eventConsumerNode)

      helper.writeToFile(template.toString)
    }
  }

  class EventConsumerActorConfigFileCodeGenerator(eventConsumerNode: EventConsumerNode) {
    /**
     * Skips writing when the actor config class file already exists under srcDir.
     */
    def generateOnce() {
      val helper = new ClassGenHelper(eventConsumerNode.fqActorConfigClassName, processModuleNode.srcDir)
      if (helper.fileExists) return

      val template = ClassGenHelper.getTemplate("consumer.txt", "actorConfigImplFileMain")
      template.setAttribute("helper", helper)
      template.setAttribute("eventConsumerNode", eventConsumerNode)

      helper.writeToFile(template.toString)
    }
  }

  class EventConsumerConsumeCodeGenerator(eventConsumerNode: EventConsumerNode) {
    def generateOnce() {
      val helper = new ClassGenHelper(eventConsumerNode.fqConsumerClassName, processModuleNode.srcDir)
      if (helper.fileExists) return

      val template = ClassGenHelper.getTemplate("consumer.txt", "statelessConsumerImplFileMain")
      template.setAttribute("helper", helper)
      template.setAttribute("eventConsumerNode", eventConsumerNode)

      helper.writeToFile(template.toString)
    }
  }

  class EventConsumerFixtureFileGenerator(eventConsumerNode: EventConsumerNode) {
    def generateClean() {
      // The fixture is treated like generated code: it lives in genDir and is rewritten each run,
      // unlike the test suite that uses it.
      val helper = new ClassGenHelper(eventConsumerNode.fqFixtureClassName, processModuleNode.genDir)
      val template = ClassGenHelper.getTemplate("fixture.txt", "eventConsumerFixtureMain")
      template.setAttribute("helper", helper)
      template.setAttribute("eventConsumerNode", eventConsumerNode)

      helper.writeToFile(template.toString)
    }
  }

  class EventConsumerTestSuiteFileGenerator(eventConsumerNode: EventConsumerNode) {
    /**
     * The helper is built when the generator is constructed, so the path check and the write in
     * generateOnce share the same target under testDir.
     */
    val helper = new ClassGenHelper(eventConsumerNode.fqTestClassName, processModuleNode.testDir)

    def generateOnce() {
      if (helper.fileExists) return

      val template = ClassGenHelper.getTemplate("consumer.txt", "eventConsumerTestFileMain")
      template.setAttribute("helper", helper)
      template.setAttribute("eventConsumerNode", eventConsumerNode)

      helper.writeToFile(template.toString)
    }
  }

  // ==============================================================================================
  // Job
  // ==============================================================================================
  class JobNodeCodeGenerator(jobNode: JobNode) {
    def generateClean() {
      // Job classes are regenerated into genDir on each run and draw on templates from both
      // process.txt and common.txt.
      val helper = new ClassGenHelper(jobNode.fqClassName, processModuleNode.genDir)
      val template = ClassGenHelper.getTemplate(List("process.txt", "common.txt"), "jobFileMain")
      template.setAttribute("helper", helper)
      template.setAttribute("jobNode", jobNode)
      // Each property becomes a "name,typeName" string before Utils.toStringCode builds the
      // fragment; for properties id of type Long and label of type String the list is "id,Long"
      // and "label,String", in the node's property order.
      template.setAttribute("toStringCodeFragment", Utils.toStringCode(jobNode.propertyNodes.asScala.toList.map((x: DataPropertyNode) => x.name + "," + x.typeName)))
      helper.writeToFile(template.toString)
    }
  }

  // ==============================================================================================
  // MainMessage
  // ==============================================================================================
  class MainMessageNodeCodeGenerator(mainMessageNode: MainMessageNode) {
    def generateClean() {
      // The template receives the node under the name messageNode rather than mainMessageNode, so
      // the template must refer to it by that name.
      val helper = new ClassGenHelper(mainMessageNode.fqClassName, processModuleNode.genDir)
      val template = ClassGenHelper.getTemplate("consumer.txt", "mainMessageFileMain")
      template.setAttribute("helper", helper)
      template.setAttribute("messageNode", mainMessageNode)
      helper.writeToFile(template.toString)
    }
  }

  // ==============================================================================================
  // StreamProcessor
  // ==============================================================================================
  class StreamProcessorNodeCodeGenerator(streamProcessorNode: StreamProcessorNode) {
    /**
     * The processor class is regenerated first, then each group node gets its own handler file.
     */
    def generate() {
      new StreamProcessorFileGenerator(streamProcessorNode).generateClean
      // Handlers are per group, not per processor, so a processor with three groups yields three
      // handler files in srcDir and none when it has no groups.
      streamProcessorNode.groupNodes.asScala.foreach(new StreamProcessorHandlerFileGenerator(_).generateOnce)
    }
  }

  class StreamProcessorFileGenerator(streamProcessorNode: StreamProcessorNode) {
    def generateClean() {
      val helper = new ClassGenHelper(streamProcessorNode.fqClassName, processModuleNode.genDir)
      val template = ClassGenHelper.getTemplate("stream-processor.txt", "streamProcessorFileMain")
      template.setAttribute("helper", helper)
      template.setAttribute("streamProcessorNode", streamProcessorNode)
      helper.writeToFile(template.toString)
    }
  }

  class StreamProcessorHandlerFileGenerator(streamProcessorGroupNode: StreamProcessorGroupNode) {
    def generateOnce() {
      // The handler path comes from the group's fqHandlerClassName; an existing file there stops
      // generation for that group only.
      val helper = new ClassGenHelper(streamProcessorGroupNode.fqHandlerClassName, processModuleNode.srcDir)
      if (helper.fileExists) return

      val template = ClassGenHelper.getTemplate("stream-processor.txt", "handlerFileMain")
      template.setAttribute("helper", helper)
      template.setAttribute("streamProcessorGroupNode", streamProcessorGroupNode)

      helper.writeToFile(template.toString)
    }

  }

  // ==============================================================================================
  // Agent
  // ==============================================================================================
  class AgentNodeCodeGenerator(agentNode: AgentNode) {
    /**
     * Agents follow the consumer pattern with three outputs: a class in genDir on every run, plus
     * a code class in srcDir and a test suite in testDir, each written once.
     */
    def generate() {
      (new AgentFileCodeGenerator(agentNode)).generateClean
      (new AgentCodeFileCodeGenerator(agentNode)).generateOnce
      (new AgentTestSuiteFileGenerator(agentNode)).generateOnce
    }
  }

  class AgentFileCodeGenerator(agentNode: AgentNode) {
    def generateClean() {
      val helper = new ClassGenHelper(agentNode.fqClassName, processModuleNode.genDir)

      // Agent templates live in consumer.txt alongside the event consumer templates.
      val template = ClassGenHelper.getTemplate("consumer.txt", "agentFileMain")
      template.setAttribute("helper", helper)
      template.setAttribute("agentNode", agentNode)

      helper.writeToFile(template.toString)
    }
  }

  class AgentCodeFileCodeGenerator(agentNode: AgentNode) {
    def generateOnce() {
      // The code class path comes from fqCodeClassName, which is separate from the generated class
      // name, so the two files do not overwrite each other.
      val helper = new ClassGenHelper(agentNode.fqCodeClassName, processModuleNode.srcDir)
      if (helper.fileExists) return

      val template = ClassGenHelper.getTemplate("consumer.txt", "agentCodeFileMain")
      template.setAttribute("helper", helper)
      template.setAttribute("agentNode", agentNode)
      helper.writeToFile(template.toString)
    }
  }

  class AgentTestSuiteFileGenerator(agentNode: AgentNode) {
    /**
     * As with the consumer test suite, the helper is a field created at construction and reused by
     * the existence check and the write.
     */
    val helper = new ClassGenHelper(agentNode.fqTestClassName, processModuleNode.testDir)


    def generateOnce() {
      if (helper.fileExists) return

      val template = ClassGenHelper.getTemplate("consumer.txt", "agentTestFileMain")
      template.setAttribute("helper", helper)
      template.setAttribute("agentNode", agentNode)

      helper.writeToFile(template.toString)
    }
  }

}
