/*
 * Parses the project's "smile" XML descriptor into an object model: a root with modules gathered
 * from groups, export lists, bundles, imported library entries and an elephant-tusk section of
 * text templates. The companion object loads one instance from ProjectHome.smileXmlFileName when
 * first touched, then evaluates each module reader's root-node member, and reload replaces the
 * instance. Exports and bundles keep a reference to the root to resolve module names against its
 * moduleNodes. ElephantTuskNode builds a text file from a header, import/export snippets and
 * per-module entries grouped into sections.
 */
package com.veltetro.relax.reader

import scala.xml._

import java.io._

import com.veltetro.relax._
import com.veltetro.relax.util.XMLUtils
import com.veltetro.relax.reader.data.DataModuleReader
import com.veltetro.relax.reader.mongo.MongoModuleReader
import com.veltetro.relax.reader.slick.SlickModuleReader
import com.veltetro.relax.reader.stream.StreamModuleReader
import com.veltetro.relax.reader.query.QueryModuleReader
import com.veltetro.relax.reader.flow.FlowModuleReader
import com.veltetro.relax.reader.process.ProcessModuleReader
import com.veltetro.relax.reader.domain.DomainModuleReader
import com.veltetro.relax.reader.script.ScriptModuleReader
import com.veltetro.relax.reader.play.PlayModuleReader
import com.veltetro.relax.reader.view.ViewModuleReader

/**
 * Root attributes are read without trimming; a missing attribute yields an empty string, not an
 * error.
 */
class SmileXml(node: Node) {
  val name = (node \ "@name").text
  val modelName = (node \ "@model-name").text
  val goodName = (node \ "@good-name").text
  val version = (node \ "@version").text

  /**
   * Modules are flattened in document order, group by group, and each gets its enclosing group's
   * trimmed name.
   */
  val moduleNodes: Seq[ModuleNode] = (
    for (groupNode <- (node \ "group");
         moduleNode <- (groupNode \ "module"))
      yield ModuleNode.get(moduleNode, (groupNode \ "@name").text.trim)
    )

  /**
   * Each entry points at componentPath/name/lib.txt, so a name "json" resolves to componentPath +
   * "/json/lib.txt".
   */
  lazy val importLibEntryList: Seq[LibEntry] = (
    for (node <- (node \ "import-lib"))
      yield {
      val name: String = (node \ "@name").text.trim
      new LibEntry(new File(RelaxHome.componentPath + "/" + name + "/" + "lib.txt"))
    }
    )

  /**
   * Exports and bundles are built during construction and read modelName, version and moduleNodes
   * from this root, so those vals must stay declared above them.
   */
  val exportNodes: Seq[ExportNode] = (
    for (node <- (node \ "export-list"))
      yield new ExportNode(node, this)
    )

  val bundleNodes: Seq[BundleNode] = (
    for (node <- (node \ "bundle"))
      yield new BundleNode(node, this)
    )

  /**
   * Builds a new node on every call; head throws if the descriptor has no elephant-tusk element.
   */
  def elephantTuskNode = new ElephantTuskNode((node \ "elephant-tusk").head)
}

case class ExportNode(node: Node, root: SmileXml) {
  val modelName = root.modelName

  val exportName = (node \ "@name").text.trim
  val version = (node \ "@version").text.trim

  /**
   * A model "shop", export "api" and version "1.0" give "shop-api-1.0".
   */
  val fqName = modelName + "-" + exportName + "-" + version

  val exportModuleNames: Seq[String] = (for (childNode <- (node \ "export")) yield (childNode \ "@name").text.trim)
  /**
   * Keeps the root's module order, not the listed order; names with no matching module are
   * dropped.
   */
  lazy val exportModuleNodeList: Seq[ModuleNode] = root.moduleNodes.filter(exportModuleNames contains _.name)

  val dependsOnLibNameList: Seq[String] = (for (childNode <- (node \ "depends-on-lib")) yield (childNode \ "@name").text.trim)
}

case class BundleNode(node: Node, root: SmileXml) {
  val modelName = root.modelName

  val name = (node \ "@name").text.trim
  /**
   * Bundles take the root's version, not an attribute of their own.
   */
  val version = root.version

  val fqName = modelName + "-" + name + "-" + version

  /**
   * A bundle with no module children selects every module in the descriptor.
   */
  private val moduleNames: Seq[String] = {
    val ret: Seq[String] = (for (childNode <- (node \ "module")) yield (childNode \ "@name").text.trim)
    if (ret.isEmpty) {
      root.moduleNodes.map(_.name)
    } else ret
  }

  // Selected modules plus their transitive dependencies, one per module name
  lazy val moduleList: Seq[ModuleNode] = {
    val moduleNodeList = root.moduleNodes.filter(moduleNames contains _.name)

    val dependencyList: Seq[ModuleNode] = for {aModuleNode <- moduleNodeList
                                               dependency <- aModuleNode.transitiveDependsOnModuleNodeList}
      yield dependency
    // groupBy returns a Map, so dependency order is not kept; the first node seen per name wins.
    val uniqueDependencies = dependencyList.groupBy(_.name).map(entry => entry._2.head)
    (moduleNodeList ++ uniqueDependencies).distinct
  }

}

object SmileXml {

  /**
   * Read during object initialization; a missing or invalid file makes the first access to
   * SmileXml fail.
   */
  private var _smileXml: SmileXml = load()

  // Runs after the assignment above so the instance is set before any reader is evaluated.
  loadAllModules()

  def allModuleNodeList = _smileXml.moduleNodes

  def allSbtModuleNodeList = allModuleNodeList.filter(_.isSbtModule)

  def exportNodeList = _smileXml.exportNodes

  def bundleNodeList = _smileXml.bundleNodes

  def importLibEntryList = _smileXml.importLibEntryList

  def projectName = _smileXml.name

  def goodName = _smileXml.goodName

  def modelName = _smileXml.modelName

  def version = _smileXml.version

  def elephantTuskNode = _smileXml.elephantTuskNode

  private def load(): SmileXml = {
    val rootNode = XMLUtils.readXml(new File(ProjectHome.smileXmlFileName), "smile")
    new SmileXml(rootNode)
  }

  /**
   * Returns the object for chaining; the lazy typed lists below are computed once on first access
   * and are not rebuilt here.
   */
  def reload(modulesToBeReloaded: Boolean): this.type = {
    _smileXml = load()
    if (modulesToBeReloaded)
      loadAllModules()
    this
  }

  /**
   * Each member is evaluated only for its side effect of loading that reader's nodes; the values
   * are discarded.
   */
  private def loadAllModules(): Unit = {
    DataModuleReader.allDataModuleRootNodes
    MongoModuleReader.allMongoModuleRootNodes
    SlickModuleReader.allSlickModuleRootNodes
    StreamModuleReader.allStreamModuleRootNodes
    QueryModuleReader.allQueryModuleRootNodes
    DomainModuleReader.allDomainModuleRootNodes
    FlowModuleReader.allFlowModuleRootNodes
    ProcessModuleReader.allProcessModuleRootNodes
    PlayModuleReader.allPlayModuleRootNodes
    ScriptModuleReader.allScriptModuleRootNodes
    ViewModuleReader.allViewModuleRootNodes
  }

  /**
   * The cast relies on every DATA-typed node being a DataModuleNode; otherwise a
   * ClassCastException is thrown. The lists below follow the same pattern.
   */
  lazy val dataModuleNodes = for (node <- allModuleNodeList if (node.moduleTypeEnum == ModuleType.DATA))
    yield node.asInstanceOf[DataModuleNode]

  lazy val mongoModuleNodes = for (node <- allModuleNodeList if (node.moduleTypeEnum == ModuleType.MONGO))
    yield node.asInstanceOf[MongoModuleNode]

  lazy val slickModuleNodes = for (node <- allModuleNodeList if (node.moduleTypeEnum == ModuleType.SLICK))
    yield node.asInstanceOf[SlickModuleNode]

  lazy val searchModuleNodes = for (node <- allModuleNodeList if (node.moduleTypeEnum == ModuleType.SEARCH))
    yield node.asInstanceOf[SearchModuleNode]

  lazy val flowModuleNodes = for (node <- allModuleNodeList if (node.moduleTypeEnum == ModuleType.FLOW))
    yield node.asInstanceOf[FlowModuleNode]

  lazy val processModuleNodes = for (node <- allModuleNodeList if (node.moduleTypeEnum == ModuleType.PROCESS))
    yield node.asInstanceOf[ProcessModuleNode]

  lazy val streamModuleNodes = for (node <- allModuleNodeList if (node.moduleTypeEnum == ModuleType.STREAM))
    yield node.asInstanceOf[StreamModuleNode]

  lazy val domainModuleNodes = for (node <- allModuleNodeList if (node.moduleTypeEnum == ModuleType.DOMAIN))
    yield node.asInstanceOf[DomainModuleNode]

  lazy val queryModuleNodes = for (node <- allModuleNodeList if (node.moduleTypeEnum == ModuleType.QUERY))
    yield node.asInstanceOf[QueryModuleNode]

  lazy val scriptModuleNodes = for (node <- allModuleNodeList if (node.moduleTypeEnum == ModuleType.SCRIPT))
    yield node.asInstanceOf[ScriptModuleNode]

  lazy val playModuleNodes = for (node <- allModuleNodeList if (node.moduleTypeEnum == ModuleType.PLAY))
    yield node.asInstanceOf[PlayModuleNode]

  lazy val viewModuleNodes = for (node <- allModuleNodeList if (node.moduleTypeEnum == ModuleType.VIEW))
    yield node.asInstanceOf[ViewModuleNode]

  lazy val vueModuleNodes = for (node <- allModuleNodeList if (node.moduleTypeEnum == ModuleType.VUE))
    yield node.asInstanceOf[VueModuleNode]

  lazy val serverModuleNodes = allModuleNodeList.filter(_.isServerSideModule)

  def findModuleNode(moduleName: String): Option[ModuleNode] = {
    allModuleNodeList.find(node => node.name == moduleName)
  }

  /**
   * Throws NoSuchElementException when no module has that name.
   */
  def getModuleNode(moduleName: String): ModuleNode = findModuleNode(moduleName).get

  /**
   * Throws ClassCastException if the named module is not a VueModuleNode.
   */
  def getVueModuleNode(moduleName: String): VueModuleNode = getModuleNode(moduleName).asInstanceOf[VueModuleNode]

}

class ElephantTuskNode(node: Node) {
  val header = (node \ "header").text.trim

  /**
   * toMap keeps the last entry when a name repeats.
   */
  val importLibMap: Map[String, String] = (for (childNode <- (node \ "import-lib-entry"))
    yield (childNode \ "@name").text.trim -> (childNode \ "content").text.trim).toMap

  val importMap: Map[String, String] = (for (childNode <- (node \ "import-entry"))
    yield (childNode \ "@name").text.trim -> (childNode \ "content").text.trim).toMap

  val exportMap: Map[String, String] = (for (childNode <- (node \ "export-entry"))
    yield (childNode \ "@name").text.trim -> (childNode \ "content").text.trim).toMap

  val moduleEntryList: List[TuskModuleEntryNode] = (for (childNode <- (node \ "module-entry"))
    yield new TuskModuleEntryNode(childNode)).toList

  /**
   * Every requested name must exist in its map, or get throws NoSuchElementException; lines from
   * the sets come out in set iteration order.
   */
  def firstPart(exportName: String,
                importNameSet: Set[String],
                importLibSet: Set[String]): String = {
    s"""$header
       |
       |${importLibSet.map(x => importLibMap.get(x).get).mkString("\n")}
       |${importNameSet.map(x => importMap.get(x).get).mkString("\n")}
       |${exportMap.get(exportName).get}
       |""".stripMargin
  }

  /**
   * Entries keep their moduleEntryList order within a section, but groupBy leaves section order
   * unspecified; two entries a and b in group g1 give "section g1 {", then a and b on tab-indented
   * lines, then "}".
   */
  def lastPart(moduleNameList: List[String]): String = {
    val list = moduleEntryList.filter(moduleNameList contains _.moduleName)
    list.groupBy(_.groupName).map(entry => {
      s"""section ${entry._1} {
           |	${entry._2.map(_.content).mkString("\n\t")}
           |}
         """.stripMargin
    }).mkString("\n\n")
  }
}

/**
 * One module's snippet for the elephant-tusk output, tied to a group name that decides its
 * section.
 */
class TuskModuleEntryNode(node: Node) {
  val moduleName = (node \ "@name").text.trim
  val groupName = (node \ "@group-name").text.trim
  val content = (node \ "content").text.trim
}
