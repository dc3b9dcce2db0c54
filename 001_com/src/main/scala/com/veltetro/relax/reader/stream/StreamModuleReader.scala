/*
 * Loads one XML description per stream module and wraps each in a tree of node objects. The tree
 * runs from module root to event data, categories, events and properties, and exposes derived
 * class names and source-code fragments. StreamModuleReader holds a mutable map from module name
 * to root node, which is filled when the object is first initialised and replaced one module at a
 * time by reload. Root nodes build their child lists eagerly, and every child keeps a
 * back-reference to its root. Cross-module lookups, such as an event's replacement, go back
 * through StreamModuleReader and resolve against whatever modules are in the map when first read;
 * the lazy result then stays fixed.
 */
package com.veltetro.relax.reader.stream

import beans.BeanProperty
import com.veltetro.relax.reader.{GenericDataNode, GenericPropertyNode, StreamModuleNode, SmileXml}
import collection.JavaConversions._
import com.veltetro.relax.xml.Utils
import com.veltetro.Relax.RichString
import com.veltetro.relax.util.XMLUtils

object StreamModuleReader {

  /**
   * Keyed by StreamModuleNode name, so a put for an existing name replaces that module's root.
   */
  private val allStreamModuleRootNodesMap =
    scala.collection.mutable.Map.empty[String, StreamModuleRootNode]

  // Runs once, at object initialisation, and map is used only for its side effect; a later module
  // with the same name overwrites an earlier one.
  SmileXml.streamModuleNodes.map(x => allStreamModuleRootNodesMap.put(x.name, load(x)))

  /**
   * Returns a fresh list snapshot whose order follows the hash map's iteration, not the order of
   * SmileXml.streamModuleNodes.
   */
  def allStreamModuleRootNodes: Seq[StreamModuleRootNode] = allStreamModuleRootNodesMap.values.toList

  def getStreamModuleRootNode(streamModuleName: String): StreamModuleRootNode = {
    // Throws NoSuchElementException from get when no loaded module has this name.
    allStreamModuleRootNodes.find(_.streamModuleNode.name == streamModuleName).get
  }

  private def load(streamModuleNode: StreamModuleNode): StreamModuleRootNode = {
    val xmlFile = new java.io.File(streamModuleNode.xmlFileName)
    // A missing file does not fail the load: a hint goes to stderr (install the component for
    // library modules, otherwise run prepareForce) and the node's initial XML content is parsed
    // instead.
    val node = if (xmlFile.exists()) {
      XMLUtils.readXml(xmlFile, "stream-module")
    } else {
      System.err.println("*********** => file does not exist : " + xmlFile.getAbsolutePath)
      if (streamModuleNode.isLibModule)
        System.err.println("install the relevant component by 'install-component " + streamModuleNode.importComponentName + "' and reload")
      else
        System.err.println("run '" + streamModuleNode.name + "/prepareForce' to create the file")
      XMLUtils.readXml(streamModuleNode.initXmlFileContent, "stream-module")
    }

    new StreamModuleRootNode(node, streamModuleNode)
  }

  /**
   * Expects the "Module::Event" form built by EventNode.fqName, where Module is the XML name
   * attribute rather than the map key; returns the first match across all modules, or None.
   */
  def getEventNode(fqEventName: String): Option[EventNode] = {
    allStreamModuleRootNodes.flatMap(_.eventNodes).find(_.fqName == fqEventName)
  }

  def getEventTagNode(fqEventTagName: String): Option[EventCategoryNode] = {
    allStreamModuleRootNodes.flatMap(_.eventCategoryNodes).find(_.fqName == fqEventTagName)
  }

  /**
   * Only this module's root is rebuilt; nodes of other modules keep any lazy values already
   * cached, such as replacedByEvent pointing at the old nodes.
   */
  def reload(streamModuleNode: StreamModuleNode) {
    allStreamModuleRootNodesMap.put(streamModuleNode.name, load(streamModuleNode))
  }
}
/* ------------------------- */

class StreamModuleRootNode(node: xml.Node, @BeanProperty val streamModuleNode: StreamModuleNode) {
  /**
   * An absent attribute yields an empty string rather than an error.
   */
  @BeanProperty val name: String = node \ "@name" text
  val packageName = streamModuleNode.packageName

  /**
   * One entry per name attribute of each past-event child; children without a name contribute
   * nothing. JavaConversions turns the Scala sequence into the Java list.
   */
  @BeanProperty val pastEventNames: java.util.List[String] =
    for (childNode <- node \ "past-event";
         ch1 <- childNode \ "@name")
    yield ch1 text

  @BeanProperty val eventDataNodes: java.util.List[EventDataNode] =
    for (childNode <- node \ "event-data")
    yield new EventDataNode(childNode, this)

  @BeanProperty val eventCategoryNodes: java.util.List[EventCategoryNode] =
    for (childNode <- node \ "event-category")
    yield new EventCategoryNode(childNode, this)

  @BeanProperty val eventNodes: java.util.List[EventNode] =
    for (childNode <- node \ "event")
    yield new EventNode(childNode, this)

  /**
   * Active here means neither replaced nor archived, so self-replaced events are excluded, unlike
   * EventNode.isActive.
   */
  @BeanProperty val activeEventNodes: java.util.List[EventNode] = eventNodes.filterNot(_.isReplacedBy).filterNot(_.isArchived)

  @BeanProperty val archivedEventNodes: java.util.List[EventNode] = eventNodes.filter(_.isArchived)

  /**
   * Active events come first, then archived ones.
   */
  @BeanProperty val activePlusArchivedEventNodes: java.util.List[EventNode] = activeEventNodes ++ archivedEventNodes

  @BeanProperty val replacedEventNodes: java.util.List[EventNode] = eventNodes.filter(_.isReplacedBy)

  @BeanProperty val archivedEventPresent: Boolean = archivedEventNodes.size > 0
  @BeanProperty val replacedEventPresent: Boolean = replacedEventNodes.size > 0
  @BeanProperty val pastEventPresent: Boolean = pastEventNames.size > 0

  @BeanProperty lazy val doclet: String = node \ "doc" text

  /**
   * With package "a.b" and name "Orders" this gives "a.b.OrdersWriter", while stream classes such
   * as fqEventClassName land under "a.b.stream.", e.g. "a.b.stream.OrdersEvent".
   */
  @BeanProperty lazy val fqWriterClassName: String = packageName + "." + name + "Writer"

  @BeanProperty lazy val streamPackageName: String = streamModuleNode.packageName + ".stream."

  @BeanProperty lazy val fqEventClassName: String = streamPackageName + name + "Event"

  @BeanProperty lazy val fqResolverClassName: String = streamPackageName + name + "EventResolver"

  @BeanProperty lazy val fqStreamClassName: String = streamPackageName + name + "Stream"

  @BeanProperty lazy val fqStreamReplicatorClassName: String = packageName + "." + name + "Replicator"

  @BeanProperty lazy val fqSequencerClassName: String = packageName + "." + name + "Sequencer"

  @BeanProperty lazy val fqSelfProjectorClassName: String = packageName + ".Self" + name + "Projector"

  @BeanProperty lazy val justStreamReaderClassName: String = name + "Reader"

  @BeanProperty lazy val fqHandlerClassName: String = streamPackageName + name + "StreamHandlers"

  @BeanProperty lazy val justConversionClassName: String = name + "UpCaster"

  @BeanProperty lazy val fqConversionClassName: String = streamPackageName + justConversionClassName

  /**
   * True if any event names a replaced-event, including one that names itself.
   */
  @BeanProperty lazy val isConversionNeeded: Boolean = eventNodes.exists(_.isReplacedBy)

  @BeanProperty lazy val spacifiedName: String = name.spacifiedName
}

/* ------------------------- */

class EventDataNode(node: xml.Node, @BeanProperty val moduleRootNode: StreamModuleRootNode) {

  @BeanProperty val name: String = node \ "@name" text

  @BeanProperty lazy val eventPropertyNodes: java.util.List[EventPropertyNode] =
    for (childNode <- node \ "event-property")
    yield new EventPropertyNode(childNode, moduleRootNode)

  @BeanProperty lazy val genericPropertyNodes: java.util.List[GenericPropertyNode] = eventPropertyNodes.map(_.toGenericPropertyNode)

  @BeanProperty lazy val fqClassName: String = moduleRootNode.streamPackageName + name

  @BeanProperty lazy val dataNode: GenericDataNode = new GenericDataNode(name, genericPropertyNodes)

  /**
   * An event-data with no event-property children is treated as an object, so typeName "Started"
   * becomes "Started.type".
   */
  @BeanProperty lazy val isObject: Boolean = eventPropertyNodes.isEmpty

  @BeanProperty lazy val toStringCodeFragment: String =
    // Each property is passed to Utils.toStringCode as a "name,type" string.
    Utils.toStringCode(eventPropertyNodes.toList.map(x => x.name + "," + x.typeName))

  @BeanProperty lazy val typeName: String = if (isObject) name + ".type" else name

  @BeanProperty lazy val fqTypeName: String = if (isObject) fqClassName + ".type" else fqClassName

}

/* ------------------------- */

class EventCategoryNode(node: xml.Node, @BeanProperty val moduleRootNode: StreamModuleRootNode) {
  @BeanProperty val name: String = node \ "@name" text

  /**
   * Same "Module::Name" form that getEventTagNode searches for.
   */
  val fqName: String = moduleRootNode.name + "::" + name

  @BeanProperty lazy val eventPropertyNodes: java.util.List[EventPropertyNode] =
    for (childNode <- node \ "event-property")
    yield new EventPropertyNode(childNode, moduleRootNode)

  @BeanProperty lazy val genericPropertyNodes: java.util.List[GenericPropertyNode] = eventPropertyNodes.map(_.toGenericPropertyNode)

  @BeanProperty lazy val justClassName: String = name + "Tag"

  @BeanProperty lazy val fqClassName: String = moduleRootNode.streamPackageName + justClassName

  @BeanProperty lazy val fqTypeName: String = fqClassName
}

/* ------------------------- */

class EventNode(node: xml.Node, @BeanProperty val moduleRootNode: StreamModuleRootNode) {
  @BeanProperty val name: String = node \ "@name" text

  val fqName: String = moduleRootNode.name + "::" + name

  /**
   * Archived only when the trimmed attribute is exactly "true"; an absent attribute gives false.
   */
  @BeanProperty val isArchived: Boolean = (node \ "@archived" text).trim == "true"

  /**
   * Any non-blank replaced-event attribute marks the event as replaced.
   */
  @BeanProperty val isReplacedBy: Boolean = (node \ "@replaced-event" text).trim().length > 0

  @BeanProperty val doclet: String = node \ "@doclet" text

  /**
   * A self-replaced event still counts as active; evaluating this reads replacedByEvent, which
   * throws if the named target is not loaded.
   */
  @BeanProperty lazy val isActive: Boolean = (!isArchived && !isReplacedBy) || isReplacedBySelf

  @BeanProperty lazy val replacedByEvent: EventNode = {
    val fqEventName: String = node \ "@replaced-event" text

    val optionEvent: Option[EventNode] = StreamModuleReader.getEventNode(fqEventName)

    // Throws NoSuchElementException when no loaded module has the named event; the lookup happens
    // on first access and is then cached.
    optionEvent.get
  }

  @BeanProperty lazy val isReplacedBySelf: Boolean = isReplacedBy && replacedByEvent.fqName == fqName

  @BeanProperty lazy val fqClassName: String = moduleRootNode.streamPackageName + name

  @BeanProperty lazy val eventPropertyNodes: java.util.List[EventPropertyNode] =
    for (childNode <- node \ "event-property")
    yield new EventPropertyNode(childNode, moduleRootNode)

  /**
   * Result keeps the module's category order, not the event's listing order, and names the module
   * does not define are silently dropped.
   */
  @BeanProperty lazy val eventCategoryNodes: java.util.List[EventCategoryNode] = {
    val categoryNameList = for (childNode <- node \ "event-category")
    yield childNode \ "@name" text

    moduleRootNode.eventCategoryNodes.filter(categoryNameList contains _.name)
  }

  @BeanProperty lazy val genericPropertyNodes: java.util.List[GenericPropertyNode] = eventPropertyNodes.map(_.toGenericPropertyNode)

  @BeanProperty lazy val dataNode: GenericDataNode = new GenericDataNode(name, genericPropertyNodes)

  @BeanProperty lazy val isObject: Boolean = eventPropertyNodes.isEmpty

  @BeanProperty lazy val toStringCodeFragment: String =
    Utils.toStringCode(eventPropertyNodes.toList.map(x => x.name + "," + x.typeName))

  @BeanProperty lazy val typeName: String = if (isObject) name + ".type" else name

  @BeanProperty lazy val fqTypeName: String = if (isObject) fqClassName + ".type" else fqClassName

  @BeanProperty lazy val toStringNames: String =
    // Builds "name(dataTypeText)" for each property, joined by commas without spaces.
    eventPropertyNodes.toList.map(x => x.name + "(" + x.toGenericPropertyNode.dataTypeText + ")").mkString(",")

  @BeanProperty lazy val nameCapToMinus: String = name.capToMinus

  /**
   * Transitive set of plain names: this event plus every same-module event replaced by it
   * (excluding self-replacement), recursively. If A is replaced by B and B by C, C's set is {C, B,
   * A}.
   */
  @BeanProperty lazy val dependentEventSet: Set[String] = {
    val ret: Set[String] = Set(name)

    ret ++ moduleRootNode
      .eventNodes
      .toList
      .filter(x => x.isReplacedBy && !x.isReplacedBySelf)
      .filter(_.replacedByEvent.fqName == fqName)
      .flatMap(_.dependentEventSet)
  }

  @BeanProperty lazy val spacifiedName: String = name.spacifiedName
}

/* ------------------------- */

case class EventPropertyNode(node: xml.Node, @BeanProperty val moduleRootNode: StreamModuleRootNode) {
  @BeanProperty val name: String = node \ "@name" text

  @BeanProperty val pec: String = node \ "@pec" text

  @BeanProperty lazy val typeName: String = node \ "@type" text

  /**
   * Not a bean property, and compared without trimming, unlike EventNode.isArchived.
   */
  val listable: Boolean = (node \ "@listable" text) == "true"

  @BeanProperty val optional: Boolean = (node \ "@optional" text) == "true"

  @BeanProperty lazy val doclet: String = node \ "doc" text

  @BeanProperty lazy val toGenericPropertyNode: GenericPropertyNode =
    new GenericPropertyNode(name, pec, typeName, optional, listable, None, doclet)

  /**
   * Only pec "primitive" or "composite" is handled; anything else hits ??? and throws
   * NotImplementedError on first read. Listable ignores optional. For primitive "Int" named
   * "count" and optional, this gives wrapper.getIntOption("count").
   */
  @BeanProperty lazy val wrapperConstructorFragment: String =
    (pec, listable, optional) match {
      case ("primitive", false, false) => "wrapper.get" + typeName + "(\"" + name + "\")"
      case ("primitive", false, true) => "wrapper.get" + typeName + "Option(\"" + name + "\")"
      case ("primitive", true, _) => "wrapper.get" + typeName + "List(\"" + name + "\")"
      case ("composite", false, false) => typeName + ".fromDocument(wrapper.getDocument(\"" + name + "\"))"
      case ("composite", false, true) => "wrapper.getDocumentOption(\"" + name + "\").map(x => " + typeName + ".fromDocument(x))"
      case ("composite", true, _) => "wrapper.getDocumentList(\"" + name + "\").map(x => " + typeName + ".fromDocument(x))"
      case _ => ???
    }

  @BeanProperty lazy val toDocumentFragment: String =
    "wrapper.put" +
      ((pec, listable, optional) match {
        case ("primitive", false, false) => typeName + "(\"" + name + "\", " + name + " )"
        case ("primitive", false, true) => typeName + "Option(\"" + name + "\", " + name + " )"
        case ("primitive", true, _) => typeName + "List(\"" + name + "\", " + name + " )"
        case ("composite", false, false) => "Document(\"" + name + "\", " + name + ".toDocument)"
        case ("composite", false, true) => "DocumentOption(\"" + name + "\", " + name + ".map(_.toDocument))"
        case ("composite", true, _) => "DocumentList(\"" + name + "\", " + name + ".map(_.toDocument))"
        case _ => ???
      })
}
