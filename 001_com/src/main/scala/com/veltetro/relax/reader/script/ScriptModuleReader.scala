/*
 * Reads script-module XML descriptors into a mutable map keyed by module name. The map is filled
 * once, when the ScriptModuleReader object is first used. Each parsed document is wrapped in a
 * tree of ScriptModuleRootNode, ScriptNode and ScriptInputNode objects whose values are exposed
 * through bean getters. reload swaps one map entry in place, so later lookups see the new tree.
 */
package com.veltetro.relax.reader.script

import java.io.File

import com.veltetro.Relax.RichString
import com.veltetro.relax.reader.{GenericDataNode, GenericPropertyNode, ScriptModuleNode, SmileXml}
import com.veltetro.relax.util.XMLUtils

import scala.beans.BeanProperty

import scala.collection.JavaConverters._

object ScriptModuleReader {
  private val allScriptModuleRootNodesMap: scala.collection.mutable.Map[String, ScriptModuleRootNode] = {
    val ret = scala.collection.mutable.Map.empty[String, ScriptModuleRootNode]
    try {
      // Modules loaded before a failing one stay in the map. A later module with a duplicate name
      // overwrites the earlier entry.
      SmileXml.scriptModuleNodes.map(x => ret.put(x.name, load(x)))
    } catch {
      case e: Exception => {
        //loading failures are reported and the remaining modules are skipped
        System.err.println("*********** => failed to load script modules : " + e)
        e.printStackTrace()
      }
    }
    ret
  }

  /**
   * Returns a fresh list copied from the map's values, in the map's iteration order rather than
   * load order.
   */
  def allScriptModuleRootNodes: Seq[ScriptModuleRootNode] = allScriptModuleRootNodesMap.values.toList

  private def load(scriptModuleNode: ScriptModuleNode): ScriptModuleRootNode = {
    val xmlFile: File = new File(scriptModuleNode.xmlFileName)
    // A missing file does not stop loading: a hint is printed and the module's initial XML content
    // is parsed instead.
    val node = xmlFile.exists() match {
      case true => XMLUtils.readXml(xmlFile, "script-module")
      case false => {
        System.err.println("*********** => file does not exist : " + xmlFile.getAbsolutePath)
        if (scriptModuleNode.isLibModule) {
          System.err.println(s"install the relevant component by 'install-component ${scriptModuleNode.importComponentName}' and reload")
        } else {
          System.err.println(s"run '${scriptModuleNode.name}/prepareForce' to create the file")
        }
        XMLUtils.readXml(scriptModuleNode.initXmlFileContent, "script-module")
      }
    }
    new ScriptModuleRootNode(node, scriptModuleNode)
  }

  def reload(scriptModuleNode: ScriptModuleNode): Unit = {
    this.allScriptModuleRootNodesMap.put(scriptModuleNode.name, load(scriptModuleNode))
  }

  def getScriptModuleRootNode(scriptModuleName: String): ScriptModuleRootNode = {
    // Matches on the module node's name, not the XML name attribute; .get throws
    // NoSuchElementException when no module matches.
    this.allScriptModuleRootNodes.find(_.scriptModuleNode.name == scriptModuleName).get
  }
}

class ScriptModuleRootNode(node: scala.xml.Node, @BeanProperty val scriptModuleNode: ScriptModuleNode) {
  @BeanProperty val name: String = (node \ "@name").text
  val packageName: String = scriptModuleNode.packageName
  @BeanProperty lazy val doclet: String = (node \ "doc").text
  @BeanProperty val scriptNodes: java.util.List[ScriptNode] = (node \ "script").map(new ScriptNode(_, scriptModuleNode)).asJava
  @BeanProperty lazy val spacifiedName: String = name.spacifiedName
}

class ScriptNode(val node: scala.xml.Node, @BeanProperty val scriptModuleNode: ScriptModuleNode) {
  @BeanProperty val name: String = (node \ "@name").text
  val prefix: String = (node \ "@prefix").text
  @BeanProperty lazy val doclet: String = (node \ "doc").text
  @BeanProperty val inputNodes: java.util.List[ScriptInputNode] = (node \ "input").map(new ScriptInputNode(_)).asJava
  /**
   * An input is mandatory when it is neither optional nor has a default expression.
   */
  @BeanProperty val mandatoryInputNodes: java.util.List[ScriptInputNode] = inputNodes.asScala.filter(_.mandatory).asJava

  /**
   * For module package "a.b" and prefix "x" this gives "a.b.script.x.", and with no prefix
   * "a.b.script."; fqScriptClassName for script "Foo" is then "a.b.script.x.FooScript".
   */
  @BeanProperty protected val packageName: String = scriptModuleNode.packageName + ".script." + (if (prefix.equals("")) "" else prefix + ".")
  @BeanProperty protected val packageNameForDoc: String = scriptModuleNode.packageName + ".script"
  @BeanProperty lazy val justScriptClassName: String = name + "Script"
  @BeanProperty lazy val fqScriptClassName: String = packageName + justScriptClassName
  @BeanProperty lazy val fqScriptCodeClassName: String = fqScriptClassName + "Code"
  @BeanProperty lazy val inputPresent: Boolean = inputNodes.asScala.nonEmpty
  @BeanProperty lazy val dataNode: GenericDataNode = GenericDataNode("Input", genericPropertyNodes)
  @BeanProperty lazy val docletNotPresent = doclet == ""
  @BeanProperty lazy val genericPropertyNodes: java.util.List[GenericPropertyNode] = inputNodes.asScala.map(_.toGenericPropertyNode).asJava
}

class ScriptInputNode(val node: scala.xml.Node) {
  @BeanProperty val name: String = (node \ "@name").text
  val typeName: String = (node \ "@type").text
  /**
   * Only the exact text "true" counts; a missing attribute yields empty text and therefore false.
   */
  @BeanProperty val optional: Boolean = (node \ "@optional").text == "true"
  @BeanProperty lazy val defaultExpr: Option[String] = {
    val ret: String = (node \ "expr").text.trim
    // Text made only of whitespace trims to empty and is treated as no default.
    if (ret.equals("")) None else Some(ret)
  }
  /**
   * Reading defaultExpr here evaluates the lazy value during construction.
   */
  @BeanProperty val mandatory: Boolean = !optional && defaultExpr.isEmpty

  @BeanProperty lazy val justDataType: String = {
    typeName
  }

  @BeanProperty lazy val toGenericPropertyNode: GenericPropertyNode = new GenericPropertyNode(name, "primitive", justDataType, optional, false, defaultExpr)

}
