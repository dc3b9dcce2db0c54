/*
 * Models one "proc" element of an aggregate as a command and derives what a generator needs:
 * input, require and verify constraints with their let bindings, outputs, raised events, and class
 * names under the aggregate's package. The queue that owns the command is found lazily by scanning
 * every module loaded by DomainModuleReader for a queue whose fqName equals fq-command-queue.
 * Several strict fields read lazy ones declared further down (packageName, isOutputPresent), which
 * is why they can refer to members declared later.
 */
package com.veltetro.relax.reader.domain

import com.veltetro.Relax._
import com.veltetro.relax.reader._
import com.veltetro.relax.reader.data._

import scala.beans.BeanProperty
import scala.collection.JavaConverters._
import scala.xml.Node

case class CommandNode(node: Node, @BeanProperty val aggregateNode: AggregateNode) {

    @BeanProperty
    val domainModuleNode = aggregateNode.domainModuleNode

    @BeanProperty
    val name: String = (node \ "@name").text

    @BeanProperty
    val fqCommandActorName: String = (node \ "@fq-command-queue").text.trim

    /**
     * The search covers every loaded module, so the queue may live in another module. Throws
     * NoSuchElementException when no queue matches.
     */
    @BeanProperty
    lazy val commandActorNode: CommandQueueNode = DomainModuleReader.allDomainModuleRootNodes.flatMap { domainModuleRootNode =>
        domainModuleRootNode.commandActorNodes.asScala
    }.find(_.fqName == fqCommandActorName).get

    /**
     * Newlines are removed, so a multi-line doc becomes one line.
     */
    @BeanProperty
    lazy val doclet: String = (node \ "doc").text.replaceAll("\\n", "").replaceAll("\\n", "")

    /**
     * The command must have at least one "input" child, because indexing an empty NodeSeq throws.
     * Only the first one is read.
     */
    @BeanProperty
    val inputNode: CommandInputNode = new CommandInputNode((node \ "input")(0), this)

    /**
     * No "require" child gives an empty list. With several, only the first is read. The verify
     * lists below follow the same rule.
     */
    @BeanProperty
    val requireConstrainstNodes = ((node \ "require") match {
        case requireNode if requireNode.isEmpty => Nil
        case requireNode_ => new RequireNode(requireNode_(0)).constraintNodes
    }).asJava

    @BeanProperty
    val requireLetNodes = ((node \ "require") match {
        case requireNode if requireNode.isEmpty => Nil
        case requireNode_ => new RequireNode(requireNode_(0)).letNodes
    }).asJava
    
    @BeanProperty
    val verifyConstrainstNodes = ((node \ "verify") match {
        case verifyNode if verifyNode.isEmpty => Nil
        case verifyNode_ => new VerifyNode(verifyNode_(0)).constraintNodes
    }).asJava

    @BeanProperty
    val verifyLetNodes = ((node \ "verify") match {
        case verifyNode if verifyNode.isEmpty => Nil
        case verifyNode_ => new VerifyNode(verifyNode_(0)).letNodes
    }).asJava

    @BeanProperty
    val outputNodes = (node \ "output" map { new DataPropertyNode(_) }).asJava

    @BeanProperty
    val eventRaisedNodes = (node \ "event-raised" map { n => new CommandEventRaisedNode(n, this)}).asJava

    /**
     * Merges the properties of all raised events and keeps the first property seen for each name.
     * For events A(x, y) and B(y, z) the result holds x, y from A, and z. The order comes from
     * groupBy's map, not from the document.
     */
    @BeanProperty
    val eventPropertyNodes = eventRaisedNodes.asScala.flatMap { eventRaisedNode =>
        eventRaisedNode.eventPropertyNodes.asScala
    }.groupBy(_.name).map(_._2.head).toSeq.asJava

    @BeanProperty
    val nameCapitalize: String = name.capitalize

    /**
     * Lowercases the first character. An empty name throws StringIndexOutOfBoundsException.
     */
    @BeanProperty
    val nameSmallize: String = name.substring(0,1).toLowerCase + name.substring(1)

    @BeanProperty
    val justProcClassName: String = name.capitalize + "Command"

    /**
     * With aggregate package "x.commandset.order" and name "place", this gives
     * "x.commandset.order.PlaceCommand", and the fixture, types and test names below append their
     * suffixes.
     */
    @BeanProperty
    val fqObjectClassName: String = packageName + "." + justProcClassName

    @BeanProperty
    val fqFixtureClassName: String = fqObjectClassName + "Fixture"

    @BeanProperty
    val fqCommandTypes: String = packageName + "." + name.capitalize + "CommandTypes"

    @BeanProperty
    val fqTestClassName: String  = fqObjectClassName + "TestSuite"

    /**
     * Counts only declared input properties; computed ones do not count.
     */
    @BeanProperty
    val isInputPresent: Boolean = inputNode.propertyNodes.size > 0

    @BeanProperty
    val isRequirePresent: Boolean = requireConstrainstNodes.size > 0

    @BeanProperty
    val isEventPresent: Boolean = eventPropertyNodes.size > 0

    @BeanProperty
    val isEventRaisedMultiple: Boolean = eventRaisedNodes.size > 1

    @BeanProperty
    val capitalizeName: String = name.capitalize

    /**
     * isOutputPresent is lazy, so it is evaluated correctly here even though it is declared later.
     */
    @BeanProperty
    val bothEventOutputPresent: Boolean = isEventPresent && isOutputPresent

    @BeanProperty
    val isVerifyPresent: Boolean = verifyConstrainstNodes.size > 0

    @BeanProperty
    lazy val outputGenericPropertyNodes: java.util.List[GenericPropertyNode] = outputNodes.asScala.map(_.toGenericPropertyNode).asJava

    @BeanProperty
    lazy val isOutputPresent: Boolean = outputNodes.asScala.nonEmpty

    @BeanProperty
    lazy val isAutomatedProd = false

    @BeanProperty
    lazy val fqName = aggregateNode.fqName + "." + name

    @BeanProperty
    lazy val packageName = aggregateNode.packageName

    /**
     * Keeps the text after the last dot, for example "PlaceCommandFixture".
     */
    @BeanProperty
    lazy val justFixtureClassName = fqFixtureClassName.substring(fqFixtureClassName.lastIndexOf('.') + 1)

    /**
     * Throws IndexOutOfBoundsException when there is no event-raised child. It is meaningful when
     * exactly one exists.
     */
    @BeanProperty
    lazy val onlyCommandEventRaisedNode = eventRaisedNodes.get(0)

    @BeanProperty
    lazy val spacifiedName = name.spacifiedName

    /**
     * True when doc is missing or holds only newlines.
     */
    @BeanProperty
    lazy val docletNotPresent: Boolean = doclet == ""
}
