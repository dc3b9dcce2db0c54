/*
 * Reads one task element of a flow definition from XML and exposes its attributes and children as
 * bean properties for Java-side consumers. Flags and names come from attributes, and nested
 * elements become DistributionNode, TaskIONode, SubTaskIONode, TaskOutboundNode and RequireNode
 * objects. Other values are fully qualified class names derived from the owning flow's package and
 * the task name. Strict vals are read when the object is built, while lazy vals are resolved on
 * first access. Resolving the child flow or MI task looks up other definitions through
 * FlowModuleReader and the flow's subtask list.
 */
package com.veltetro.relax.reader.flow

import scala.xml._
import scala.collection.JavaConverters._
import scala.collection.mutable.ListBuffer
import com.veltetro.relax.reader.data.DataPropertyNode
import com.veltetro.relax.reader.domain.ConstraintNode
import com.veltetro.relax.reader.domain.RequireNode

/**
 * Strict vals are initialised top to bottom during construction, so a strict val may only use
 * values declared above it or lazy vals.
 */
class TaskNode(node: Node, @scala.beans.BeanProperty val flowNode: FlowNode) {
  @scala.beans.BeanProperty val name: String = (node \ "@name").text.trim
  @scala.beans.BeanProperty val label: String = (node \ "@label").text.trim
  /**
   * Each flag is true only when the trimmed attribute is exactly "true". A missing attribute,
   * "TRUE" or "yes" all give false.
   */
  val isArchived: Boolean = (node \ "@archived").text.trim.equals("true")
  @scala.beans.BeanProperty val listener: Boolean = (node \ "@listener").text.trim.equals("true")
  @scala.beans.BeanProperty val timeout: Boolean = (node \ "@timeout").text.trim.equals("true")
  /**
   * Unlike the neighbouring attributes, this value is not trimmed, so surrounding whitespace is
   * kept.
   */
  @scala.beans.BeanProperty val supervisorRoleName: String = (node \ "@supervisor").text
  @scala.beans.BeanProperty val isSubTask: Boolean = (node \ "@subtask").text.trim.equals("true")

  /**
   * Holds one entry per depends-on child, in document order, and is empty when there are none.
   */
  @scala.beans.BeanProperty val dependsOnTaskNameList: java.util.List[String] = ((node \ "depends-on").map(childNode => (childNode \ "@task-name").text.trim)).asJava
  /**
   * Indexing with (0) throws when the distribution child is absent, so that element is required.
   * The same holds for input, output, subtask-input and subtask-output below. This object is
   * passed to DistributionNode while it is still being built, so any fields declared further down
   * are still unset at that moment.
   */
  @scala.beans.BeanProperty val distributionNode: DistributionNode = new DistributionNode((node \ "distribution")(0), this)
  @scala.beans.BeanProperty val outboundNodes: java.util.List[TaskOutboundNode] = ((node \ "outbound").map(childNode => new TaskOutboundNode(childNode))).asJava

  /**
   * The same TaskIONode type is used for both directions, told apart only by the "Input" or
   * "Output" string.
   */
  @scala.beans.BeanProperty val inputNode: TaskIONode = new TaskIONode((node \ "input")(0), flowNode, "Input")
  @scala.beans.BeanProperty val outputNode: TaskIONode = new TaskIONode((node \ "output")(0), flowNode, "Output")

  @scala.beans.BeanProperty val subtaskInputNode: SubTaskIONode = new SubTaskIONode((node \ "subtask-input")(0), flowNode, "Input")
  @scala.beans.BeanProperty val subtaskOutputNode: SubTaskIONode = new SubTaskIONode((node \ "subtask-output")(0), flowNode, "Output")

  /**
   * For example, a flow fqName of "orders.main" and a task name of "approve" give
   * "orders.main.approve".
   */
  @scala.beans.BeanProperty val fqName: String = flowNode.fqName + "." + name

  /**
   * Only the first exit-check element is used. It is parsed into a separate RequireNode here and
   * again for the let nodes on the next line. Both lists are empty when the element is absent.
   */
  @scala.beans.BeanProperty val exitCheckConstrainstNodes: java.util.List[ConstraintNode] = (if ((node \ "exit-check").isEmpty) Nil else new RequireNode((node \ "exit-check")(0)).constraintNodes).asJava
  @scala.beans.BeanProperty val exitCheckLetNodes: java.util.List[DataPropertyNode] = (if ((node \ "exit-check").isEmpty) Nil else new RequireNode((node \ "exit-check")(0)).letNodes).asJava

  @scala.beans.BeanProperty val isSelf: Boolean = (node \ "@self").text.trim.equals("true")
  @scala.beans.BeanProperty val isRetryable: Boolean = (node \ "@retryable").text.trim.equals("true")
  @scala.beans.BeanProperty val isMiTask: Boolean = (node \ "@mi").text.trim.equals("true")
  @scala.beans.BeanProperty val isWorker: Boolean = (node \ "@worker").text.trim.equals("true")
  @scala.beans.BeanProperty val isManual: Boolean = (node \ "@manual").text.trim.equals("true")
  @scala.beans.BeanProperty val isFlow: Boolean = (node \ "@flow").text.trim.equals("true")
  @scala.beans.BeanProperty val isIdempotent: Boolean = (node \ "@idempotent").text.trim.equals("true")
  @scala.beans.BeanProperty val fqChildFlowRefName: String = (node \ "@fq-flow-ref").text.trim
  /**
   * Splits on commas without trimming the pieces, so "a, b" yields "a" and " b". An absent
   * attribute yields a one-element array holding the empty string.
   */
  @scala.beans.BeanProperty val childFlowRefNetNameList: Array[String] = (node \ "@flow-ref-net-list").text.trim.split(',')
  @scala.beans.BeanProperty val childFlowRefNetName: String = (node \ "@flow-ref-net").text.trim
  @scala.beans.BeanProperty val miTaskRefName: String = (node \ "@mi-task-ref").text.trim

  /**
   * The first matching flag wins: a task marked both worker and mi is "PROCESSOR". Reading isNop
   * forces that lazy val early, and deferred tasks count as nop. Anything unmatched falls back to
   * "MANUAL".
   */
  @scala.beans.BeanProperty val taskType: String =
    if (isSelf) "SELF"
    else if (isWorker) "PROCESSOR"
    else if (isMiTask) "MI"
    else if (isFlow) "FLOW"
    else if (isNop) "NOP"
    else if (isManual) "MANUAL"
    else "MANUAL"
  /**
   * For example, "PROCESSOR" becomes "processor".
   */
  @scala.beans.BeanProperty val taskTypeForDoc: String = taskType.toLowerCase().replace("_", " ")

  @scala.beans.BeanProperty lazy val tagKeyList: java.util.List[String] = ((node \ "tag").map(tagNode => tagNode.text.trim)).asJava
  @scala.beans.BeanProperty lazy val annotationList: java.util.List[NameValuePair] = ((node \ "annotation").map(annotationNode => new NameValuePair((annotationNode \ "@name").text, annotationNode.text.trim))).asJava

  @scala.beans.BeanProperty lazy val noListener: Boolean = !listener
  /**
   * Forced only when listener is true, because the && in each flag below short-circuits. That
   * means a listener child is needed only for listener tasks.
   */
  private lazy val listenerNode: Node = (node \ "listener")(0)
  @scala.beans.BeanProperty lazy val listenerCreated: Boolean = listener && (listenerNode \ "@created").text.trim.equals("true")
  @scala.beans.BeanProperty lazy val listenerToBePulled: Boolean = listener && (listenerNode \ "@to-be-pulled").text.trim.equals("true")
  @scala.beans.BeanProperty lazy val listenerToBeAllocated: Boolean = listener && (listenerNode \ "@to-be-allocated").text.trim.equals("true")
  @scala.beans.BeanProperty lazy val listenerRU: Boolean = listener && (listenerNode \ "@ru").text.trim.equals("true")
  @scala.beans.BeanProperty lazy val listenerAllocated: Boolean = listener && (listenerNode \ "@allocated").text.trim.equals("true")
  @scala.beans.BeanProperty lazy val listenerStarted: Boolean = listener && (listenerNode \ "@started").text.trim.equals("true")
  @scala.beans.BeanProperty lazy val listenerExceptionQ: Boolean = listener && (listenerNode \ "@exception-q").text.trim.equals("true")
  @scala.beans.BeanProperty lazy val listenerExitQ: Boolean = listener && (listenerNode \ "@exit-q").text.trim.equals("true")
  @scala.beans.BeanProperty lazy val listenerCancelled: Boolean = listener && (listenerNode \ "@cancelled").text.trim.equals("true")
  @scala.beans.BeanProperty lazy val listenerCompleted: Boolean = listener && (listenerNode \ "@completed").text.trim.equals("true")

  @scala.beans.BeanProperty lazy val noTimeout: Boolean = !timeout
  private lazy val timeoutNode: Node = (node \ "timeout")(0)

  @scala.beans.BeanProperty lazy val timeoutCreated: Boolean = timeout && (timeoutNode \ "@created").text.trim.equals("true")
  /**
   * Each durable flag also requires its base flag, so durable-created="true" alone stays false
   * unless created is also set.
   */
  @scala.beans.BeanProperty lazy val timeoutCreatedDurable: Boolean = timeoutCreated && (timeoutNode \ "@durable-created").text.trim.equals("true")
  @scala.beans.BeanProperty lazy val timeoutToBePulled: Boolean = timeout && (timeoutNode \ "@to-be-pulled").text.trim.equals("true")
  @scala.beans.BeanProperty lazy val timeoutToBePulledDurable: Boolean = timeoutToBePulled && (timeoutNode \ "@durable-to-be-pulled").text.trim.equals("true")
  @scala.beans.BeanProperty lazy val timeoutToBeAllocated: Boolean = timeout && (timeoutNode \ "@to-be-allocated").text.trim.equals("true")
  @scala.beans.BeanProperty lazy val timeoutToBeAllocatedDurable: Boolean = timeoutToBeAllocated && (timeoutNode \ "@durable-to-be-allocated").text.trim.equals("true")
  @scala.beans.BeanProperty lazy val timeoutRU: Boolean = timeout && (timeoutNode \ "@ru").text.trim.equals("true")
  @scala.beans.BeanProperty lazy val timeoutRUDurable: Boolean = timeoutRU && (timeoutNode \ "@durable-ru").text.trim.equals("true")
  @scala.beans.BeanProperty lazy val timeoutAllocated: Boolean = timeout && (timeoutNode \ "@allocated").text.trim.equals("true")
  @scala.beans.BeanProperty lazy val timeoutAllocatedDurable: Boolean = timeoutAllocated && (timeoutNode \ "@durable-allocated").text.trim.equals("true")
  @scala.beans.BeanProperty lazy val timeoutStarted: Boolean = timeout && (timeoutNode \ "@started").text.trim.equals("true")
  @scala.beans.BeanProperty lazy val timeoutStartedDurable: Boolean = timeoutStarted && (timeoutNode \ "@durable-started").text.trim.equals("true")
  @scala.beans.BeanProperty lazy val timeoutExceptionQ: Boolean = timeout && (timeoutNode \ "@exception-q").text.trim.equals("true")
  @scala.beans.BeanProperty lazy val timeoutExceptionQDurable: Boolean = timeoutExceptionQ && (timeoutNode \ "@durable-exception-q").text.trim.equals("true")
  @scala.beans.BeanProperty lazy val timeoutExitQ: Boolean = timeout && (timeoutNode \ "@exit-q").text.trim.equals("true")
  @scala.beans.BeanProperty lazy val timeoutExitQDurable: Boolean = timeoutExitQ && (timeoutNode \ "@durable-exit-q").text.trim.equals("true")

  /**
   * Concatenates the text of all doc children, removes newline characters and then trims.
   */
  @scala.beans.BeanProperty lazy val doclet: String = (node \ "doc").text.replaceAll("\\n", "").trim
  /**
   * Renders the doc as an Option literal. Backslashes are doubled before quotes are escaped, so
   * the added escapes are not doubled again. For example, say "hi" becomes Some("say \"hi\""), and
   * an empty doc becomes None.
   */
  @scala.beans.BeanProperty lazy val docletString: String = if (doclet.length() == 0) "None" else "Some(\"" + doclet.replace("\\", "\\\\").replace("\"", "\\\"") + "\")"
  @scala.beans.BeanProperty lazy val isDeferred: Boolean = (node \ "@deferred").text.trim.equals("true")

  //If 'deferred=true' then 'nop' is true even if it is specified as false
  @scala.beans.BeanProperty lazy val isNop: Boolean = ((node \ "@nop").text.trim.equals("true") || isDeferred)

  //References to other flow (sub flow)
  @scala.beans.BeanProperty lazy val childFlowNode: FlowNode = (FlowModuleReader.getFlowNode(fqChildFlowRefName)).get
  /**
   * Forcing this resolves childFlowNode, whose .get throws when FlowModuleReader cannot find the
   * referenced flow. The nets are kept in the child flow's order, and only those named in
   * flow-ref-net-list are included.
   */
  @scala.beans.BeanProperty lazy val childFlowNetNodeList: java.util.List[NetNode] = (childFlowNode.netNodes).asScala.filter(
    netNode => childFlowRefNetNameList.contains(netNode.name)).asJava
  /**
   * Takes the first child net whose name equals flow-ref-net and throws when none matches.
   */
  @scala.beans.BeanProperty lazy val childFlowInitDocumentNode: InitDocumentNode = (childFlowNode.netNodes).asScala.find(netNode => netNode.name.equals(childFlowRefNetName)).get.initDocumentNode

  //Reference to MI-Task
  @scala.beans.BeanProperty lazy val miTaskNode: TaskNode = (flowNode.subtaskNodes).asScala.find(subtaskNode => subtaskNode.name.equals(miTaskRefName)).get

  //Reference to Task MetaData
  @scala.beans.BeanProperty lazy val metaDataJustClassName: String = name + "Task"
  /**
   * No separator is inserted. For example, packageName "com.acme." with name "Approve" gives
   * "com.acme.ApproveTask".
   */
  @scala.beans.BeanProperty lazy val fqMetaDataClassName: String = flowNode.packageName + metaDataJustClassName

  //Reference to Worker Input & Output
  @scala.beans.BeanProperty lazy val justInputClassName: String = metaDataJustClassName + "." + "Input"
  /**
   * For example, "com.acme.ApproveTask.Input", which uses the same prefixing as
   * fqMetaDataClassName.
   */
  @scala.beans.BeanProperty lazy val fqInputClassName: String = flowNode.packageName + justInputClassName
  @scala.beans.BeanProperty lazy val justOutputClassName: String = metaDataJustClassName + "." + "Output"
  @scala.beans.BeanProperty lazy val fqOutputClassName: String = flowNode.packageName + justOutputClassName

  //Reference to [MI]-Worker Input
  @scala.beans.BeanProperty lazy val fqWorkerInputClassName: String = fqInputClassName

  //Reference to Worker Output
  @scala.beans.BeanProperty lazy val fqWorkerOutputClassName: String = fqOutputClassName

  //Reference to MR code of spawner code for Task
  @scala.beans.BeanProperty lazy val fqForMiMapReduceClassName: String = fqMetaDataClassName + "MapReduceCode"
  /**
   * Produces the same name as fqForMiMapReduceClassName.
   */
  @scala.beans.BeanProperty lazy val fqForChildFlowMapReduceClassName: String = fqMetaDataClassName + "MapReduceCode"

  //Reference to custom code for Task
  @scala.beans.BeanProperty lazy val fqSelfCodeClassName: String = fqMetaDataClassName + "Code"
  /**
   * The class names below are all fqMetaDataClassName plus a fixed suffix, for example
   * "com.acme.ApproveTaskTimedOutCode".
   */
  @scala.beans.BeanProperty lazy val fqDeferredClassName: String = fqMetaDataClassName + "DeferredCode"
  @scala.beans.BeanProperty lazy val fqCustomAllocationClassName: String = fqMetaDataClassName + "AllocationCode"
  @scala.beans.BeanProperty lazy val fqCommandMapperClassName: String = fqMetaDataClassName + "CommandMapperCode"
  @scala.beans.BeanProperty lazy val fqListenerClassName: String = fqMetaDataClassName + "StateListenerCode"
  @scala.beans.BeanProperty lazy val fqTimedOutClassName: String = fqMetaDataClassName + "TimedOutCode"

  /**
   * Only constraint nodes count here, so an exit-check with let nodes but no constraints reports
   * false.
   */
  @scala.beans.BeanProperty lazy val exitcheckPresent: Boolean = exitCheckConstrainstNodes.size > 0
  /**
   * Precedence differs from taskType: deferred is checked before nop, and nop before worker. MI is
   * not considered, so a task flagged only mi gives "".
   */
  @scala.beans.BeanProperty lazy val taskRealizer: String = if (isSelf) "self" else
    if (isDeferred) "deferred" else if (isNop) "no-op" else if (isWorker) "worker" else if (
      isFlow) "flow" else if (isManual) "manual" else ""

  /**
   * This is a Java view over a fresh ListBuffer. The add calls in the class body below write into
   * the buffer, so the list the getter returns is mutable and shares those entries.
   */
  @scala.beans.BeanProperty lazy val listenersBuffer: java.util.List[String] = ListBuffer.empty[String].asJava
  // Collect the names of the enabled listener states
  if (listenerCreated) listenersBuffer.add("Created")
  // These statements run during construction and force the listener flags. A task with
  // listener="true" but no listener child therefore fails when it is built. Names are appended in
  // this fixed order.
  if (listenerToBePulled) listenersBuffer.add("To Be Pulled")
  if (listenerToBeAllocated) listenersBuffer.add("To Be Allocated")
  if (listenerRU) listenersBuffer.add("RU")
  if (listenerAllocated) listenersBuffer.add("Allocated")
  if (listenerStarted) listenersBuffer.add("Started")
  if (listenerExceptionQ) listenersBuffer.add("ExceptionQ")
  if (listenerExitQ) listenersBuffer.add("ExitQ")
  if (listenerCancelled) listenersBuffer.add("Cancelled")
  if (listenerCompleted) listenersBuffer.add("Completed")
  /**
   * For example, Created and Started give "Created","Started" with the quotes included, while an
   * empty buffer gives just two quote characters.
   */
  @scala.beans.BeanProperty lazy val listenerInString: String = listenersBuffer.asScala.mkString("\"", "\",\"", "\"")

  /**
   * This is a strict val, but it reads the lazy fqMetaDataClassName, which is computed on demand
   * here.
   */
  @scala.beans.BeanProperty val fqSelfActorConfigClassName : String = fqMetaDataClassName + "ActorConfig"
}
