/*
 * Loads query-module XML descriptions into a tree of node objects whose bean properties derive
 * class, package and actor names from the XML attributes. The object fills a map keyed by module
 * name when it is first accessed. It loads each module listed by SmileXml from its XML file, or
 * from the module's initial content when the file is missing. QueryModuleRootNode turns query and
 * projection children into ReadDomainNode and ProjectionNode. Projections own groups, groups own
 * invariants, and each child keeps a reference to its parent. Event nodes are looked up lazily
 * through StreamModuleReader, so that lookup runs only when those properties are first read.
 */
package com.veltetro.relax.reader.query

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.beans.BeanProperty
import scala.xml.Node

import java.util
import java.io.File

import com.veltetro.Relax.RichString
import com.veltetro.relax.util.XMLUtils
import com.veltetro.relax.reader.SmileXml
import com.veltetro.relax.reader.QueryModuleNode
import com.veltetro.relax.reader.stream.{EventNode, StreamModuleReader}
import com.veltetro.relax.reader.domain.FuncletNode

object QueryModuleReader {

  /**
   * Mutable so that reload can replace one module's tree. Keyed by module name, so two modules
   * with the same name keep only the last one loaded.
   */
  private val allQueryModuleRootNodesMap = {

    val ret = mutable.Map[String, QueryModuleRootNode]()
    // map is used only for its side effect of filling ret, and its result is discarded.
    SmileXml.queryModuleNodes map { x => ret.put(x.name, load(x))}

    ret;
  }

  /**
   * Builds a new list on each call, in the map's hash order rather than SmileXml's order.
   */
  def allQueryModuleRootNodes: Seq[QueryModuleRootNode] = allQueryModuleRootNodesMap.values.toList

  def getQueryModuleRootNode(queryModuleName: String): QueryModuleRootNode = {

    // Matches on the QueryModuleNode name, not the XML name attribute, and .get throws
    // NoSuchElementException when no module matches.
    allQueryModuleRootNodes.find(p => p.queryModuleNode.name == queryModuleName).get
  }

  private def load(queryModuleNode: QueryModuleNode): QueryModuleRootNode = {

    val xmlFile = new File(queryModuleNode.xmlFileName)
    val node: Node =
    if(xmlFile.exists()){

      XMLUtils.readXml(xmlFile, "query-module")
    }
    else {

      // fall back to the initial module content when the file is missing
      System.err.println(s"*********** => file does not exist : ${xmlFile.getAbsolutePath}")
      // Library modules get an install hint and other modules get a prepareForce hint, but both
      // then parse the initial content below.
      if(queryModuleNode.isLibModule) {

        System.err.println(s"install the relevant component by 'install-component ${queryModuleNode.importComponentName}' and reload")
      }
      else {

        System.err.println(s"run '${queryModuleNode.name}/prepareForce' to create the file")
      }
      XMLUtils.readXml(queryModuleNode.initXmlFileContent, "query-module")
    }
    new QueryModuleRootNode(node, queryModuleNode)
  }

  def reload(queryModuleNode: QueryModuleNode): Unit = {

    // Adds a new entry or replaces an existing one, while root nodes fetched earlier still hold
    // the old tree.
    allQueryModuleRootNodesMap.put(queryModuleNode.name, load(queryModuleNode))
  }

  def getReadDomainNode(fqDomainName: String): Option[ReadDomainNode] = {

    // Searches read domains across every module for an fqName such as "sales::Orders", giving None
    // when nothing matches.
    allQueryModuleRootNodes.flatMap(_.readDomainNodes.asScala).find(_.fqName == fqDomainName)
  }
}

class QueryModuleRootNode(node: Node, @BeanProperty val queryModuleNode: QueryModuleNode) {

  /**
   * An absent name attribute yields an empty string, because text of an empty NodeSeq is empty.
   * This must stay above the projection nodes, since ProjectionNode reads it eagerly through the
   * this reference.
   */
  @BeanProperty val name = (node \ "@name").text
  @BeanProperty val readDomainNodes: util.List[ReadDomainNode] =
    (node \ "query").map(new ReadDomainNode(_, queryModuleNode)).asJava
  @BeanProperty val projectionNodes: util.List[ProjectionNode] =
    (node \ "projection").map(new ProjectionNode(_, this)).asJava
  @BeanProperty lazy val doclet: String = (node \ "doc").text
  /**
   * For example, package "a.b" and name "Sales" give "a.b.SalesMetaData".
   */
  @BeanProperty lazy val metadataClassName = s"${queryModuleNode.packageName}.${name}MetaData"
  @BeanProperty lazy val isReadDomainPresent: Boolean = readDomainNodes.size() > 0
  @BeanProperty lazy val isProjectorPresent: Boolean = projectionNodes.size() > 0

  @BeanProperty lazy val spacifiedName = name.spacifiedName

}

class ReadDomainNode(node: Node, @BeanProperty val queryModuleNode: QueryModuleNode) {

  @BeanProperty val name = (node \ "@name").text
  /**
   * Only the exact text "true" counts; "True" or a missing attribute gives false.
   */
  val custom = (node \ "@custom").text == "true"
  val prefix = (node \ "@prefix").text
  @BeanProperty val hasCustomJava = custom
  @BeanProperty val doclet = (node \ "doc").text
  @BeanProperty val justAbstractClassName = s"${name}QueryLogic"
  /**
   * packageName is lazy, so it can be used here before its declaration, and prefix is already set.
   * With package "a.b", no prefix and name "Orders" this gives "a.b.querylogic.OrdersQueryLogic";
   * prefix "x" gives "a.b.querylogic.x.OrdersQueryLogic".
   */
  @BeanProperty val fqAbstractClassName = s"${packageName}${justAbstractClassName}"
  @BeanProperty val fqClassName = s"${fqAbstractClassName}Code"
  @BeanProperty val fqTestClassName = s"${fqAbstractClassName}TestSuite"
  @BeanProperty val justCustomClassName = s"${name}CustomQueryLogic"

  lazy val fqName = s"${queryModuleNode.name}::${name}"
  protected lazy val packageName = s"${queryModuleNode.packageName}.querylogic.${if(prefix == "") "" else s"${prefix}."}"
  @BeanProperty lazy val fqCustomClassName = s"${packageName}${justCustomClassName}"
  @BeanProperty val funcletNodes = (node \ "funclet").map({ funcletNode => new FuncletNode(funcletNode) }).asJava
  @BeanProperty lazy val spacifiedName = name.spacifiedName
  @BeanProperty val packageNameForDoc = s"${queryModuleNode.packageName}.querylogic"
}

class ProjectionNode(node: Node, @BeanProperty val queryModuleRootNode: QueryModuleRootNode) {

  @BeanProperty val queryModuleNode = queryModuleRootNode.queryModuleNode
  @BeanProperty val name = (node \ "@name").text
  /**
   * Qualified by the root's XML name attribute, unlike ReadDomainNode.fqName, which uses the
   * QueryModuleNode name.
   */
  @BeanProperty val fqName = s"${queryModuleRootNode.name}::${name}"
  @BeanProperty val streamModuleName = (node \ "@stream-module-name").text
  @BeanProperty lazy val streamModuleRootNode = StreamModuleReader.getStreamModuleRootNode(streamModuleName)
  /**
   * Root "Sales" with projection "Orders" gives "projector-Sales-orders-actor".
   */
  @BeanProperty lazy val actorName = s"projector-${queryModuleRootNode.name}-${name.toLowerCase}-actor"
  /**
   * The trailing dot lets class names be appended directly.
   */
  @BeanProperty lazy val packageName = s"${queryModuleNode.packageName}.projector.${name.toLowerCase}."
  @BeanProperty lazy val justClassName = s"${name}Projector"
  @BeanProperty lazy val fqClassName = s"${packageName}${justClassName}"
  @BeanProperty val fqTestClassName = s"${fqClassName}TestSuite"

  @BeanProperty val projectionGroupNodes: util.List[ProjectionGroupNode] =
    (node \ "projection-group").map(new ProjectionGroupNode(_, this)).asJava

  /**
   * A group whose trimmed name is empty is the default group, so this list holds only the named
   * groups.
   */
  @BeanProperty val projectionGroupButDefaultNodes =
    projectionGroupNodes.asScala.filter(_.name != "").asJava

  @BeanProperty val invariantNodes: util.List[ProjectionInvariantNode] =
    projectionGroupNodes.asScala.flatMap(_.invariantNodes.asScala).asJava

  @BeanProperty lazy val fqFixtureClassName = s"${fqClassName}Fixture"
  @BeanProperty lazy val justFixtureClassName = fqFixtureClassName.substring(fqFixtureClassName.lastIndexOf('.') + 1)
  @BeanProperty lazy val eventNodes: util.List[EventNode] =
    projectionGroupNodes.asScala.flatMap(_.eventNodes.asScala).asJava
  @BeanProperty lazy val dependentEventNodeNames: util.List[String] =
    // Going through toSet removes duplicate event names across groups but does not keep their
    // order.
    projectionGroupNodes.asScala.flatMap(_.dependentEventNodeNames.asScala).toSet.toList.asJava
  @BeanProperty lazy val spacifiedName = name.spacifiedName
  /**
   * A list, so it may be empty or hold several unnamed groups.
   */
  @BeanProperty val projectionDefaultNode =
    projectionGroupNodes.asScala.filter(_.name == "").asJava

  @BeanProperty lazy val packageNameForDoc = s"${queryModuleNode.packageName}.projector.${name.toLowerCase}"
}

class ProjectionGroupNode(node: Node, @BeanProperty val projectionNode: ProjectionNode) {

  /**
   * Trimmed, so a name made only of whitespace also marks the default group.
   */
  @BeanProperty val name = (node \ "@name").text.trim
  @BeanProperty lazy val isDefault = name == ""
  @BeanProperty lazy val actorName = s"projector-${projectionNode.queryModuleRootNode.name}-${projectionNode.name.toLowerCase}-${name.toLowerCase}-actor"
  /**
   * For the default group of projection "Orders" this is just "OrdersProjectorCode".
   */
  @BeanProperty val justHandlerClassName = s"${name}${projectionNode.name}ProjectorCode"
  @BeanProperty val fqHandlerClassName = s"${projectionNode.packageName}${justHandlerClassName}"
  /**
   * Collects the name attribute of each event-ref, and refs without one add nothing.
   */
  val eventRefNameList: util.List[String] =
    (node \ "event-ref" ).flatMap( node => (node \ "@name").map(_.text) ).asJava

  @BeanProperty lazy val eventNodes: util.List[EventNode] =
    // Names that StreamModuleReader cannot resolve give an empty Option and are dropped.
    eventRefNameList.asScala.flatMap { name => StreamModuleReader.getEventNode(name).toList }.asJava

  /**
   * May hold repeats, which ProjectionNode removes when it merges the groups.
   */
  @BeanProperty lazy val dependentEventNodeNames: util.List[String] = eventNodes.asScala.flatMap(_.dependentEventSet).asJava
  @BeanProperty lazy val justClassName = s"${name}Group${projectionNode.name}Projector"
  @BeanProperty lazy val fqClassName = s"${projectionNode.packageName}${justClassName}"
  @BeanProperty val invariantNodes: util.List[ProjectionInvariantNode] =
    (node \ "invariant" ).map(new ProjectionInvariantNode(_, this)).asJava
  @BeanProperty lazy val spacifiedName = name.spacifiedName
}

class ProjectionInvariantNode(node: Node, @BeanProperty val projectionGroupNode: ProjectionGroupNode) {

  @BeanProperty val name = (node \ "@name").text.trim
  @BeanProperty val justTraitClassName = s"${name}ProjectorInvariant"
  @BeanProperty lazy val fqTraitClassName = s"${projectionGroupNode.projectionNode.packageName}${justTraitClassName}"
  /**
   * Implementation classes go into an "invariant." subpackage of the projection package, while the
   * trait sits in the projection package itself.
   */
  @BeanProperty lazy val fqClassName = s"${projectionGroupNode.projectionNode.packageName}invariant.${name}ProjectorInvariantCode"
  @BeanProperty lazy val projectionNode = projectionGroupNode.projectionNode
}
