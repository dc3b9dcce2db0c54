/*
 * Loads and caches one DomainModuleRootNode for each domain module listed by SmileXml, keyed by
 * module name, and offers lookups across all of them. Loading runs in the object's initializer, so
 * the first access to any member parses every module. reload replaces one entry in the shared
 * mutable map. Lookups by fully qualified name search the map's values in iteration order and
 * return the first match.
 */
package com.veltetro.relax.reader.domain

import java.io.File

import com.veltetro.relax.reader.{DomainModuleNode, SmileXml}
import com.veltetro.relax.util.XMLUtils._

import scala.collection.JavaConverters._
import scala.collection.mutable

object DomainModuleReader {

    /**
     * Keyed by DomainModuleNode.name. A second module with the same name replaces the first.
     */
    private val allDomainModuleRootNodesMap: mutable.Map[String, DomainModuleRootNode] = mutable.Map()

    // Runs once, when the object is initialized. Node fields that call back into this object, such
    // as CommandNode.commandActorNode and CommandQueueNode.commandNodes, are lazy, so they are not
    // evaluated while this map is still filling.
    SmileXml.domainModuleNodes map {x => allDomainModuleRootNodesMap.put(x.name, load(x))}

    /**
     * A list built from the current values, in the map's iteration order.
     */
    def allDomainModuleRootNodes: Seq[DomainModuleRootNode] = allDomainModuleRootNodesMap.values.toList

    def getDomainModuleRootNode(domainModuleName: String): DomainModuleRootNode = {

        // Matches on the configured module name, not the XML name attribute. Throws
        // NoSuchElementException when nothing matches.
        allDomainModuleRootNodes.find(x => x.domainModuleNode.name == domainModuleName).get
    }

    private def load(domainModuleNode: DomainModuleNode): DomainModuleRootNode = {

        val xmlFile = new File(domainModuleNode.xmlFileName);

        // fall back to the initial content when the file does not exist
        val node = if (xmlFile.exists()) {
            readXml(xmlFile, "domain-module")
        }
        else {
            // These hints go to stderr only. Library modules get an install hint and others get a
            // prepareForce hint, then loading continues with the initial content.
            System.err.println("*********** => file does not exist : " + xmlFile.getAbsolutePath)
            if (domainModuleNode.isLibModule) {
                System.err.println("install the relevant component by 'install-component " + domainModuleNode.importComponentName + "' and reload")
            }
            else {
                System.err.println("run '" + domainModuleNode.name + "/prepareForce' to create the file")
            }

            readXml(domainModuleNode.initXmlFileContent, "domain-module")
        }

        new DomainModuleRootNode(node, domainModuleNode)
    }

    def getDomainNode(fqDomainName: String): Option[DomainNode] = {
        allDomainModuleRootNodes.flatMap(_.domainNodes.asScala).find(_.fqName == fqDomainName)
    }

    /**
     * A command's fqName has the form "module::Aggregate.command".
     */
    def getCommandNode(fqProcName: String): Option[CommandNode] = {
        allDomainModuleRootNodes.flatMap(_.commandNodes.asScala).find(_.fqName == fqProcName)
    }

    def getStreamHandlerNode(fqStreamHandlerName: String): Option[StreamHandlerNode] = {
        allDomainModuleRootNodes.flatMap(_.streamHandlerNodes.asScala).find(_.fqName == fqStreamHandlerName)
    }

    /**
     * Returns the reader so calls can be chained. Lazy values already evaluated on other nodes
     * keep the module they saw before the reload.
     */
    def reload(domainModuleNode: DomainModuleNode) = {

        allDomainModuleRootNodesMap.put(domainModuleNode.name, load(domainModuleNode))
        this
    }
}
