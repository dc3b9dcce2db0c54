/*
 * Loads and caches the parsed XML of every Vue module known to SmileXml, keyed by module name. It
 * answers lookups of enums, data nodes and groups across all modules by their "module::name" keys.
 * The map is built once, when the object is first used, and reload replaces a single module's
 * entry. Each lookup scans a freshly built list of all root nodes.
 */
package com.veltetro.relax.reader.vue

import scala.collection.JavaConverters._
import com.veltetro.Relax._
import com.veltetro.relax.util.XMLUtils._
import com.veltetro.relax.reader._
import java.io.File

object VueModuleReader {

  private val allVueModuleRootNodesMap = {
    val ret = scala.collection.mutable.Map[String, VueModuleRootNode]()
    // A second module with the same name replaces the first, since put overwrites.
    SmileXml.vueModuleNodes.map(x => ret.put(x.name, load(x)))
    ret
  }

  def allVueModuleRootNodes: Seq[VueModuleRootNode] = allVueModuleRootNodesMap.values.toList

  private def load(vueModuleNode: VueModuleNode) = {
    val xmlFile = new File(vueModuleNode.xmlFileName)
    val exists = xmlFile.exists()

    // A missing XML file is reported on stderr with a hint, and the module is parsed from its init
    // XML content instead, so loading continues.
    val node = if (exists) readXml(xmlFile, "vue-module") else {
      System.err.println("*********** => file does not exist : " + xmlFile.getAbsolutePath)
      if (vueModuleNode.isLibModule) {
        System.err.println(s"install the relevant component by 'install-component ${vueModuleNode.importComponentName}' and reload")
      } else {
        System.err.println(s"run '${vueModuleNode.name}/prepare-force' to create the file")
      }
      readXml(vueModuleNode.initXmlFileContent, "vue-module")
    }

    VueModuleRootNode(node, vueModuleNode)
  }

  def reload(vueModuleNode: VueModuleNode) {
    // Root nodes already obtained from earlier calls keep their old content; only later lookups
    // see the reloaded one.
    allVueModuleRootNodesMap.put(vueModuleNode.name, load(vueModuleNode))
  }

  /**
   * Throws NoSuchElementException for an unknown module name.
   */
  def getVueModuleRootNode(vueModuleName: String) = allVueModuleRootNodes.find(_.vueModuleNode.name == vueModuleName).get

  /**
   * fqEnumName is the root node's name attribute plus "::" plus the enum name; the first match
   * found is returned.
   */
  def getVueEnumNode(fqEnumName: String): Option[VueEnumNode] = {
    allVueModuleRootNodes.flatMap(_.enumNodeList).find(_.fqName == fqEnumName)
  }

  def getVueDataNode(fqDataName: String): Option[VueDataNode] = {
    allVueModuleRootNodes.flatMap(_.dataNodeList.asScala).find(_.fqName == fqDataName)
  }

  def getVueGroupNode(fqGroupName: String): Option[VueGroupNode] = {
    allVueModuleRootNodes.flatMap(_.groupNodeList).find(_.fqName == fqGroupName)
  }

}
