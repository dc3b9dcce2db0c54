/*
 * Reads each search module's XML definition into a map keyed by module name, built once when the
 * object is first used, and wraps each definition in a SearchModuleRootNode. A missing file prints
 * setup hints to stderr and falls back to the module's initial XML content. reload replaces one
 * entry in place.
 */
package com.veltetro.relax.reader.search

import java.io.File

import com.veltetro.Relax._
import com.veltetro.relax.reader.{SmileXml, SearchModuleNode}

import scala.collection.mutable
import scala.xml.Node
import scala.beans.BeanProperty

import com.veltetro.relax.util.XMLUtils

object SearchModuleReader {
  /**
   * If two module nodes share a name, the one loaded later overwrites the earlier one.
   */
  private val allSearchModuleRootNodesMap: mutable.Map[String, SearchModuleRootNode] = {
    val ret: mutable.Map[String, SearchModuleRootNode] = mutable.Map.empty
    SmileXml.searchModuleNodes.map(x => ret.put(x.name, load(x)))
    ret
  }

  def allSearchModuleRootNodes: Seq[SearchModuleRootNode] = allSearchModuleRootNodesMap.values.toList

  def getSearchModuleRootNode(searchModuleName: String): SearchModuleRootNode =
    // Matches on the module node's name rather than the XML name attribute; .get throws
    // NoSuchElementException for an unknown name.
    allSearchModuleRootNodes.find(_.searchModuleNode.name == searchModuleName).get

  private def load(searchModuleNode: SearchModuleNode): SearchModuleRootNode = {
    val xmlFile = new File(searchModuleNode.xmlFileName)

    val e: Node = if(xmlFile.exists()) XMLUtils.readXml(xmlFile, "search-module") else {
      System.err.println("*********** => file does not exist : " + xmlFile.getAbsolutePath)
      if(searchModuleNode.isLibModule){
        System.err.println("install the relevant component by 'install-component %s' and reload".format(searchModuleNode.importComponentName))
      } else {
        System.err.println("run '%s/prepareForce' to create the file".format(searchModuleNode.name))
      }
      XMLUtils.readXml(searchModuleNode.initXmlFileContent, "search-module")
    }

    new SearchModuleRootNode(e, searchModuleNode)
  }

  def reload(searchModuleNode: SearchModuleNode) = {
    // Overwrites the entry by name, so later lookups see the reloaded node, while instances
    // already handed out keep the old data.
    allSearchModuleRootNodesMap.put(searchModuleNode.name, load(searchModuleNode))
  }
}

class SearchModuleRootNode(node: Node, @BeanProperty val searchModuleNode: SearchModuleNode) {
  @BeanProperty val name = (node \ "@name").text

  /** Gets the doclet */
  @BeanProperty lazy val doclet = (node \ "doc").text.replaceAll("\\n", "")

  val packageName = searchModuleNode.packageName

  /**
   * For example, packageName "a.b" and name "Foo" give "a.b.FooMeta".
   */
  @BeanProperty val metaClassName = packageName + "." + name + "Meta"

  @BeanProperty lazy val spacifiedName = name.spacifiedName
}
