/*
 * Wraps one flow XML element and exposes its attributes, listener and timeout switches,
 * documentation, and child task, subtask and net elements as JavaBean getters. It also builds
 * class and package names from the flow name and its module. Boolean switches are true only when
 * the trimmed attribute text is exactly "true". Per-event listener and timeout flags are read from
 * the first listener or timeout child, and only when the matching top-level switch is on. Child
 * wrappers receive this instance, so they can reach the flow and, through flowModuleRootNode, its
 * module.
 */
package com.veltetro.relax.reader.flow

import scala.xml._
import java.util.ArrayList
import scala.collection.JavaConverters._
import scala.beans.BeanProperty

class FlowNode(node: Node, @BeanProperty val flowModuleRootNode: FlowModuleRootNode) {
  //--- attributes
  @BeanProperty val name = (node \ "@name").text
  /**
   * A missing attribute gives an empty string, and name and supervisor are not trimmed, unlike the
   * boolean attributes.
   */
  @BeanProperty val supervisorRoleName = (node \ "@supervisor").text

  @BeanProperty
  lazy val tagKeyList: java.util.List[String] = {
    for (tagNode <- node \ "tag")
    yield tagNode.text.trim
  }.asJava

  @BeanProperty
  lazy val annotationList: java.util.List[NameValuePair] = {
    for (annotationNode <- node \ "annotation")
    yield new NameValuePair((annotationNode \ "@name").text, annotationNode.text.trim)
  }.asJava

  @BeanProperty
  val listener = (node \ "@listener").text.trim == "true"
  @BeanProperty
  lazy val noListener = listener == false

  /**
   * When listener is true, the element must have a listener child, because (0) on an empty NodeSeq
   * throws; any value other than "true", including a missing one, gives false.
   */
  @BeanProperty
  lazy val listenerCreated = if (listener) ((node \ "listener")(0) \ "@created").text.trim match {
    case "true" => true
    case _ => false
  } else false

  @BeanProperty
  lazy val listenerExceptionQ = if (listener) ((node \ "listener")(0) \ "@exception-q").text.trim match {
    case "true" => true
    case _ => false
  } else false

  @BeanProperty
  lazy val listenerExitQ = if (listener) ((node \ "listener")(0) \ "@exit-q").text.trim match {
    case "true" => true
    case _ => false
  } else false

  @BeanProperty
  lazy val listenerCancelled = if (listener) ((node \ "listener")(0) \ "@cancelled").text.trim match {
    case "true" => true
    case _ => false
  } else false

  @BeanProperty
  lazy val listenerCompleted = if (listener) ((node \ "listener")(0) \ "@completed").text.trim match {
    case "true" => true
    case _ => false
  } else false

  /**
   * The statements below run in the constructor, so they force the buffer and all five listener
   * flags at construction and append the labels in this fixed order.
   */
  @BeanProperty
  lazy val listenersBuffer = new ArrayList[String]
  if (listenerCreated) listenersBuffer add "Created"
  if (listenerExceptionQ) listenersBuffer add "ExceptionQ"
  if (listenerExitQ) listenersBuffer add "ExitQ"
  if (listenerCancelled) listenersBuffer add "Cancelled"
  if (listenerCompleted) listenersBuffer add "Completed"

  /**
   * Quotes each label and joins them with commas, so Created and ExitQ give "Created","ExitQ"; an
   * empty buffer gives just two quote characters.
   */
  @BeanProperty
  lazy val listenerInString = listenersBuffer.asScala.mkString("\"", "\",\"", "\"")

  @BeanProperty
  val timeout = (node \ "@timeout").text.trim == "true"
  @BeanProperty
  lazy val noTimeout = timeout == false

  /**
   * Lazy, so a flow whose timeout is off never reads the timeout child, which may be absent.
   */
  private lazy val timeoutNode: Node = (node \ "timeout")(0)

  @BeanProperty
  lazy val timeoutCreated = if (timeout) (timeoutNode \ "@created").text.trim match {
    case "true" => true
    case _ => false
  } else false

  /**
   * Each durable flag is read only when its base flag is true, so a durable-created attribute on
   * its own still gives false.
   */
  @BeanProperty
  lazy val timeoutCreatedDurable = if (timeoutCreated) (timeoutNode \ "@durable-created").text.trim match {
    case "true" => true
    case _ => false
  } else false

  @BeanProperty
  lazy val timeoutExceptionQ = if (timeout) (timeoutNode \ "@exception-q").text.trim match {
    case "true" => true
    case _ => false
  } else false

  @BeanProperty
  lazy val timeoutExceptionQDurable = if (timeoutExceptionQ) (timeoutNode \ "@durable-exception-q").text.trim match {
    case "true" => true
    case _ => false
  } else false

  @BeanProperty
  lazy val timeoutExitQ = if (timeout) (timeoutNode \ "@exit-q").text.trim match {
    case "true" => true
    case _ => false
  } else false

  @BeanProperty
  lazy val timeoutExitQDurable = if (timeoutExitQ) (timeoutNode \ "@durable-exit-q").text.trim match {
    case "true" => true
    case _ => false
  } else false

  /**
   * Joins the text of every doc child and removes the newlines.
   */
  @BeanProperty
  lazy val doclet =
  (node \ "doc").text.replaceAll("""\n""", "")

  /**
   * Renders a Scala Option literal, escaping backslashes before quotes so the quote escapes are
   * not doubled, e.g. say "hi" becomes Some("say \"hi\"").
   */
  @BeanProperty
  lazy val docletString = if (doclet.length == 0) "None" else "Some(\"" + doclet.replace("\\", "\\\\").replace("\"", "\\\"") + "\")"

  //--- children
  @BeanProperty
  val documentNode: DocumentNode = new DocumentNode((node \ "document")(0), this)

  //--- derived
  @BeanProperty
  val fqName = flowModuleRootNode.name + "::" + name
  /**
   * For module package com.a and name Order this gives com.a.flow.order., and the names below
   * become com.a.flow.order.OrderFlowService, com.a.flow.order.OrderFlow and
   * com.a.flow.order.OrderFlowStateListenerCode.
   */
  val packageName = flowModuleRootNode.flowModuleNode.packageName + ".flow." + name.toLowerCase + "."

  lazy val fqClassNameFragment = packageName + name

  @BeanProperty
  lazy val fqServiceClassName = fqClassNameFragment + "FlowService"
  @BeanProperty
  lazy val fqMetaDataClassName = fqClassNameFragment + "Flow"
  @BeanProperty
  lazy val fqListenerClassName = fqMetaDataClassName + "StateListenerCode"
  @BeanProperty
  lazy val fqTimedOutClassName = fqMetaDataClassName + "TimedOutCode"

  @BeanProperty
  lazy val justTaskClassName = name + "FlowTask"

  @BeanProperty
  val taskNodes: java.util.List[TaskNode] = {
    for (childNode <- node \ "task")
    yield new TaskNode(childNode, this)
  }.asJava

  @BeanProperty
  val subtaskNodes: java.util.List[TaskNode] = {
    for (childNode <- node \ "subtask")
    yield new TaskNode(childNode, this)
  }.asJava

  /**
   * Tasks come first and then subtasks, each in document order.
   */
  @BeanProperty
  lazy val taskAndSubtaskNodes: java.util.List[TaskNode] = (taskNodes.asScala ++ subtaskNodes.asScala).asJava

  /**
   * This strict val forces the lazy list at construction, so it must stay after taskNodes and
   * subtaskNodes, which would otherwise still be null.
   */
  @BeanProperty
  val allTaskNodes = taskAndSubtaskNodes

  @BeanProperty
  val netNodes: java.util.List[NetNode] = {
    for (childNode <- node \ "net")
    yield new NetNode(childNode, this)
  }.asJava

  @BeanProperty
  lazy val nopTaskNodePresent: Boolean = false

  @BeanProperty
  lazy val nopTaskNodeNameList: java.util.List[String] = new ArrayList[String]
}
