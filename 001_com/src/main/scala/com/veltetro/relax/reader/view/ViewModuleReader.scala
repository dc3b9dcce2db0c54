/*
 * Loads each configured view module's XML into a ViewModuleRootNode when the object is first used,
 * keyed by module name, and offers lookups across all loaded modules. reload replaces one module's
 * entry, so later lookups see the new nodes. Enum and data lookups search every ads node of every
 * module by qualified name.
 */
package com.veltetro.relax.reader.view

import java.io.File

import com.veltetro.relax.reader.{SmileXml, ViewModuleNode}
import com.veltetro.relax.util.XMLUtils

import scala.collection.JavaConverters._
import scala.collection.mutable

object ViewModuleReader {

  private val allViewModuleRootNodesMap: mutable.Map[String, ViewModuleRootNode] = {
    val ret = mutable.Map.empty[String, ViewModuleRootNode]
    // map is used only to fill the map; a later module with the same name replaces an earlier one.
    SmileXml.viewModuleNodes.map(x => ret.put(x.name, load(x)))
    ret
  }

  def allViewModuleRootNodes: Seq[ViewModuleRootNode] = {
    allViewModuleRootNodesMap.values.toList
  }

  private def load(viewModuleNode: ViewModuleNode): ViewModuleRootNode = {
    val xmlFile : File = new File(viewModuleNode.xmlFileName)
    val node = if (xmlFile.exists) {
      XMLUtils.readXml(xmlFile, "view-module")
    } else {
      // A missing file is reported on stderr with a hint, and the module's initial XML content is
      // parsed instead so loading continues.
      System.err.println(s"*********** => file does not exist : ${xmlFile.getAbsolutePath}")
      if (viewModuleNode.isLibModule) {
        System.err.println(s"install the relevant component by 'install-component ${viewModuleNode.importComponentName}' and reload")
      } else {
        System.err.println(s"run '${viewModuleNode.name}/prepareForce' to create the file")
      }
      XMLUtils.readXml(viewModuleNode.initXmlFileContent, "view-module")
    }
    ViewModuleRootNode(node, viewModuleNode)
  }

  def reload(viewModuleNode: ViewModuleNode): Unit = {
    allViewModuleRootNodesMap.put(viewModuleNode.name, load(viewModuleNode))
  }

  def getViewModuleRootNode(vueModuleName : String) : ViewModuleRootNode = {
    // Throws if no module has that name.
    allViewModuleRootNodes.find(x => x.viewModuleNode.name == vueModuleName).get
  }

  def getViewEnumNode(fqEnumName: String): Option[ViewEnumNode] = {
    // Linear search returning the first match, or None.
    allViewModuleRootNodes.flatMap(_.adsNodeList.asScala).flatMap(_.enumNodeList.asScala).find(_.fqName == fqEnumName)
  }

  def getViewDataNode(fqDataName: String): Option[ViewDataNode] = {
    allViewModuleRootNodes.flatMap(_.adsNodeList.asScala).flatMap(_.dataNodeList.asScala).find(_.fqName == fqDataName)
  }

}
