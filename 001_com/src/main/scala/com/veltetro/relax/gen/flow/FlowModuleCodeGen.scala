/*
 * Turns a parsed flow module tree into Scala source files by filling StringTemplate templates from
 * flow.txt (sometimes also common.txt) and writing each result through a ClassGenHelper. generate
 * first builds the module-level artifacts: the module object with its life-cycle code, the
 * abstract and concrete binders, the metadata and the test file. It then walks every flow node,
 * its net nodes, task nodes and connectors, and hands each node that passes a filter to a small
 * inner generator class. The inner generators share the outer instance's flowModuleNode, which
 * supplies the target directory. Files aimed at genDir are rewritten on every run, while each file
 * written here into srcDir is skipped when it already exists, so hand edits there survive
 * regeneration.
 */
package com.veltetro.relax.gen.flow

import org.antlr.stringtemplate.StringTemplate
import com.veltetro.relax.util.ClassGenHelper
import com.veltetro.relax.xml.Utils
import com.veltetro.relax.reader.flow._
import com.veltetro.relax.gen.CommonModuleCodeGen

/**
 * Generator for flow module.
 *
 * @param flowModuleRootNode root node of flow module
 */
class FlowModuleCodeGen(flowModuleRootNode: FlowModuleRootNode, logger: sbt.Logger, clean: Boolean) {
  /**
   * Cached once because every generator below reads genDir or srcDir from this node to decide
   * where its file goes.
   */
  val flowModuleNode = flowModuleRootNode.flowModuleNode

  /**
   * Main method that starts the generation process.
   */
  def generate() {
    val common = new CommonModuleCodeGen(flowModuleNode)
    // Both strings are rendered from templates before the call, and CommonModuleCodeGen embeds
    // them into the module object it writes.
    common.generateModuleObject(generateAbstractLifeCycleTraitCode(), lifeCycleCode = generateLifeCycleCode())
    // The abstract binder in genDir is regenerated every time; the concrete binder in srcDir is
    // created only on the first run, so user code stays in the concrete one.
    generateAbstractBinder
    generateBinder
    generateMetaData
    common.generateTestFile()

    //document nodes are always generated
    import scala.collection.JavaConverters._
    // Each flow node contributes exactly one document class, rewritten in genDir on every run.
    flowModuleRootNode.flowNodes.asScala.map(_.documentNode).foreach(new FlowDocumentNodeCodeGenerator(_).generateClean)
    // flatMap flattens the net nodes of all flows, so a flow with three net nodes yields three
    // init document classes.
    flowModuleRootNode.flowNodes.asScala.flatMap(_.netNodes.asScala).map(_.initDocumentNode).foreach(new FlowInitDocumentNodeCodeGenerator(_).generateClean)

    //flows & traits: always clean
    flowModuleRootNode.flowNodes.asScala.foreach(new FlowServiceCodeGenerator(_).generateClean)
    // The steps after this line use generateOnce, and the filters are independent: a task that is
    // both deferred and has a listener gets one file from each matching generator.
    flowModuleRootNode.flowNodes.asScala.foreach(new FlowCodeGenerator(_).generateClean)

    //listeners. only generate if file does not exist
    flowModuleRootNode.flowNodes.asScala.filter(_.listener).foreach(new FlowListenerCodeGenerator(_).generateOnce)

    //timedout. only generate if file does not exist
    flowModuleRootNode.flowNodes.asScala.filter(_.timeout).foreach(new FlowTimeoutCodeGenerator(_).generateOnce)

    //self tasks - 2 artifacts
    flowModuleRootNode.flowNodes.asScala.flatMap(_.taskAndSubtaskNodes.asScala).filter(_.isSelf).foreach(new AutoTaskCodeGenerator(_).generateOnce)
    //mi tasks. only if not generated before
    flowModuleRootNode.flowNodes.asScala.flatMap(_.taskAndSubtaskNodes.asScala).filter(_.isMiTask).foreach(new MiMapReduceGenerator(_).generateOnce)
    //child flow mapreduce. only if file does not exist
    flowModuleRootNode.flowNodes.asScala.flatMap(_.taskAndSubtaskNodes.asScala).filter(_.isFlow).foreach(new FlowMapReduceGenerator(_).generateOnce)
    //deferred tasks. only if file does not exist
    flowModuleRootNode.flowNodes.asScala.flatMap(_.taskAndSubtaskNodes.asScala).filter(_.isDeferred).foreach(new TaskDeferredCodeGenerator(_).generateOnce)
    //custom allocations.
    flowModuleRootNode.flowNodes.asScala.flatMap(_.taskAndSubtaskNodes.asScala).filter(_.distributionNode.isCustom).foreach(new TaskCustomAllocationCodeGenerator(_).generateOnce)
    //task level listener. only if file does not exist
    flowModuleRootNode.flowNodes.asScala.flatMap(_.taskAndSubtaskNodes.asScala).filter(_.listener).foreach(new TaskListenerCodeGenerator(_).generateOnce)
    //task level timeout. only if file does not exist
    flowModuleRootNode.flowNodes.asScala.flatMap(_.taskAndSubtaskNodes.asScala).filter(_.timeout).foreach(new TaskTimeoutCodeGenerator(_).generateOnce)
    //custom out connectors. only if file does not exist
    flowModuleRootNode.flowNodes.asScala.flatMap(_.netNodes.asScala).flatMap(_.connectorNodes.asScala).map(_.toConnectorNode).filter(_.custom).foreach(new CustomOutConnectorCodeGenerator(_).generateOnce)
    //custom in connectors. only if file does not exist
    flowModuleRootNode.flowNodes.asScala.flatMap(_.netNodes.asScala).flatMap(_.connectorNodes.asScala).map(_.inConnectorNode).filter(_.isInstanceOf[InPartNode]).map(_.asInstanceOf[InPartNode]).filter(_.custom).foreach(new CustomInConnectorCodeGenerator(_).generateOnce)
  }

  /**
   * Generates abstract life cycle trait code
   */
  def generateAbstractLifeCycleTraitCode(): String = {
    // getTemplate picks the named template from the flow.txt group, setAttribute exposes the whole
    // root node to it, and toString renders the text without writing any file.
    val template: StringTemplate = ClassGenHelper.getTemplate("flow.txt", "abstractLifeCycleTraitCode")
    template.setAttribute("flowModuleRootNode", flowModuleRootNode)
    template.toString
  }

  /**
   * Renders the life-cycle object code that generate passes to generateModuleObject as
   * lifeCycleCode; like the trait code it only returns text.
   */
  def generateLifeCycleCode(): String = {
    val template: StringTemplate = ClassGenHelper.getTemplate("flow.txt", "lifeCycleObjectCode")
    template.setAttribute("flowModuleRootNode", flowModuleRootNode)
    template.toString
  }

  def generateMetaData() {
    // The metadata class name comes from the root node, not from flowModuleNode, and the file
    // lands in genDir, so it is overwritten each run.
    val helper = new ClassGenHelper(flowModuleRootNode.metadataClassName, flowModuleNode.genDir)
    // Passing a list of groups makes templates from both flow.txt and common.txt available while
    // rendering metadataMain.
    val template: StringTemplate = ClassGenHelper.getTemplate(List("flow.txt", "common.txt"), "metadataMain")
    template.setAttribute("helper", helper)
    template.setAttribute("flowModuleRootNode", flowModuleRootNode)
    helper.writeToFile(template.toString)
  }

  private def generateBinder() {
    val helper = new ClassGenHelper(flowModuleNode.fqBinderClassName, flowModuleNode.srcDir)
    // Early exit before any template work, so an existing binder file is neither read nor
    // replaced.
    if (helper.fileExists) return;
    val template: StringTemplate = ClassGenHelper.getTemplate("flow.txt", "binderFileMain")
    template.setAttribute("helper", helper)
    helper.writeToFile(template.toString)
  }

  private def generateAbstractBinder() {
    val helper = new ClassGenHelper(flowModuleNode.fqAbstractBinderClassName, flowModuleNode.genDir)
    // Unlike the concrete binder, this template also receives the root node, which it needs to
    // reflect the module's current contents.
    val template: StringTemplate = ClassGenHelper.getTemplate("flow.txt", "binderAbstractFileMain")
    template.setAttribute("helper", helper)
    template.setAttribute("flowModuleRootNode", flowModuleRootNode)
    helper.writeToFile(template.toString)
  }

  /**
   * Generates documentNode implementation (always clean).
   */
  class FlowDocumentNodeCodeGenerator(documentNode: DocumentNode) {
    def generateClean() {
      val helper = new ClassGenHelper(documentNode.fqClassName, flowModuleNode.genDir)
      val template = ClassGenHelper.getTemplate(List("flow.txt", "common.txt"), "documentFileMain")
      template.setAttribute("helper", helper)
      template.setAttribute("documentNode", documentNode)
      import scala.collection.JavaConverters._
      // Each property becomes a "name,typeName" string, e.g. a property amount of type Int gives
      // "amount,Int"; the list goes to Utils.toStringCode and the result is bound as
      // toStringCodeFragment. A document with no properties passes an empty list.
      template.setAttribute("toStringCodeFragment", Utils.toStringCode(documentNode.propertyNodes.asScala.toList.map(x => x.name + "," + x.typeName)))
      helper.writeToFile(template.toString)
    }
  }

  /**
   * Writes the init document class of one net node into genDir on every call, with no existence
   * check.
   */
  class FlowInitDocumentNodeCodeGenerator(initDocumentNode: InitDocumentNode) {
    def generateClean() {
      val helper = new ClassGenHelper(initDocumentNode.fqClassName, flowModuleNode.genDir)
      val template = ClassGenHelper.getTemplate(List("flow.txt", "common.txt"), "initDocumentFileMain")
      template.setAttribute("helper", helper)
      // Bound under the same attribute name documentNode as in FlowDocumentNodeCodeGenerator, so
      // the template reads it under that name.
      template.setAttribute("documentNode", initDocumentNode)
      helper.writeToFile(template.toString)
    }
  }

  /**
   * Generates flow service trait (always clean).
   */
  class FlowServiceCodeGenerator(flowNode: FlowNode) {
    def generateClean() {
      // The flow service trait is named by fqServiceClassName and rewritten on each run.
      val helper = new ClassGenHelper(flowNode.fqServiceClassName, flowModuleNode.genDir)
      val template = ClassGenHelper.getTemplate("flow.txt", "serviceFileMain")
      template.setAttribute("helper", helper)
      template.setAttribute("flowNode", flowNode)
      helper.writeToFile(template.toString)
    }
  }

  /**
   * Generates flow metadata class (always clean).
   */
  class FlowCodeGenerator(flowNode: FlowNode) {
    def generateClean() {
      // Despite the generator's name, the output is the flow's metadata class, named by
      // fqMetaDataClassName.
      val helper = new ClassGenHelper(flowNode.fqMetaDataClassName, flowModuleNode.genDir)
      val template = ClassGenHelper.getTemplate(List("flow.txt", "common.txt"), "metaDataFileMain")
      template.setAttribute("helper", helper)
      template.setAttribute("flowNode", flowNode)
      helper.writeToFile(template.toString)
    }
  }

  /**
   * Creates a flow-level listener stub in srcDir only when generate found the flow's listener flag
   * set and no file exists yet.
   */
  class FlowListenerCodeGenerator(flowNode: FlowNode) {
    def generateOnce() {
      val helper = new ClassGenHelper(flowNode.fqListenerClassName, flowModuleNode.srcDir)
      if (helper.fileExists) return;
      val template = ClassGenHelper.getTemplate(List("flow.txt"), "listenerFileMain")
      template.setAttribute("helper", helper)
      template.setAttribute("flowNode", flowNode)
      helper.writeToFile(template.toString)
    }
  }

  /**
   * Same pattern as the listener generator, keyed on the timeout flag and fqTimedOutClassName.
   */
  class FlowTimeoutCodeGenerator(flowNode: FlowNode) {
    def generateOnce() {
      val helper = new ClassGenHelper(flowNode.fqTimedOutClassName, flowModuleNode.srcDir)
      if (helper.fileExists) return;
      val template = ClassGenHelper.getTemplate(List("flow.txt"), "timeoutFileMain")
      template.setAttribute("helper", helper)
      template.setAttribute("flowNode", flowNode)
      helper.writeToFile(template.toString)
    }
  }

  /**
   * Generates custom connectors (if needed). only if not generated before
   */
  class CustomOutConnectorCodeGenerator(toConnectorNode: ToConnectorNode) {
    def generateOnce() {
      // Callers must pass a ToPartNode; generate only filters on custom, so any other
      // ToConnectorNode subtype makes this cast throw ClassCastException.
      val toPartNode = toConnectorNode.asInstanceOf[ToPartNode]
      val helper = new ClassGenHelper(toPartNode.fqCustomClassName, flowModuleNode.srcDir)
      if (helper.fileExists) return;
      val template = ClassGenHelper.getTemplate("flow.txt", "customOutConnectorFileMain")
      template.setAttribute("helper", helper)
      // The owning flow is reached by walking up from the part through its connector and net node.
      template.setAttribute("flowNode", toPartNode.connectorNode.netNode.flowNode)
      helper.writeToFile(template.toString)
    }
  }

  /**
   * generate has already filtered and cast the in connectors to InPartNode, so no cast is needed
   * here.
   */
  class CustomInConnectorCodeGenerator(inPartNode: InPartNode) {
    def generateOnce() {
      val helper = new ClassGenHelper(inPartNode.fqCustomClassName, flowModuleNode.srcDir)
      if (helper.fileExists) return;
      val template = ClassGenHelper.getTemplate("flow.txt", "customInConnectorFileMain")
      template.setAttribute("helper", helper)
      // As for out connectors, the template receives the owning flow rather than the part itself.
      template.setAttribute("flowNode", inPartNode.connectorNode.netNode.flowNode)
      helper.writeToFile(template.toString)
    }
  }

  /**
   * Generates 'for mi task' map reduce code (if needed). only if not generated before
   */
  class MiMapReduceGenerator(taskNode: TaskNode) {
    def generateOnce() {
      // Used for task nodes whose isMiTask flag is set; the class name comes from
      // fqForMiMapReduceClassName.
      val helper = new ClassGenHelper(taskNode.fqForMiMapReduceClassName, flowModuleNode.srcDir)
      if (helper.fileExists) return
      val template = ClassGenHelper.getTemplate("flow.txt", "miMapReduceFileMain")
      template.setAttribute("helper", helper)
      template.setAttribute("taskNode", taskNode)
      helper.writeToFile(template.toString)
    }
  }

  /**
   * Generates 'for child flow task' map reduce code (if needed). only if not generated before
   */
  class FlowMapReduceGenerator(taskNode: TaskNode) {
    def generateOnce() {
      // Used for task nodes whose isFlow flag is set, producing the map-reduce stub for the child
      // flow call.
      val helper = new ClassGenHelper(taskNode.fqForChildFlowMapReduceClassName, flowModuleNode.srcDir)
      if (helper.fileExists) return
      val template = ClassGenHelper.getTemplate("flow.txt", "flowMapReduceFileMain")
      template.setAttribute("helper", helper)
      template.setAttribute("taskNode", taskNode)
      helper.writeToFile(template.toString)
    }
  }

  /**
   * Generates 'auto' task code (if needed). only if not generated before
   */
  class AutoTaskCodeGenerator(taskNode: TaskNode) {
    def generateOnce() {
      // Each of the two artifacts checks its own file, so deleting only one of them regenerates
      // only that one.
      generateImplOnce
      generateAutoActorConfigOnce
    }

    def generateImplOnce() {
      val helper = new ClassGenHelper(taskNode.fqSelfCodeClassName, flowModuleNode.srcDir)
      if (helper.fileExists) return
      val template = ClassGenHelper.getTemplate("flow.txt", "autoFileMain")
      template.setAttribute("helper", helper)
      template.setAttribute("taskNode", taskNode)
      helper.writeToFile(template.toString)
    }

    def generateAutoActorConfigOnce() {
      // The actor config stub lives beside the self-code implementation in srcDir under its own
      // class name.
      val helper = new ClassGenHelper(taskNode.fqSelfActorConfigClassName, flowModuleNode.srcDir)
      if (helper.fileExists) return
      val template = ClassGenHelper.getTemplate("flow.txt", "autoActorConfigImplFileMain")
      template.setAttribute("helper", helper)
      // Only the helper is bound here; the template gets no taskNode.
      helper.writeToFile(template.toString)
    }
  }

  /**
   * Generates deferred task code (if needed). only if not generated before
   */
  class TaskDeferredCodeGenerator(taskNode: TaskNode) {
    def generateOnce() {
      // Used for task nodes whose isDeferred flag is set.
      val helper = new ClassGenHelper(taskNode.fqDeferredClassName, flowModuleNode.srcDir)
      if (helper.fileExists) return
      val template = ClassGenHelper.getTemplate(List("flow.txt"), "deferredFileMain")
      template.setAttribute("helper", helper)
      template.setAttribute("taskNode", taskNode)
      helper.writeToFile(template.toString)
    }
  }

  /**
   * Generates CustomAllocation code (if needed). only if not generated before
   */
  class TaskCustomAllocationCodeGenerator(taskNode: TaskNode) {
    def generateOnce() {
      // Used for task nodes whose distributionNode reports isCustom.
      val helper = new ClassGenHelper(taskNode.fqCustomAllocationClassName, flowModuleNode.srcDir)
      if (helper.fileExists) return;
      val template = ClassGenHelper.getTemplate(List("flow.txt"), "customAllocationFileMain")
      template.setAttribute("helper", helper)
      template.setAttribute("taskNode", taskNode)
      helper.writeToFile(template.toString)
    }
  }

  /**
   * Generates task level listener code (if needed). only if not generated before
   */
  class TaskListenerCodeGenerator(taskNode: TaskNode) {
    def generateOnce() {
      // Task-level listener, separate from the flow-level listener, selected by the task's own
      // listener flag.
      val helper = new ClassGenHelper(taskNode.fqListenerClassName, flowModuleNode.srcDir)
      if (helper.fileExists) return;
      val template = ClassGenHelper.getTemplate(List("flow.txt"), "taskListenerFileMain")
      template.setAttribute("helper", helper)
      template.setAttribute("taskNode", taskNode)
      helper.writeToFile(template.toString)
    }
  }

  /**
   * Generates task level timeout code (if needed). target is generated only if not generated before
   */
  class TaskTimeoutCodeGenerator(taskNode: TaskNode) {
    def generateOnce() {
      // Task-level timeout stub, selected by the task's timeout flag and named by the task's
      // fqTimedOutClassName.
      val helper = new ClassGenHelper(taskNode.fqTimedOutClassName, flowModuleNode.srcDir)
      if (helper.fileExists) return;
      val template = ClassGenHelper.getTemplate(List("flow.txt"), "taskTimeoutFileMain")
      template.setAttribute("helper", helper)
      template.setAttribute("taskNode", taskNode)
      helper.writeToFile(template.toString)
    }
  }
}
