/*
 * Loads each process module's XML description into a tree of nodes and answers lookups across all
 * loaded modules by fully-qualified name. The object builds its map once, when it is first
 * initialised, by reading each module's XML file. When a file is missing, it prints a hint and
 * parses the module's initial XML content instead. ProcessModuleRootNode parses its job, agent,
 * message, event-consumer and stream-processor children eagerly, and each child keeps a back
 * reference to its root for deriving names and packages. Cross-references, such as an agent's job
 * or a processor's stream module, resolve lazily through the reader objects, so they are looked up
 * only when first read.
 */
package com.veltetro.relax.reader.process

import scala.collection.JavaConverters._

import scala.beans.BeanProperty

import com.veltetro.relax.util.XMLUtils
import com.veltetro.relax.reader.SmileXml
import com.veltetro.relax.reader.GenericDataNode

import java.io.File
import scala.xml.Node
import com.veltetro.relax.reader.ProcessModuleNode
import com.veltetro.relax.reader.domain.MainMessageNode
import com.veltetro.relax.reader.domain.EventConsumerNode
import com.veltetro.relax.reader.data.DataPropertyNode
import com.veltetro.Relax
import com.veltetro.relax.reader.GenericPropertyNode
import com.veltetro.relax.reader.stream.StreamModuleReader
import com.veltetro.relax.reader.stream.EventNode

object ProcessModuleReader {
    /**
     * Keyed by module name and filled by calling load for each entry of
     * SmileXml.processModuleNodes; the map call is used only for its side effect. A later node
     * with the same name replaces an earlier one.
     */
    private val allProcessModuleRootNodesMap: scala.collection.mutable.Map[String, ProcessModuleRootNode] = {
        val ret = scala.collection.mutable.Map.empty[String, ProcessModuleRootNode]
        SmileXml.processModuleNodes.map{x => ret.put(x.name, load(x))}
        ret
    }

    /**
     * Copies the current map values on every call, so lookups see modules replaced by reload.
     */
    def allProcessModuleRootNodes: Seq[ProcessModuleRootNode] =
        allProcessModuleRootNodesMap.values.toList

    /**
     * Throws NoSuchElementException when no loaded module has that name.
     */
    def getProcessModuleRootNode(processModuleName: String) =
        allProcessModuleRootNodes.find(_.processModuleNode.name == processModuleName).get

    /**
     * A missing file never fails the load; it prints instructions that depend on whether the
     * module is a lib module, then builds the root node from initXmlFileContent.
     */
    private def load(processModuleNode: ProcessModuleNode): ProcessModuleRootNode = {
        val xmlFile = new File(processModuleNode.xmlFileName)
        val xmlRootNode = {
            if (!xmlFile.exists) {
                System.err.println("*********** => file does not exist : " + xmlFile.getAbsolutePath())
                if (processModuleNode.isLibModule)
                    System.err.println("install the relevant component by 'install-component " + processModuleNode.importComponentName + "' and reload")
                else
                    System.err.println("run '" + processModuleNode.name + "/prepareForce' to create the file")

                XMLUtils.readXml(processModuleNode.initXmlFileContent, "process-module")
            }
            else {
                XMLUtils.readXml(xmlFile, "process-module")
            }
        }
        new ProcessModuleRootNode(xmlRootNode, processModuleNode)
    }

    /**
     * Replaces only the map entry; root nodes already handed out, and lazy values that other nodes
     * have already resolved, keep pointing at the old tree.
     */
    def reload(processModuleNode: ProcessModuleNode): Unit =
        allProcessModuleRootNodesMap.put(processModuleNode.name, load(processModuleNode))

    /**
     * Searches every module's messages in map order and returns the first fqName match, or None.
     */
    def getMainMessageNode(fqMessageName: String): Option[MainMessageNode] =
        allProcessModuleRootNodes
            .flatMap(_.getMainMessageNodes.asScala)
            .find(_.fqName == fqMessageName)

    def getEventConsumerNode(fqEventConsumerName: String): Option[EventConsumerNode] =
        allProcessModuleRootNodes
            .flatMap(_.eventConsumerNodes.asScala)
            .find(_.fqName == fqEventConsumerName)

    /**
     * Expects the "Module::Job" form that JobNode builds for fqName.
     */
    def getJobNode(fqJobName: String): Option[JobNode] =
        allProcessModuleRootNodes
            .flatMap(_.jobNodes.asScala)
            .find(_.fqName == fqJobName)
}

class ProcessModuleRootNode(node: Node, @BeanProperty val processModuleNode: ProcessModuleNode) {

    @BeanProperty val name = (node \ "@name" text)
    /**
     * Joins the text of all doc children and removes newline characters only; other whitespace
     * stays.
     */
    @BeanProperty val doclet = (node \ "doc" text) replaceAll("\\n", "")
    @BeanProperty val packageName = processModuleNode.packageName

    /**
     * The backslash selector takes direct children only, so nested job elements are not collected.
     */
    @BeanProperty val jobNodes: java.util.List[JobNode] =
        (node \ "job" map (child => new JobNode(child, this))) asJava

    @BeanProperty val agentNodes: java.util.List[AgentNode] =
        (node \ "agent" map (child => new AgentNode(child, this))) asJava

    @BeanProperty val mainMessageNodes: java.util.List[MainMessageNode] =
        (node \ "message" map (childNode => new MainMessageNode(childNode, this))) asJava

    @BeanProperty val eventConsumerNodes: java.util.List[EventConsumerNode] =
        (node \ "event-consumer" map (childNode => new EventConsumerNode(childNode, this))) asJava

    @BeanProperty val streamProcessorNodes: java.util.List[StreamProcessorNode] =
        (node \ "stream-processor" map (childNode => new StreamProcessorNode(childNode, this))) asJava

    /**
     * For example, package "com.x" and name "Orders" give "com.x.OrdersMetaData".
     */
    @BeanProperty lazy val metadataClassName = processModuleNode.packageName + "." + name + "MetaData"

    @BeanProperty lazy val isStreamProcessorPresent: Boolean = {
        streamProcessorNodes.size > 0
    }

    @BeanProperty lazy val isProcessorPresent: Boolean = {
        eventConsumerNodes.size > 0
    }

    /**
     * Looks for "<module name>.temporal.xml" next to the module's XML file and returns the name
     * attribute of each timer element. The result is an empty list when the directory is missing,
     * cannot be listed or lacks that file.
     */
    @BeanProperty lazy val timerNameList: java.util.List[String] = {
        Option(new File(processModuleNode.xmlFileName).getAbsoluteFile.getParentFile).flatMap(d => Option(d.listFiles)).flatMap(_.find(_.getName == processModuleNode.name + ".temporal.xml")) match {
            case None =>
                // file does not exist
                new java.util.ArrayList[String]
            case Some(file) =>
                val node = XMLUtils.readXml(file, "temporal")
                (node \ "timer" map (child => (child \ "@name" text)) toList) asJava
        }
    }

    @BeanProperty lazy val spacifiedName = Relax.RichString(name).spacifiedName
}

class JobNode(node: Node, @BeanProperty val processModuleRootNode: ProcessModuleRootNode) {

    @BeanProperty val name = node \ "@name" text
    /**
     * For example, root "Billing" and job "Invoice" give "Billing::Invoice".
     */
    @BeanProperty val fqName = processModuleRootNode.name + "::" + name;
    /**
     * Ends with a dot so that fqClassName is plain concatenation, e.g. "com.x.job.InvoiceJob".
     */
    val packageName = processModuleRootNode.processModuleNode.packageName + ".job."

    @BeanProperty lazy val justClassName = name + "Job"
    @BeanProperty lazy val fqClassName = packageName + justClassName

    @BeanProperty val propertyNodes: java.util.List[DataPropertyNode] =
        (node \ "property" map (childNode => new DataPropertyNode(childNode))) asJava

    @BeanProperty lazy val genericPropertyNodes: java.util.List[GenericPropertyNode] =
        propertyNodes.asScala.map(_.toGenericPropertyNode) asJava

    @BeanProperty val computedNodes: java.util.List[DataPropertyNode] =
        (node \ "computed" map (childNode => new DataPropertyNode(childNode))) asJava

    /**
     * The text of every display-id child, joined and trimmed; this is an empty string when there
     * is none.
     */
    @BeanProperty lazy val displayExpr: String =
        (node \ "display-id" text) trim

    @BeanProperty lazy val displayIdTag: String =
        (node \ "display-id" \ "@tag" text) trim

    @BeanProperty lazy val dataNode: GenericDataNode = {
        new GenericDataNode(justClassName, genericPropertyNodes)
    }
}

class AgentNode(node: Node, @BeanProperty val processModuleRootNode: ProcessModuleRootNode) {
    @BeanProperty val name = node \ "@name" text
    @BeanProperty val fqName = processModuleRootNode.name + "::" + name

    /**
     * Must be a fully-qualified "Module::Job" name, because getJobNode matches on fqName.
     */
    val jobRef = node \ "@job-ref" text
    /**
     * Only the exact text "true", after trimming, sets the flag; a missing attribute gives false.
     */
    @BeanProperty val multiStep = ((node \ "@multi-step" text) trim) == "true";

    /**
     * Throws NoSuchElementException on first access if no loaded module defines the referenced
     * job.
     */
    @BeanProperty lazy val jobNode: JobNode = ProcessModuleReader.getJobNode(jobRef).get
    @BeanProperty lazy val processModuleNode = processModuleRootNode.processModuleNode

    val packageName = processModuleRootNode.processModuleNode.packageName + ".job."

    @BeanProperty val justClassName = name + "Agent"
    @BeanProperty val fqClassName = packageName + justClassName
    @BeanProperty val fqTestClassName = fqClassName + "TestSuite"

    @BeanProperty val justCodeClassName = name + "AgentCode"
    @BeanProperty val fqCodeClassName = packageName + justCodeClassName
}

class StreamProcessorNode(node: Node, @BeanProperty val processModuleRootNode: ProcessModuleRootNode) {

    @BeanProperty val processModuleNode = processModuleRootNode.processModuleNode

    @BeanProperty val name: String = node \ "@name" text
    @BeanProperty val fqName = processModuleRootNode.name + "::" + name;

    @BeanProperty val streamModuleName = (node \ "@stream-module-name" text)

    @BeanProperty lazy val streamModuleRootNode = StreamModuleReader.getStreamModuleRootNode(streamModuleName)
    /**
     * Only the processor name is lowercased, so root "Billing" and processor "Payments" give
     * "reactor-Billing-payments-actor".
     */
    @BeanProperty lazy val actorName = "reactor-" + processModuleRootNode.name + "-" + name.toLowerCase() + "-actor"

    /**
     * For example, "com.x.reactor.payments." for processor "Payments"; the trailing dot lets class
     * names be appended directly.
     */
    @BeanProperty lazy val packageName = processModuleNode.packageName + ".reactor." + name.toLowerCase() + "."
    @BeanProperty lazy val justClassName = name + "Reactor"
    @BeanProperty lazy val fqClassName = packageName + justClassName
    /**
     * A strict val that reads the lazy fqClassName, so it forces the package and class names at
     * construction.
     */
    @BeanProperty val fqTestClassName = fqClassName + "TestSuite"

    @BeanProperty val groupNodes: java.util.List[StreamProcessorGroupNode] =
        (node \ "stream-processor-group" map (childNode => new StreamProcessorGroupNode(childNode, this))) asJava

    /**
     * Passing through a Set removes duplicates across groups, and the resulting order is not
     * defined.
     */
    @BeanProperty lazy val dependentEventNodeNames: java.util.List[String] = {
        groupNodes.asScala.flatMap(_.dependentEventNodeNames.asScala).toSet.toList asJava
    }

    @BeanProperty lazy val spacifiedName = Relax.RichString(name).spacifiedName
}

class StreamProcessorGroupNode(node: Node, @BeanProperty val streamProcessorNode: StreamProcessorNode) {

    @BeanProperty val name: String = (node \ "@name" text) trim

    /**
     * An absent or whitespace-only name attribute trims to "", which marks the default group.
     */
    @BeanProperty lazy val isDefault: Boolean = name == ""

    /**
     * Group "Fast" in processor "Payments" gives "FastPaymentsReactorCode", and the default group
     * gives "PaymentsReactorCode".
     */
    @BeanProperty val justHandlerClassName = name + streamProcessorNode.name + "ReactorCode"
    @BeanProperty val fqHandlerClassName = streamProcessorNode.packageName + justHandlerClassName

    /**
     * Collects the name attribute of each direct event-ref child, in document order.
     */
    val eventRefNameList: java.util.List[String] = (node \ "event-ref" flatMap {
        _ \ "@name" map (_ text)
    }) asJava

    @BeanProperty lazy val eventNodes: java.util.List[EventNode] =
        // Names that the stream module lookup does not find add nothing, so this list can be
        // shorter than eventRefNameList.
        eventRefNameList.asScala.flatMap(n => StreamModuleReader.getEventNode(n).toList).asJava

    /**
     * This list may repeat names; StreamProcessorNode removes the duplicates when it combines its
     * groups.
     */
    @BeanProperty lazy val dependentEventNodeNames: java.util.List[String] =
        eventNodes.asScala.flatMap(_.dependentEventSet).asJava

    @BeanProperty lazy val spacifiedName = Relax.RichString(name).spacifiedName
}
