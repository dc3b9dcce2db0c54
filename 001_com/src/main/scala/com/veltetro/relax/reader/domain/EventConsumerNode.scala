/*
 * Models one event consumer (a processor) that is read from an XML element. It turns the element's
 * attributes and child reference elements into typed reference nodes, passing itself to most of
 * them as the parent. It then derives grouped lists and generated names from those nodes. Most
 * derived values are lazy and are built from the eager lists, so the XML is walked once, at
 * construction. Bean getters expose every value as a Java list or plain value.
 */
package com.veltetro.relax.reader.domain

import java.util
import scala.collection.JavaConverters._
import com.veltetro.Relax._
import scala.xml._
import scala.beans.BeanProperty
import com.veltetro.relax.reader.stream.{EventCategoryNode, EventNode}
import com.veltetro.relax.reader.process.ProcessModuleRootNode

class EventConsumerNode(node: Node, @BeanProperty val moduleRootNode: ProcessModuleRootNode) {
	//Attributes
	@BeanProperty val name = (node \ "@name").text
	/**
	 * Only the exact text "true" sets a flag, so a missing attribute, which yields empty text,
	 * reads as false.
	 */
	@BeanProperty val durable : Boolean = (node \ "@durable").text == "true"
	@BeanProperty val userCustom : Boolean =(node \ "@custom").text == "true"
	@BeanProperty val stateful : Boolean = (node \ "@stateful").text == "true"
	@BeanProperty val configActorName = (node \ "@config-actor").text.trim

	/**
	 * Module name joined by "::", e.g. module "Billing" and name "Ledger" give "Billing::Ledger".
	 */
	@BeanProperty val fqName = moduleRootNode.name + "::" + name

	@BeanProperty val taskRefNodeList : util.List[TaskRefNode] = (node \ "task-ref").map(n => new TaskRefNode(n, this)).asJava
	@BeanProperty lazy val taskRefPresent : Boolean = taskRefNodeList.asScala.nonEmpty
	/**
	 * head throws when no task-ref exists, so callers should check taskRefPresent first.
	 */
	@BeanProperty lazy val taskRefNode : TaskRefNode = taskRefNodeList.asScala.head
	/**
	 * A consumer counts as custom if it is marked custom or has at least one task-ref.
	 */
	@BeanProperty lazy val custom : Boolean = userCustom || taskRefPresent

	@BeanProperty val persistentEventRefNodeList : util.List[PersistentEventRefNode] = (node \ "persistent-event-ref").map(n => new PersistentEventRefNode(n, this)).asJava
	@BeanProperty lazy val persistentEventNodes : util.List[EventNode] = persistentEventRefNodeList.asScala.map(_.persistentEventNode).asJava
	@BeanProperty val persistentEventTagRefNodeList : util.List[PersistentEventTagRefNode] = (node \ "persistent-event-tag-ref").map(n => new PersistentEventTagRefNode(n, this)).asJava
	@BeanProperty lazy val persistentEventTagNodes : util.List[EventCategoryNode] = persistentEventTagRefNodeList.asScala.map(_.persistentEventTagNode).asJava

	@BeanProperty val messageRefNodes : util.List[MessageRefNode] = (node \ "message-ref").map(n => new MessageRefNode(n, this)).asJava
	@BeanProperty val customMessageRefNodes : util.List[CustomMessageRefNode] = (node \ "custom-message-ref").map(new CustomMessageRefNode(_)).asJava
	@BeanProperty val publishMessageRefNodes : util.List[PublishMessageRefNode] = (node \ "publish-message-ref").map(n => new PublishMessageRefNode(n, this)).asJava
	@BeanProperty val sendMessageRefNodes : util.List[SendMessageRefNode] = (node \ "send-message-ref").map(n => new SendMessageRefNode(n, this)).asJava

	/**
	 * The send refs are split by their remote flag, so each ref lands in exactly one of these two
	 * lists.
	 */
	@BeanProperty val localSendMessageRefNodes = sendMessageRefNodes.asScala.filterNot(_.remote).asJava
	@BeanProperty val remoteSendMessageRefNodes = sendMessageRefNodes.asScala.filter(_.remote).asJava

	@BeanProperty lazy val publicMessageRefNodes = messageRefNodes.asScala.filter(_.publishable).asJava
	@BeanProperty lazy val privateMessageRefNodes = messageRefNodes.asScala.filterNot(_.publishable).asJava

	@BeanProperty lazy val publicMessageNodes = publicMessageRefNodes.asScala.map(_.messageNode).asJava
	@BeanProperty lazy val privateMessageNodes = privateMessageRefNodes.asScala.map(_.messageNode).asJava
	/**
	 * Like privateMessageNodes, but leaves out refs whose isSelf is true.
	 */
	@BeanProperty lazy val privateButNotSelfMessageNodes = privateMessageRefNodes.asScala.filterNot(_.isSelf).map(_.messageNode).asJava

	/**
	 * True if any event, tag or message ref has a nonzero priority, and false when all three lists
	 * are empty.
	 */
	@BeanProperty lazy val priorityProcessor = (persistentEventRefNodeList.asScala.map(_.priority) ++
		persistentEventTagRefNodeList.asScala.map(_.priority) ++
		messageRefNodes.asScala.map(_.priority)).exists(_ != 0)

	/**
	 * distinct keeps one entry per target consumer, even when several send refs point at it.
	 */
	@BeanProperty lazy val localSendProcessorRefNodes = localSendMessageRefNodes.asScala.map(_.acceptEventConsumerNode).distinct.asJava
	@BeanProperty lazy val remoteSendProcessorNameList = remoteSendMessageRefNodes.asScala.map(_.fqConsumerName).distinct.asJava

	/**
	 * Keeps a trailing dot, e.g. package "a.b" and name "Ledger" give "a.b.processor.ledger.".
	 */
	@BeanProperty lazy val packageName = moduleRootNode.processModuleNode.packageName + ".processor." + name.toLowerCase + "."
	@BeanProperty lazy val justClassName = name + "Processor"
	@BeanProperty lazy val fqClassName = packageName + justClassName
	/**
	 * This is a strict val, so it forces the lazy fqClassName during construction, and
	 * processModuleNode must already be available then.
	 */
	@BeanProperty val fqFixtureClassName = fqClassName + "Fixture"
	/**
	 * A trimmed, non-empty config-actor wins, otherwise e.g. "processor-Billing-Ledger".
	 */
	@BeanProperty val actorName = if (configActorName.length > 0) configActorName else "processor-" + moduleRootNode.name + "-" + name
	@BeanProperty val fqActorConfigClassName = packageName + name + "ActorConfig"
	@BeanProperty val fqTestClassName = fqClassName + "TestSuite"

	/**
	 * This is a Scala sequence that keeps duplicates, and custom refs contribute their fqTypeName
	 * rather than a message node name.
	 */
	lazy val allMessageList = messageRefNodes.asScala.map(_.messageNode.name) ++ customMessageRefNodes.asScala.map(_.fqTypeName) ++
		publishMessageRefNodes.asScala.map(_.messageNode.name) ++ sendMessageRefNodes.asScala.map(_.messageNode.name)

	@BeanProperty lazy val spacifiedName = name.spacifiedName
	@BeanProperty lazy val fqConsumerClassName = fqClassName + "Code"
	@BeanProperty lazy val allMessageNameList = allMessageList.map(_.spacifiedName).asJava
	/**
	 * Same as packageName but without the trailing dot.
	 */
	@BeanProperty lazy val packageNameForDoc = moduleRootNode.processModuleNode.packageName + ".processor." + name.toLowerCase
}
