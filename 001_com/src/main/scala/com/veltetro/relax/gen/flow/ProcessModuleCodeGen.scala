/*
 * Generates source files for a process module from its parsed root node. generate walks the node
 * tree (jobs, flows, nets, tasks and subtasks, connectors, main messages, event consumers, stream
 * processors and agents) and hands each node to a nested generator class. Each generator fills a
 * named template through ClassGenHelper and writes the result to a file named by the node's fully
 * qualified class name. generateClean methods write into genDir on every call. generateOnce
 * methods write into srcDir or testDir and return early when the file already exists, so an edited
 * file is left alone. All nested generators read their target directories from the outer
 * flowModuleNode.
 */
package com.veltetro.relax.gen.flow

import com.veltetro.relax.gen.CommonModuleCodeGen
import com.veltetro.relax.util.ClassGenHelper
import com.veltetro.relax.xml.Utils._
import com.veltetro.relax.reader._
import com.veltetro.relax.reader.flow._
import collection.JavaConversions.asScalaBuffer
import domain.{MainMessageNode, EventConsumerNode}
import data.DataPropertyNode
import sbt.Logger

/**
 * The outer class supplies flowModuleRootNode and flowModuleNode to every nested generator, so
 * each generator class must be created through an instance of this class.
 */
class ProcessModuleCodeGen(flowModuleRootNode: ProcessModuleRootNode,
                           logger: Logger,
                           clean: Boolean) {

  /**
   * Cached once, because nearly every method reads srcDir, genDir or testDir from it, along with
   * binder class names.
   */
  val flowModuleNode = flowModuleRootNode.flowModuleNode

  /**
   * Runs the module-level steps first: module object, abstract and default binders, metadata and
   * test file. It then walks the node groups in the order written below. Tasks come from
   * taskAndSubtaskNodes, so subtasks get the same auto, map-reduce, deferred, custom-allocation,
   * listener and timeout files as top-level tasks. A task that matches several filters gets one
   * file from each matching generator. Custom connectors are found by flattening every net's
   * connectors, mapping each through toConnectorNode and keeping those flagged custom. An empty
   * node list produces no files for that group.
   */
  def generate() {
    // Receives the module node rather than the root node, so the module object and test file are
    // built from module-level data only.
    val common = new CommonModuleCodeGen(flowModuleNode)
    // the life cycle code goes to the fourth parameter, the others keep their defaults
    common.generateModuleObject(
      generateAbstractLifeCycleTraitCode(),
      lifeCycleCode = generateLifeCycleCode())

    // Both binders are derived from flowModuleNode class names; the abstract one goes to genDir
    // and is written on every call, while the concrete one is written only once.
    generateAbstractBinder()
    generateBinder()

    generateMetaData()

    common.generateTestFile()

    //Job
    asScalaBuffer(flowModuleRootNode.jobNodes).foreach(new JobNodeCodeGenerator(_).generateClean)

    // Document
    asScalaBuffer(flowModuleRootNode.flowNodes).map(_.documentNode).foreach(new FlowDocumentNodeCodeGenerator(_).generateClean)

    // InitDocument
    asScalaBuffer(flowModuleRootNode.flowNodes).flatMap(_.netNodes).
      map(_.initDocumentNode).foreach(new FlowInitDocumentNodeCodeGenerator(_).generateClean)

    // Service
    asScalaBuffer(flowModuleRootNode.flowNodes).foreach(new FlowServiceCodeGenerator(_).generateClean)

    // Flow
    asScalaBuffer(flowModuleRootNode.flowNodes).foreach(new FlowCodeGenerator(_).generateClean)

    // Listener
    asScalaBuffer(flowModuleRootNode.flowNodes).filter(_.listener).foreach(new FlowListenerCodeGenerator(_).generateOnce)

    // Timeout
    asScalaBuffer(flowModuleRootNode.flowNodes).filter(_.timeout).foreach(new FlowTimeoutCodeGenerator(_).generateOnce)

    // Auto tasks
    asScalaBuffer(flowModuleRootNode.flowNodes).flatMap(_.taskAndSubtaskNodes).filter(_.isAuto).foreach(new AutoTaskCodeGenerator(_).generateOnce)

    // Map-Reduce
    asScalaBuffer(flowModuleRootNode.flowNodes).flatMap(_.taskAndSubtaskNodes).filter(_.isParent).foreach(new MapReduceGenerator(_).generateOnce)

    // Deferred
    asScalaBuffer(flowModuleRootNode.flowNodes).flatMap(_.taskAndSubtaskNodes).filter(_.isDeferred).foreach(new TaskDeferredCodeGenerator(_).generateOnce)

    // Custom Allocation
    asScalaBuffer(flowModuleRootNode.flowNodes).flatMap(_.taskAndSubtaskNodes).filter(_.distributionNode.isCustom).foreach(new TaskCustomAllocationCodeGenerator(_).generateOnce)

    // Task Listener
    asScalaBuffer(flowModuleRootNode.flowNodes).flatMap(_.taskAndSubtaskNodes).filter(_.listener).foreach(new TaskListenerCodeGenerator(_).generateOnce)

    // Task Timeout
    asScalaBuffer(flowModuleRootNode.flowNodes).flatMap(_.taskAndSubtaskNodes).filter(_.timeout).foreach(new TaskTimeoutCodeGenerator(_).generateOnce)

    // Custom connectors
    asScalaBuffer(flowModuleRootNode.flowNodes).
      flatMap(_.netNodes).flatMap(_.connectorNodes).map(_.toConnectorNode).
      filter(_.custom).foreach(new CustomConnectorCodeGenerator(_).generateOnce)

    //MainMessage
    asScalaBuffer(flowModuleRootNode.mainMessageNodes).foreach(new MainMessageNodeCodeGenerator(_).generateClean)

    //EventConsumers
    asScalaBuffer(flowModuleRootNode.eventConsumerNodes).foreach(new EventConsumerNodeCodeGenerator(_).generate)

    //Stream Processors
    asScalaBuffer(flowModuleRootNode.streamProcessorNodes).foreach(new StreamProcessorNodeCodeGenerator(_).generate)

    //Agents
    asScalaBuffer(flowModuleRootNode.agentNodes).foreach(new AgentNodeCodeGenerator(_).generate)
  }

  /**
   * Returns the filled template text instead of writing a file; generate passes it to
   * generateModuleObject as the abstract life cycle trait code.
   */
  def generateAbstractLifeCycleTraitCode() = {
    val template = ClassGenHelper.getTemplate("flow.txt", "abstractLifeCycleTraitCode")
    template.setAttribute("flowModuleRootNode", flowModuleRootNode)
    template.toString
  }

  /**
   * Like generateAbstractLifeCycleTraitCode, it returns text only, here for the life cycle object;
   * the whole root node is the template's only input.
   */
  def generateLifeCycleCode() = {
    val template = ClassGenHelper.getTemplate("flow.txt", "lifeCycleObjectCode")
    template.setAttribute("flowModuleRootNode", flowModuleRootNode)
    template.toString
  }

  /**
   * Writes the module metadata class named by the root node's metadataClassName into genDir on
   * every call, filling metadataMain from the flow.txt and common.txt template groups together.
   */
  def generateMetaData() {
    val helper = new ClassGenHelper(flowModuleRootNode.metadataClassName, flowModuleNode.genDir)
    val template = ClassGenHelper.getTemplate(List("flow.txt", "common.txt"), "metadataMain")
    template.setAttribute("helper", helper)
    template.setAttribute("flowModuleRootNode", flowModuleRootNode)
    helper.writeToFile(template.toString)
  }

  /**
   * Generates the default binder, unless its file already exists.
   */
  private def generateBinder() {
    // The binder goes to srcDir rather than genDir, which places it with the files that
    // generateOnce methods leave untouched.
    val helper = new ClassGenHelper(
      flowModuleNode.fqBinderClassName, flowModuleNode.srcDir)
    // An existing binder file ends the method before any template is loaded, so its contents
    // survive every later run.
    if (helper.fileExists) return
    val template = ClassGenHelper.getTemplate("flow.txt", "binderFileMain")
    template.setAttribute("helper", helper)
    helper.writeToFile(template.toString)
  }

  /**
   * Generates the abstract binder.
   */
  private def generateAbstractBinder() {
    // Unlike generateBinder, this method has no fileExists check, so the genDir copy is written on
    // every call and gets the root node as template input.
    val helper = new ClassGenHelper(flowModuleNode.fqAbstractBinderClassName, flowModuleNode.genDir)
    val template = ClassGenHelper.getTemplate("flow.txt", "binderAbstractFileMain")
    template.setAttribute("helper", helper)
    template.setAttribute("flowModuleRootNode", flowModuleRootNode)
    helper.writeToFile(template.toString)
  }

  /**
   * Produces the per-flow metadata class in genDir; it runs for every flow, with no flag filter.
   */
  class FlowCodeGenerator(flowNode: FlowNode) {
    def generateClean() {
      val helper = new ClassGenHelper(flowNode.fqMetaDataClassName, flowModuleNode.genDir)
      val template = ClassGenHelper.getTemplate(List("flow.txt", "common.txt"), "metaDataFileMain")

      template.setAttribute("helper", helper)
      template.setAttribute("flowNode", flowNode)

      helper.writeToFile(template.toString)
    }
  }

  /**
   * Runs only for tasks whose isParent is true, and writes one converter file per parent task from
   * the parentConverterFileMain template.
   */
  class MapReduceGenerator(taskNode: TaskNode) {

    def generateOnce() {
      val helper = new ClassGenHelper(
        taskNode.fqMapReduceClassName, flowModuleNode.srcDir)

      // Returning here keeps an existing srcDir file; the template is never rendered in that case.
      if (helper.fileExists) return

      val template = ClassGenHelper.getTemplate("flow.txt",
        "parentConverterFileMain")
      template.setAttribute("helper", helper)
      template.setAttribute("taskNode", taskNode)
      helper.writeToFile(template.toString)
    }
  }

  /**
   * Writes one job class per job node into genDir on every call.
   */
  class JobNodeCodeGenerator(jobNode: JobNode) {
    def generateClean() {
      val helper = new ClassGenHelper(jobNode.fqClassName, flowModuleNode.genDir)
      val template = ClassGenHelper.getTemplate(List("flow.txt", "common.txt"), "jobFileMain")

      template.setAttribute("helper", helper)
      template.setAttribute("jobNode", jobNode)
      // Each property becomes a "name,typeName" string, so a property amount of type BigDecimal is
      // passed as "amount,BigDecimal", and the list keeps the order of propertyNodes.
      template.setAttribute("toStringCodeFragment",
        toStringCode(asScalaBuffer(jobNode.propertyNodes).
          toList.map((x: DataPropertyNode) => x.name + "," + x.typeName)))

      helper.writeToFile(template.toString)
    }
  }

  /**
   * Creates two srcDir files for each auto task, an implementation and an actor config, and writes
   * each one only when it is missing.
   */
  class AutoTaskCodeGenerator(taskNode: TaskNode) {

    /**
     * The two steps check existence separately, so deleting only one of the files causes only that
     * file to be written again on the next run.
     */
    def generateOnce() {
      generateImplOnce()
      generateAutoActorConfigOnce()
    }

    def generateImplOnce() {
      val helper = new ClassGenHelper(taskNode.fqAutoCodeClassName, flowModuleNode.srcDir)

      if (helper.fileExists) return

      val template = ClassGenHelper.getTemplate("flow.txt", "autoFileMain")
      template.setAttribute("helper", helper)
      template.setAttribute("taskNode", taskNode)
      helper.writeToFile(template.toString)
    }

    /**
     * Writes the actor config stub for an auto task into srcDir.
     */
    def generateAutoActorConfigOnce() {
      val helper = new ClassGenHelper(taskNode.fqAutoActorConfigClassName, flowModuleNode.srcDir)

      if (helper.fileExists) return

      // Only the helper is set on this template, so its output depends on the class name and
      // directory alone, not on any task data.
      val template = ClassGenHelper.getTemplate("flow.txt", "autoActorConfigImplFileMain")
      template.setAttribute("helper", helper)

      helper.writeToFile(template.toString)
    }

  }

  /**
   * Writes three files per agent: the agent class in genDir every time, then a code stub in srcDir
   * and a test suite in testDir, each only when missing.
   */
  class AgentNodeCodeGenerator(agentNode: AgentNode) {

    def generate() {
      new AgentFileCodeGenerator(agentNode).generateClean
      new AgentCodeFileCodeGenerator(agentNode).generateOnce
      new AgentTestSuiteFileGenerator(agentNode).generateOnce
    }

  }

  /**
   * Renders agentFileMain from consumer.txt, not flow.txt, into genDir on every call.
   */
  class AgentFileCodeGenerator(agentNode: AgentNode) {

    def generateClean() {
      val helper = new ClassGenHelper(agentNode.fqClassName, flowModuleNode.genDir)
      val template = ClassGenHelper.getTemplate("consumer.txt", "agentFileMain")

      template.setAttribute("helper", helper)
      template.setAttribute("agentNode", agentNode)

      helper.writeToFile(template.toString)
    }
  }

  /**
   * Writes one service class per flow into genDir on every call, from serviceFileMain.
   */
  class FlowServiceCodeGenerator(flowNode: FlowNode) {

    def generateClean() {
      val helper = new ClassGenHelper(flowNode.fqServiceClassName, flowModuleNode.genDir)

      val template = ClassGenHelper.getTemplate("flow.txt", "serviceFileMain")
      template.setAttribute("helper", helper)
      template.setAttribute("flowNode", flowNode)

      helper.writeToFile(template.toString)
    }
  }

  /**
   * Created only for flows whose timeout flag is set; it writes the flow's timed-out handler into
   * srcDir once.
   */
  class FlowTimeoutCodeGenerator(flowNode: FlowNode) {
    def generateOnce() {
      val helper = new ClassGenHelper(
        flowNode.fqTimedOutClassName, flowModuleNode.srcDir)

      if (helper.fileExists) return

      val template = ClassGenHelper.getTemplate(List("flow.txt"), "timeoutFileMain")

      template.setAttribute("helper", helper)
      template.setAttribute("flowNode", flowNode)

      helper.writeToFile(template.toString)
    }
  }

  /**
   * Writes a timed-out handler for each task or subtask whose timeout flag is set, using the
   * task-level template rather than the flow one.
   */
  class TaskTimeoutCodeGenerator(taskNode: TaskNode) {
    def generateOnce() {
      val helper = new ClassGenHelper(
        taskNode.fqTimedOutClassName, flowModuleNode.srcDir)

      if (helper.fileExists) return

      val template = ClassGenHelper.getTemplate(List("flow.txt"), "taskTimeoutFileMain")

      template.setAttribute("helper", helper)
      template.setAttribute("taskNode", taskNode)

      helper.writeToFile(template.toString)
    }
  }

  /**
   * Created only for flows whose listener flag is set; it writes a listener stub into srcDir once.
   */
  class FlowListenerCodeGenerator(flowNode: FlowNode) {
    def generateOnce() {
      val helper = new ClassGenHelper(
        flowNode.fqListenerClassName, flowModuleNode.srcDir)

      if (helper.fileExists) return

      val template = ClassGenHelper.getTemplate(List("flow.txt"), "listenerFileMain")

      template.setAttribute("helper", helper)
      template.setAttribute("flowNode", flowNode)

      helper.writeToFile(template.toString)
    }
  }

  /**
   * Used only for tasks whose isDeferred is true; it writes the deferred class into srcDir once.
   */
  class TaskDeferredCodeGenerator(taskNode: TaskNode) {

    def generateOnce() {
      val helper = new ClassGenHelper(
        taskNode.fqDeferredClassName, flowModuleNode.srcDir)

      if (helper.fileExists) return

      val template = ClassGenHelper.getTemplate(List("flow.txt"), "deferredFileMain")

      template.setAttribute("helper", helper)
      template.setAttribute("taskNode", taskNode)

      helper.writeToFile(template.toString)
    }

  }

  /**
   * Writes a listener stub for each task or subtask whose listener flag is set, kept once it
   * exists.
   */
  class TaskListenerCodeGenerator(taskNode: TaskNode) {

    def generateOnce() {
      val helper = new ClassGenHelper(
        taskNode.fqListenerClassName, flowModuleNode.srcDir)

      if (helper.fileExists) return

      val template = ClassGenHelper.getTemplate(List("flow.txt"), "taskListenerFileMain")

      template.setAttribute("helper", helper)
      template.setAttribute("taskNode", taskNode)

      helper.writeToFile(template.toString)
    }
  }

  /**
   * Writes the agent code stub into srcDir from agentCodeFileMain; an existing file is left as it
   * is.
   */
  class AgentCodeFileCodeGenerator(agentNode: AgentNode) {

    def generateOnce() {
      val helper = new ClassGenHelper(agentNode.fqCodeClassName, flowModuleNode.srcDir)

      if (helper.fileExists) return

      val template = ClassGenHelper.getTemplate("consumer.txt", "agentCodeFileMain")

      template.setAttribute("helper", helper)
      template.setAttribute("agentNode", agentNode)

      helper.writeToFile(template.toString)
    }

  }

  /**
   * Writes the agent test suite into testDir, the only directory here that receives test classes.
   */
  class AgentTestSuiteFileGenerator(agentNode: AgentNode) {

    /**
     * Built when the generator is constructed, so the helper exists even when generateOnce returns
     * early.
     */
    val helper = new ClassGenHelper(agentNode.fqTestClassName, flowModuleNode.testDir)

    def generateOnce() {

      if (helper.fileExists) return
      val template = ClassGenHelper.getTemplate("consumer.txt", "agentTestFileMain")

      template.setAttribute("helper", helper)
      template.setAttribute("agentNode", agentNode)

      helper.writeToFile(template.toString)
    }
  }

  /**
   * Handles connectors flagged custom and writes one stub per connector into srcDir.
   */
  class CustomConnectorCodeGenerator(toConnectorNode: ToConnectorNode) {

    def generateOnce() {
      // The cast requires every custom connector to be a ToPartNode; any other ToConnectorNode
      // throws ClassCastException before a file is checked.
      val toPartNode = toConnectorNode.asInstanceOf[ToPartNode]

      val helper = new ClassGenHelper(
        toPartNode.fqCustomClassName, flowModuleNode.srcDir)

      if (helper.fileExists) return

      val template = ClassGenHelper.getTemplate("flow.txt", "customConnectorFileMain")
      template.setAttribute("helper", helper)
      // The template gets the enclosing flow, reached through the connector's net, and not the
      // connector itself.
      template.setAttribute("flowNode", toPartNode.connectorNode.netNode.flowNode)
      helper.writeToFile(template.toString)
    }
  }

  /**
   * Writes one main message class per main message node into genDir on every call; the template
   * reads it under the attribute name messageNode.
   */
  class MainMessageNodeCodeGenerator(mainMessageNode: MainMessageNode) {
    def generateClean() {
      val helper = new ClassGenHelper(mainMessageNode.fqClassName, flowModuleNode.genDir)
      val template = ClassGenHelper.getTemplate("consumer.txt", "mainMessageFileMain")

      template.setAttribute("helper", helper)
      template.setAttribute("messageNode", mainMessageNode)

      helper.writeToFile(template.toString)
    }
  }

  /**
   * Writes the stream processor class itself into genDir on every call; its per-group handlers are
   * generated separately.
   */
  class StreamProcessorFileGenerator(streamProcessorNode: StreamProcessorNode) {
    def generateClean() {
      val helper = new ClassGenHelper(streamProcessorNode.fqClassName, flowModuleNode.genDir)
      val template = ClassGenHelper.getTemplate("stream-processor.txt", "streamProcessorFileMain")

      template.setAttribute("helper", helper)
      template.setAttribute("streamProcessorNode", streamProcessorNode)

      helper.writeToFile(template.toString)
    }
  }

  /**
   * Writes the document class of each flow into genDir on every call.
   */
  class FlowDocumentNodeCodeGenerator(documentNode: DocumentNode) {
    def generateClean() {
      val helper = new ClassGenHelper(documentNode.fqClassName, flowModuleNode.genDir)
      val template = ClassGenHelper.getTemplate(List("flow.txt", "common.txt"), "documentFileMain")

      template.setAttribute("helper", helper)
      template.setAttribute("documentNode", documentNode)
      // Builds the same "name,typeName" list as the job generator, in propertyNodes order.
      template.setAttribute("toStringCodeFragment", toStringCode(
        asScalaBuffer(documentNode.propertyNodes).
          toList.map((x: DataPropertyNode) => x.name + "," + x.typeName)))

      helper.writeToFile(template.toString)
    }
  }

  /**
   * Coordinates the five files for one event consumer.
   */
  class EventConsumerNodeCodeGenerator(eventConsumerNode: EventConsumerNode) {

    /**
     * The consumer class and the fixture are written on every call, while the actor config,
     * consume stub and test suite are written only when missing, each checked on its own.
     */
    def generate() {
      new EventConsumerFileCodeGenerator(eventConsumerNode).generateClean

      new EventConsumerActorConfigFileCodeGenerator(
        eventConsumerNode).generateOnce

      new EventConsumerConsumeCodeGenerator(eventConsumerNode).generateOnce

      new EventConsumerFixtureFileGenerator(eventConsumerNode).generateClean

      new EventConsumerTestSuiteFileGenerator(eventConsumerNode).generateOnce
    }
  }

  /**
   * Writes the event consumer class into genDir from eventConsumerFileMain.
   */
  class EventConsumerFileCodeGenerator(eventConsumerNode: EventConsumerNode) {
    def generateClean() {

      val helper = new ClassGenHelper(
        eventConsumerNode.fqClassName, flowModuleNode.genDir)

      val template = ClassGenHelper.getTemplate("consumer.txt", "eventConsumerFileMain")

      template.setAttribute("helper", helper)
      template.setAttribute("eventConsumerNode", eventConsumerNode)

      helper.writeToFile(template.toString)
    }
  }

  /**
   * Writes the processor class first, then one handler per group node; an empty group list yields
   * the processor class alone.
   */
  class StreamProcessorNodeCodeGenerator(streamProcessorNode: StreamProcessorNode) {

    def generate() {
      new StreamProcessorFileGenerator(streamProcessorNode).generateClean

      // Each group gets its own handler file, named by that group's fqHandlerClassName.
      asScalaBuffer(streamProcessorNode.groupNodes).foreach(new StreamProcessorHandlerFileGenerator(_).generateOnce)
    }
  }

  /**
   * Writes the init document class for each net into genDir on every call.
   */
  class FlowInitDocumentNodeCodeGenerator(initDocumentNode: InitDocumentNode) {
    def generateClean() {
      val helper = new ClassGenHelper(initDocumentNode.fqClassName, flowModuleNode.genDir)
      val template = ClassGenHelper.getTemplate(List("flow.txt", "common.txt"), "initDocumentFileMain")

      template.setAttribute("helper", helper)
      // The init document is passed under the attribute name documentNode, the same name the flow
      // document generator uses.
      template.setAttribute("documentNode", initDocumentNode)

      helper.writeToFile(template.toString)
    }
  }

  /**
   * Created only for tasks whose distribution node isCustom; it writes the allocation stub into
   * srcDir once.
   */
  class TaskCustomAllocationCodeGenerator(taskNode: TaskNode) {
    def generateOnce() {
      val helper = new ClassGenHelper(
        taskNode.fqCustomAllocationClassName, flowModuleNode.srcDir)

      if (helper.fileExists) return

      val template = ClassGenHelper.getTemplate(List("flow.txt"), "customAllocationFileMain")
      template.setAttribute("helper", helper)
      template.setAttribute("taskNode", taskNode)
      helper.writeToFile(template.toString)
    }
  }

  /**
   * Writes the consumer implementation stub from statelessConsumerImplFileMain into srcDir when it
   * is missing.
   */
  class EventConsumerConsumeCodeGenerator(eventConsumerNode: EventConsumerNode) {

    def generateOnce() {
      val helper = new ClassGenHelper(eventConsumerNode.fqConsumerClassName, flowModuleNode.srcDir)

      if (helper.fileExists) return

      val template = ClassGenHelper.getTemplate("consumer.txt", "statelessConsumerImplFileMain")
      template.setAttribute("helper", helper)
      template.setAttribute("eventConsumerNode", eventConsumerNode)
      helper.writeToFile(template.toString)
    }
  }

  /**
   * The fixture comes from fixture.txt and goes to genDir, so it is written on every call, unlike
   * the test suite.
   */
  class EventConsumerFixtureFileGenerator(eventConsumerNode: EventConsumerNode) {

    def generateClean() {
      val helper = new ClassGenHelper(eventConsumerNode.fqFixtureClassName, flowModuleNode.genDir)
      val template = ClassGenHelper.getTemplate("fixture.txt", "eventConsumerFixtureMain")

      template.setAttribute("helper", helper)
      template.setAttribute("eventConsumerNode", eventConsumerNode)

      helper.writeToFile(template.toString)
    }
  }

  /**
   * Writes the event consumer test suite into testDir only when it is missing.
   */
  class EventConsumerTestSuiteFileGenerator(eventConsumerNode: EventConsumerNode) {

    /**
     * The helper is built at construction time, as in AgentTestSuiteFileGenerator.
     */
    val helper = new ClassGenHelper(eventConsumerNode.fqTestClassName, flowModuleNode.testDir)

    def generateOnce() {

      if (helper.fileExists) return
      val template = ClassGenHelper.getTemplate("consumer.txt", "eventConsumerTestFileMain")

      template.setAttribute("helper", helper)
      template.setAttribute("eventConsumerNode", eventConsumerNode)

      helper.writeToFile(template.toString)
    }
  }

  /**
   * Writes one handler stub per stream processor group into srcDir, skipping groups whose file
   * already exists.
   */
  class StreamProcessorHandlerFileGenerator(streamProcessorGroupNode: StreamProcessorGroupNode) {
    def generateOnce() {
      val helper = new ClassGenHelper(streamProcessorGroupNode.fqHandlerClassName, flowModuleNode.srcDir)

      if (helper.fileExists) return

      val template = ClassGenHelper.getTemplate("stream-processor.txt", "handlerFileMain")

      template.setAttribute("helper", helper)
      template.setAttribute("streamProcessorGroupNode", streamProcessorGroupNode)

      helper.writeToFile(template.toString)
    }
  }

  /**
   * Writes the event consumer's actor config implementation into srcDir from
   * actorConfigImplFileMain, only when it is missing.
   */
  class EventConsumerActorConfigFileCodeGenerator(eventConsumerNode: EventConsumerNode) {
    def generateOnce() {
      val helper = new ClassGenHelper(eventConsumerNode.fqActorConfigClassName, flowModuleNode.srcDir)

      if (helper.fileExists) return

      val template = ClassGenHelper.getTemplate("consumer.txt", "actorConfigImplFileMain")

      template.setAttribute("helper", helper)
      template.setAttribute("eventConsumerNode", eventConsumerNode)

      helper.writeToFile(template.toString)
    }
  }
}
