/*
 * Parses data-module XML into node objects whose bean getters feed templates and code generators.
 * DataModuleReader builds a mutable registry the first time the object is touched, loading one
 * DataModuleRootNode for each DataModuleNode that SmileXml lists, and reload swaps one entry by
 * module name. Each root node builds its enum, data-tag, adt and composite children eagerly in
 * document order. Fields that follow references to other nodes by "module::Name" are lazy and look
 * them up through the registry, so they resolve only when first read, after loading has finished,
 * and a dangling reference throws from Option.get.
 */
package com.veltetro.relax.reader.data

import com.veltetro.Relax.RichString
import com.veltetro.relax.reader.view.{ClientDataNode, ClientPropertyNode}
import com.veltetro.relax.reader.{DataModuleNode, GenericDataNode, GenericPropertyNode, SmileXml}
import com.veltetro.relax.util.XMLUtils

import scala.beans.BeanProperty
import scala.collection.JavaConverters._
import scala.xml.Node

object DataModuleReader {
  /**
   * Keyed by module name; map is used only for its side effect, and a later DataModuleNode with
   * the same name overwrites the earlier one.
   */
  private val allDataModuleRootNodesMap: scala.collection.mutable.Map[String, DataModuleRootNode] = {
    val ret = scala.collection.mutable.Map.empty[String, DataModuleRootNode]
    SmileXml.dataModuleNodes.map(x => ret.put(x.name, load(x)))
    ret
  }

  /**
   * A fresh list on each call, in the mutable map's hash order rather than declaration order, so
   * the find-based lookups below depend on names being unique.
   */
  def allDataModuleRootNodes: Seq[DataModuleRootNode] = allDataModuleRootNodesMap.values.toList

  /**
   * When the XML file is missing, this prints a recovery hint to stderr and parses the module's
   * initial XML content instead, so a root node is still produced for every module.
   */
  private def load(dataModuleNode: DataModuleNode): DataModuleRootNode = {
    val xmlFile = new java.io.File(dataModuleNode.xmlFileName)
    val xmlRootNode = if (xmlFile.exists()) {
      XMLUtils.readXml(xmlFile, "data-module")
    } else {
      System.err.println("*********** => file does not exist : " + xmlFile.getAbsolutePath)
      if (dataModuleNode.isLibModule) {
        System.err.println("install the relevant component by 'install-component " + dataModuleNode.importComponentName + "' and reload")
      } else {
        System.err.println("run '" + dataModuleNode.name + "/prepareForce' to create the file")
      }
      XMLUtils.readXml(dataModuleNode.initXmlFileContent, "data-module")
    }
    new DataModuleRootNode(xmlRootNode, dataModuleNode)
  }

  /**
   * Only the registry entry is replaced; root nodes obtained earlier, and lazy values already
   * computed from them, keep pointing at the old tree.
   */
  def reload(dataModuleNode: DataModuleNode) {
    allDataModuleRootNodesMap.put(dataModuleNode.name, load(dataModuleNode))
  }

  /**
   * Throws NoSuchElementException when no loaded module has this name.
   */
  def getDataModuleRootNode(dataModuleName: String): DataModuleRootNode =
    allDataModuleRootNodes.find(_.dataModuleNode.name == dataModuleName).get

  /**
   * Fully qualified names take the form "module::Name", so for module "core" and adt "Shape" the
   * lookup key is "core::Shape". Each call flattens every module and scans linearly, returning
   * None when nothing matches.
   */
  def getAdtNode(fqAdtName: String): Option[AdtNode] =
    allDataModuleRootNodes.flatMap(_.adtNodes).find(_.fqName == fqAdtName)

  def getCompositeNode(fqCompositeName: String): Option[CompositeNode] =
    allDataModuleRootNodes.flatMap(_.compositeNodes).find(_.fqName == fqCompositeName)

  /**
   * Matches on the generated class name rather than the "module::Name" form, for example
   * "a.b.data.LineItem".
   */
  def getCompositeNodeByFqClassName(fqCompositeClassName: String): Option[CompositeNode] =
    allDataModuleRootNodes.flatMap(_.compositeNodes).find(_.fqClassName == fqCompositeClassName)

  def getEnumNodeByFqClassName(fqClassName: String): Option[EnumNode] =
    allDataModuleRootNodes.flatMap(_.enumNodes).find(_.fqClassName == fqClassName)

  def getEnumNode(fqEnumName: String): Option[EnumNode] =
    allDataModuleRootNodes.flatMap(_.enumNodes).find(_.fqName == fqEnumName)

  def getDataTagNode(fqDataTagName: String): Option[DataTagNode] =
    allDataModuleRootNodes.flatMap(_.dataTagNodes).find(_.fqName == fqDataTagName)
}

/**
 * The name comes from the XML name attribute, but packageName comes from the DataModuleNode, so
 * the two sources can differ.
 */
class DataModuleRootNode(node: Node, @BeanProperty val dataModuleNode: DataModuleNode) {
  @BeanProperty val name = (node \ "@name").text
  @BeanProperty val packageName = dataModuleNode.packageName

  /**
   * Only newlines are removed, so the doc text fits on one generated line while other whitespace
   * is kept.
   */
  @BeanProperty lazy val doclet: String = (node \ "doc").text.replaceAll("\\n", "")

  val enumNodes: Seq[EnumNode] = (node \ "enum").map(new EnumNode(_, dataModuleNode))
  val dataTagNodes: Seq[DataTagNode] = (node \ "data-tag").map(node => new DataTagNode(node, dataModuleNode))
  /**
   * AdtNode receives this while construction is still running; it reads compositeNodes only inside
   * a lazy val, because compositeNodes is assigned on the next line and is still null at this
   * point.
   */
  val adtNodes: Seq[AdtNode] = (node \ "adt").map(new AdtNode(_, this))
  val compositeNodes: Seq[CompositeNode] = (node \ "composite").map(new CompositeNode(_, dataModuleNode))

  /**
   * The Java list views and presence flags exist for bean-style access from templates.
   */
  @BeanProperty val jEnumNodes: java.util.List[EnumNode] = enumNodes.asJava
  @BeanProperty val enumPresent: Boolean = !enumNodes.isEmpty

  @BeanProperty val jAdtNodes: java.util.List[AdtNode] = adtNodes.asJava
  @BeanProperty val adtPresent: Boolean = jAdtNodes.size() > 0

  @BeanProperty val jCompositeNodes: java.util.List[CompositeNode] = compositeNodes.asJava
  @BeanProperty val compositePresent: Boolean = jCompositeNodes.size() > 0

  @BeanProperty lazy val spacifiedName: String = name.spacifiedName
}

class EnumNode(val node: Node, @BeanProperty val dataModuleNode: DataModuleNode) {
  @BeanProperty val name = (node \ "@name").text

  val enumValueNodes: Seq[EnumValueNode] = (node \ "enum-value").map(new EnumValueNode(_))
  @BeanProperty val pkgFragment = (node \ "@pkg-fragment").text
  /**
   * With module "core" and enum "Color" this gives "core$Color", the name that
   * DataPropertyNode.toClientPropertyNode uses for enum-typed properties.
   */
  @BeanProperty val tsName = dataModuleNode.name + "$" + name
  @BeanProperty val computedNodes: java.util.List[DataPropertyNode] = (node \ "computed").map(new DataPropertyNode(_)).asJava

  /**
   * Keeps enum-value order from the XML; a repeated name keeps its first position but takes the
   * last value.
   */
  @BeanProperty val nameValueMap: java.util.LinkedHashMap[String, String] = {
    val r = new java.util.LinkedHashMap[String, String]()
    enumValueNodes.foreach(x => r.put(x.name, x.value))
    r
  }

  @BeanProperty lazy val doclet: String = (node \ "doc").text.replaceAll("\\n", "")
  lazy val fqName = dataModuleNode.name + "::" + name
  /**
   * With package "a.b", pkg-fragment "model" and name "Color" this gives "a.b.model.Color".
   */
  @BeanProperty lazy val fqClassName = s"${dataModuleNode.packageName}.$pkgFragment.$name"
  @BeanProperty lazy val scalaJsFqClassName: String = fqClassName
  @BeanProperty lazy val jEnumValueNodes: java.util.List[EnumValueNode] = enumValueNodes.asJava
  /**
   * Flags like this are true only for the exact text "true"; an absent attribute reads as false.
   */
  lazy val extn = "true" == (node \ "@extn").text
  @BeanProperty lazy val defaultProvided = "true" == (node \ "@default").text

  /**
   * When the default attribute is not "true" and the enum has no enum-value children, reading
   * defaultValue throws NoSuchElementException from head.
   */
  @BeanProperty lazy val defaultValueProvided: String = (node \ "@default-value").text
  /**falls back to the first enum value when no default is provided*/
  @BeanProperty lazy val defaultValue: String = if (defaultProvided) defaultValueProvided else enumValueNodes.head.name

  @BeanProperty lazy val isExtn = extn
  @BeanProperty lazy val fqExtnClassName = s"${fqClassName}Extn"

  lazy val objectExtn: Boolean = "true" == (node \ "@object-extn").text
  @BeanProperty lazy val isObjectExtn: Boolean = objectExtn
  @BeanProperty lazy val fqObjectExtnClassName = s"${fqClassName}ObjectExtn"

  @BeanProperty lazy val docletNotPresent: Boolean = doclet == ""
}

class EnumValueNode(node: Node) {
  @BeanProperty val name = (node \ "@name").text
  val value = (node \ "@value").text
  @BeanProperty lazy val doclet: String = (node \ "doc").text.replaceAll("\\n", "")

  /**
   * Gives the same result as docletPresent below.
   */
  @BeanProperty lazy val isDocPresent: Boolean = !("" == doclet)

  @BeanProperty lazy val nameCapToMinus = name.capToMinus

  @BeanProperty lazy val docletPresent:Boolean = doclet != ""
}

class DataTagNode(node: Node, @BeanProperty val moduleNode: DataModuleNode) {
  @BeanProperty val name = (node \ "@name").text

  @BeanProperty lazy val dataTagPropertyNodes: java.util.List[DataPropertyNode] =
    (node \ "data-tag-property").map(childNode => new DataPropertyNode(childNode)).asJava

  lazy val fqName = s"${moduleNode.name}::$name"

  @BeanProperty lazy val genericPropertyNodes: java.util.List[GenericPropertyNode] = dataTagPropertyNodes.asScala.map(_.toGenericPropertyNode).asJava

  /**
   * A tag named "Audit" becomes class "AuditTag" in "<package>.tag".
   */
  @BeanProperty lazy val justClassName: String = s"${name}Tag"
  @BeanProperty lazy val fqClassName: String = s"${moduleNode.packageName}.tag.$justClassName"
}

class AdtNode(val node: Node, val dataModuleRootNode: DataModuleRootNode) {
  @BeanProperty val dataModuleNode = dataModuleRootNode.dataModuleNode

  @BeanProperty val name = (node \ "@name").text
  /**
   * The trailing dot lets fqClassName be a plain concatenation: package "a.b" and name "Shape"
   * give "a.b.data.Shape".
   */
  protected val packageName = s"${dataModuleNode.packageName}.data."

  val extn: Boolean = "true".equals((node \ "@extn").text)
  /**
   * Each data-tag child carries the tag's "module::Name" in its fqName attribute;
   * fqDataTagNodeList resolves these lazily and throws if a tag cannot be found.
   */
  @BeanProperty val fqDataTagNameList: java.util.List[String] = (node \ "data-tag").map(node => (node \ "@fqName").text).asJava
  @BeanProperty val propertyNodes: java.util.List[DataPropertyNode] = (node \ "property").map(new DataPropertyNode(_)).asJava
  @BeanProperty val computedNodes: java.util.List[DataPropertyNode] = (node \ "computed").map(new DataPropertyNode(_)).asJava

  @BeanProperty lazy val doclet: String = (node \ "doc").text.replaceAll("\\n", "")
  lazy val fqName: String = dataModuleNode.name + "::" + name
  @BeanProperty lazy val fqClassName: String = packageName + name
  @BeanProperty lazy val isExtn: Boolean = extn
  @BeanProperty lazy val fqExtnClassName: String = s"${fqClassName}Extn"
  lazy val objectExtn: Boolean = "true".equals((node \ "@object-extn").text)
  @BeanProperty lazy val isObjectExtn: Boolean = objectExtn
  @BeanProperty lazy val fqObjectExtnClassName: String = s"${fqClassName}ObjectExtn"
  @BeanProperty lazy val fqDataTagNodeList:java.util.List[DataTagNode] = fqDataTagNameList.asScala.map(DataModuleReader.getDataTagNode(_).get).asJava
  @BeanProperty lazy val genericPropertyNodes: java.util.List[GenericPropertyNode] = propertyNodes.asScala.map(_.toGenericPropertyNode).asJava
  /**
   * Only composites in this same module whose adt attribute equals this adt's name are included;
   * composites in other modules that name it are not.
   */
  @BeanProperty lazy val childCompositeNodes: java.util.List[CompositeNode] = dataModuleRootNode.compositeNodes.filter(_.adtName.isDefined).filter(_.adtName.get == name).asJava
  @BeanProperty lazy val childCompositeNodesPresent: Boolean = !childCompositeNodes.asScala.isEmpty
  @BeanProperty lazy val propertyPresent: Boolean = propertyNodes.size() > 0
  @BeanProperty lazy val computedPresent: Boolean = computedNodes.size() > 0
}

class CompositeNode(val node: Node, @BeanProperty val dataModuleNode: DataModuleNode) {
  @BeanProperty val name = (node \ "@name").text
  /**optional*/
  @BeanProperty val adtName: Option[String] = {
    val adt = (node \ "@adt").text
    if (adt.length == 0) None
    else Some(adt)
  }
  /**
   * Lowercases the first character, e.g. "LineItem" becomes "lineItem"; an empty name throws
   * StringIndexOutOfBoundsException.
   */
  @BeanProperty lazy val nameSmallize = s"${name.charAt(0).toLower}${name.substring(1)}"
  /**
   * Throws NoSuchElementException for a standalone composite, so read it only when adtName is
   * defined.
   */
  @BeanProperty lazy val superAdtName: String = adtName.get
  lazy val standalone = adtName.isEmpty
  protected val packageName = s"${dataModuleNode.packageName}.data."
  val justClassName: String = name

  @BeanProperty lazy val doclet: String = (node \ "doc").text.replaceAll("\\n", "")
  lazy val fqName: String = dataModuleNode.name + "::" + name
  @BeanProperty lazy val fqClassName: String = packageName + justClassName
  @BeanProperty lazy val scalaJsFqClassName: String = fqClassName

  lazy val extn: Boolean = "true".equals((node \ "@extn").text)
  @BeanProperty lazy val isExtn: Boolean = extn
  @BeanProperty lazy val fqExtnClassName: String = s"${fqClassName}Extn"

  lazy val objectExtn: Boolean = "true".equals((node \ "@object-extn").text)
  @BeanProperty lazy val isObjectExtn: Boolean = objectExtn
  @BeanProperty lazy val fqObjectExtnClassName: String = s"${fqClassName}ObjectExtn"

  @BeanProperty val fqDataTagNameList: java.util.List[String] = (node \ "data-tag").map(node => (node \ "@fqName").text).asJava
  @BeanProperty lazy val fqDataTagNodeList:java.util.List[DataTagNode] = fqDataTagNameList.asScala.map(DataModuleReader.getDataTagNode(_).get).asJava

  @BeanProperty val propertyNodes: java.util.List[DataPropertyNode] = (node \ "property").map(new DataPropertyNode(_)).asJava
  @BeanProperty lazy val genericPropertyNodes: java.util.List[GenericPropertyNode] = propertyNodes.asScala.map(_.toGenericPropertyNode).asJava

  @BeanProperty val computedNodes: java.util.List[DataPropertyNode] = (node \ "computed").map(new DataPropertyNode(_)).asJava

  @BeanProperty lazy val propertyPresent: Boolean = propertyNodes.size() > 0
  @BeanProperty lazy val computedPresent: Boolean = computedNodes.size() > 0

  /**
   * The server-side node uses the bare class name, while the client node uses "module$Name", the
   * name that toClientPropertyNode gives properties of this composite type.
   */
  @BeanProperty lazy val dataNode = GenericDataNode(justClassName, genericPropertyNodes)
  @BeanProperty lazy val clientDataNode = ClientDataNode(dataModuleNode.name + "$" + name, propertyNodes.asScala.map(_.toClientPropertyNode).asJava)

  @BeanProperty lazy val nameCapToMinus: String = name.capToMinus

  @BeanProperty lazy val docletNotPresent:Boolean = doclet == ""
}

class DataPropertyNode(node: Node) {
  @BeanProperty val name = (node \ "@name").text
  val typeName = (node \ "@type").text
  /**primitive, enum, composite, data-tag, adt or type-alias*/
  @BeanProperty val pec = (node \ "@pec").text
  val listable: Boolean = "true".equals((node \ "@listable").text)
  @BeanProperty val optional: Boolean = "true".equals((node \ "@optional").text)

  @BeanProperty lazy val doclet: String = (node \ "doc").text.replaceAll("\\n", "")
  /**optional: default expression*/
  @BeanProperty lazy val defaultExpr: Option[String] = {
    val ret = (node \ "expr").text.trim
    if (ret == "") None
    else Some(ret)
  }

  /**
   * Throws NoSuchElementException when there is no default expression.
   */
  @BeanProperty lazy val exprString = defaultExpr.get

  /**
   * For enum, composite, data-tag and adt, typeName holds a "module::Name" that is looked up
   * across all modules and replaced by the target's class name, throwing if it is missing.
   * Primitives and type aliases pass through unchanged, and any other pec value throws MatchError.
   */
  @BeanProperty lazy val justDataType: String =
    pec match {
      case "primitive" => typeName
      case "enum" => DataModuleReader.getEnumNode(typeName).get.fqClassName
      case "composite" => DataModuleReader.getCompositeNode(typeName).get.fqClassName
      case "data-tag" => DataModuleReader.getDataTagNode(typeName).get.fqClassName
      case "adt" => DataModuleReader.getAdtNode(typeName).get.fqClassName
      case "type-alias" => typeName
    }

  @BeanProperty lazy val toGenericPropertyNode: GenericPropertyNode =
    GenericPropertyNode(name, pec, justDataType, optional, listable, defaultExpr, doclet)

  /**
   * Not lazy, so it is rebuilt on each call. tsTypeName is computed first, which resolves
   * justDataType even when it is not used. Composite properties take the referenced composite's
   * "module$Name", enum properties take the enum's tsName, and all other kinds use the converted
   * type. Enum and composite types also get the "ServerData." prefix, and enums carry a
   * name-to-value map of their values.
   */
  def toClientPropertyNode: ClientPropertyNode = {
    val tsTypeName: String = ClientPropertyNode.serverToClientDataTypeConversion(pec, justDataType)
    ClientPropertyNode(name, pec
      , if (isComposite) "" + DataModuleReader.getCompositeNode(typeName).get.clientDataNode.name
      else if (isEnum) "" + DataModuleReader.getEnumNode(typeName).get.tsName
      else tsTypeName

      , optional, listable, defaultExpr, doclet
      , if (isEnum || isComposite) "ServerData." else ""
      , if (isEnum) DataModuleReader.getEnumNode(typeName).get.enumValueNodes.map(x => x.name -> x.value).toMap else Map()
    )
  }

  @BeanProperty lazy val nameCapToMinus: String = name.capToMinus

  @BeanProperty lazy val dataTypeText = toGenericPropertyNode.dataTypeText

  @BeanProperty lazy val isComposite = pec.equals("composite")
  @BeanProperty lazy val isEnum = pec.equals("enum")
  /**
   * The module that owns the referenced composite or enum, or "" for any other kind of property.
   */
  @BeanProperty lazy val compositeModuleName: String =
    if (isComposite) DataModuleReader.getCompositeNode(typeName).get.dataModuleNode.name
    else if (isEnum) DataModuleReader.getEnumNode(typeName).get.dataModuleNode.name
    else ""

  /**
   * The referenced type's bare name without the module part, or "" when the property is neither
   * composite nor enum.
   */
  @BeanProperty lazy val compositeOnlyName: String =
    if (isComposite) DataModuleReader.getCompositeNode(typeName).get.name
    else if (isEnum) DataModuleReader.getEnumNode(typeName).get.name
    else ""
}
