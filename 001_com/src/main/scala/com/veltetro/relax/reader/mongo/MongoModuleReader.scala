/*
 * Loads mongo-module XML descriptors into a tree of nodes that expose names, flags and generated
 * Scala code fragments through bean getters. MongoModuleReader builds one root node per module
 * listed by SmileXml. Each MongoModuleRootNode creates a MongoDataNode per top-level data element,
 * and each data node builds its embedded children, property, index, computed and selection nodes.
 * Lookups across modules through MongoModuleReader.getDataNode and DataModuleReader sit in lazy
 * values. Those values should only be forced once the module map exists, and they throw when a
 * referenced name does not resolve, since they call .get on the lookup result.
 */
package com.veltetro.relax.reader.mongo

import com.veltetro.Relax._
import java.io.File
import scala.xml.Node
import com.veltetro.relax.reader.SmileXml
import scala.beans.BeanProperty
import com.veltetro.relax.util.XMLUtils
import collection.mutable

import collection.JavaConverters._
import com.veltetro.relax.reader.{GenericPropertyNode, MongoModuleNode}
import com.veltetro.relax.reader.data.DataModuleReader
import com.veltetro.relax.xml.Utils._

object MongoModuleReader {

  /**
   * Built once, when the object is first touched, by loading every module from
   * SmileXml.mongoModuleNodes and keying it by module name. The map call is used only for its put
   * side effect, and a later module with the same name overwrites an earlier one.
   */
  private val allMongoModuleRootNodesMap: mutable.Map[String, MongoModuleRootNode] = {
    val ret = mutable.Map.empty[String, MongoModuleRootNode]
    SmileXml.mongoModuleNodes.map {
      x => ret.put(x.name, MongoModuleReader.load(x))
    }
    ret
  }

  /**
   * Listed in the iteration order of the mutable map, which need not match the order SmileXml
   * declares the modules in.
   */
  def allMongoModuleRootNodes: Seq[MongoModuleRootNode] = allMongoModuleRootNodesMap.values.toList

  /**
   * Searches by the name of the wrapped MongoModuleNode rather than by map key, and .get throws
   * NoSuchElementException when no module has that name.
   */
  def getMongoModuleRootNode(mongoModuleName: String): MongoModuleRootNode = {
    allMongoModuleRootNodes.find(_.mongoModuleNode.name == mongoModuleName).get
  }

  /**
   * Parses the module's XML file if it exists. Otherwise it prints hints to stderr and parses the
   * module's initial XML content, so a missing file still yields a root node instead of failing
   * the load.
   */
  private def load(mongoModuleNode: MongoModuleNode): MongoModuleRootNode = {
    val xmlFile = new File(mongoModuleNode.xmlFileName)
    val xmlRootNode = xmlFile.exists() match {
      case true => XMLUtils.readXml(xmlFile, "mongo-module")
      case false =>

        System.err.println("*********** => file does not exist : " + xmlFile.getAbsolutePath())

        // Library modules are told to install their component, and other modules are told to run
        // their prepareForce task.
        if (mongoModuleNode.isLibModule) {
          System.err.println("install the relevant component by 'install-component " + mongoModuleNode.importComponentName + "' and reload")
        }
        else {
          System.err.println("run '" + mongoModuleNode.name + "/prepareForce' to create the file")
        }

        XMLUtils.readXml(mongoModuleNode.initXmlFileContent, "mongo-module")
    }

    new MongoModuleRootNode(xmlRootNode, mongoModuleNode)
  }

  /**
   * Replaces the cached root node with a fresh load. The result is what mutable.Map.put returns:
   * the root node previously stored under that name, or None if there was none.
   */
  def reload(mongoModuleNode: MongoModuleNode): Option[MongoModuleRootNode] = {
    allMongoModuleRootNodesMap.put(mongoModuleNode.name, load(mongoModuleNode))
  }

  /**
   * Matches fully qualified names of the form module::data, for example "Shop::Order". It searches
   * only top-level data nodes of every module, not embedded ones, and returns the first match.
   */
  def getDataNode(fqDataName: String): Option[MongoDataNode] = {
    allMongoModuleRootNodes.flatMap(_.mongoDataNodeList.asScala).find(_.fqName == fqDataName)
  }

}


/**
 * Root of one parsed module. It pairs the XML root element with its MongoModuleNode, which
 * supplies the package name and module class details.
 */
class MongoModuleRootNode(node: Node, @BeanProperty val mongoModuleNode: MongoModuleNode) {

  @BeanProperty val name = (node \ "@name").text

  @BeanProperty
  lazy val doclet = (node \ "doc").text.replaceAll("\\n", "")

  val packageName = mongoModuleNode.packageName

  /**
   * Top-level data elements are built with node type "data" and a null parent. Their package and
   * collection names come from this root and are never taken from the parent.
   */
  @BeanProperty
  val mongoDataNodeList: java.util.List[MongoDataNode] = (node \ "data").map(n => new MongoDataNode("data", n, null, this)).asJava

  /**
   * Read-only data nodes go to the readable list and all others to the writeable list, so together
   * the two lists split mongoDataNodeList with no overlap.
   */
  @BeanProperty
  val readableMongoDataNodeList: java.util.List[MongoDataNode] = mongoDataNodeList.asScala.filter(_.readOnly).asJava

  @BeanProperty
  val writeableMongoDataNodeList: java.util.List[MongoDataNode] = mongoDataNodeList.asScala.filterNot(_.readOnly).asJava

  /**
   * Each top-level data node followed by all of its embedded descendants, in the order
   * childrenEmbeddedDataNodesAsScala gives.
   */
  lazy val allMongoDataNodeList = mongoDataNodeList.asScala ++ mongoDataNodeList.asScala.flatMap(_.childrenEmbeddedDataNodes.asScala)

  /**
   * With package "a.b" and module name "Shop", the result is "a.b.ShopGateway".
   */
  @BeanProperty
  val fqGatewayClassName = packageName + "." + name + "Gateway"

  @BeanProperty
  val metaClassName = packageName + "." + name + "Meta"

  /**
   * Covers indexes of top-level data nodes only. allIndexCodeList walks the same nodes in the same
   * order, so entry i of both lists describes the same index.
   */
  @BeanProperty
  lazy val allIndexNames: java.util.List[String] = {
    mongoDataNodeList.asScala.flatMap(_.indexNodes.asScala).map(_.methodName).asJava
  }

  @BeanProperty
  lazy val allIndexCodeList: java.util.List[String] = {
    mongoDataNodeList.asScala.flatMap(_.indexNodes.asScala).map(_.methodCode).asJava
  }

  @BeanProperty
  lazy val spacifiedName = name.spacifiedName

}

/**
 * Serves both top-level "data" elements and nested "embedded" elements, told apart by nodeType.
 * parentNode is null for data nodes, and embedded nodes take their package and collection name
 * from it.
 */
class MongoDataNode(nodeType: String, node: Node, @BeanProperty val parentNode: MongoDataNode, @BeanProperty val moduleRootNode: MongoModuleRootNode) {

  @BeanProperty
  val name = (node \ "@name").text

  @BeanProperty
  val prefix = (node \ "@prefix").text

  @BeanProperty
  lazy val idtype = (node \ "@idtype").text

  lazy val isDataNode = (nodeType == "data")

  lazy val isEmbeddedNode = (nodeType == "embedded")

  @BeanProperty
  val isDataNodeJava = isDataNode

  @BeanProperty
  lazy val isIdTypeId = (idtype == "Id")

  /**
   * Key used by MongoModuleReader.getDataNode, for example "Shop::Order".
   */
  lazy val fqName = moduleRootNode.name + "::" + name

  @scala.beans.BeanProperty
  val readOnly = (node \ "@read-only").text == "true"

  /**
   * True when the extn attribute is "true" or when any computed node has no expression and so
   * needs a custom implementation. This forces the lazy computedNodes while the object is being
   * constructed.
   */
  val extn = {
    val declaredExtn = (node \ "@extn").text == "true"
    declaredExtn || customComputedNodes.size > 0
  }

  @scala.beans.BeanProperty
  val isExtnJava = extn

  /**
   * For data nodes: the module package, the optional prefix, and the lowercased name, with a
   * trailing dot. Package "a.b", prefix "sales", name "Order" gives "a.b.sales.order.". The
   * trailing dot lets the fq class names below be made by simple concatenation. Embedded nodes
   * reuse their parent's package.
   */
  lazy val packageName: String = isDataNode match {
    case true => moduleRootNode.packageName + "." + (if (prefix == "") "" else prefix + ".") + name.toLowerCase + "."
    case false => parentNode.packageName
  }

  lazy val queryClassName = name + "Query"

  lazy val updateClassName = name + "Update"

  @BeanProperty
  lazy val dataClassNameExtn = if (isDataNode) "Row" else "Embedded"

  @BeanProperty
  lazy val rowClassName = name + dataClassNameExtn

  /**
   * For the data node above this gives "a.b.sales.order.OrderRow"; an embedded node named Line
   * under it gives "a.b.sales.order.LineEmbedded".
   */
  lazy val fqRowClassName = packageName + rowClassName

  @BeanProperty
  lazy val fqQueryClassName = packageName + queryClassName

  @BeanProperty
  lazy val fqUpdateClassName = packageName + updateClassName

  @BeanProperty
  lazy val fqDataWriterClassName = packageName + name + "Writer"

  @BeanProperty
  lazy val fqDataReaderClassName = packageName + name + "Reader"

  @BeanProperty
  lazy val fqDataQueryClassName = packageName + name + "Query"

  @BeanProperty
  lazy val fqDataCheckerClassName = packageName + name + "Checker"

  @BeanProperty
  lazy val fqDataExtnClassName = fqRowClassName + "Extn"

  lazy val objectExtn = (node \ "@object-extn").text == "true"

  @BeanProperty
  lazy val isObjectExtn = objectExtn

  @BeanProperty
  lazy val fqObjectDataExtnClassName = fqRowClassName + "ObjectExtn"

  /**
   * Type projection text, for example "OrderCollectionTypes#Query".
   */
  @BeanProperty
  lazy val queryTypeName = name + "CollectionTypes#Query"

  @BeanProperty
  lazy val updateTypeName = name + "CollectionTypes#Update"

  /**
   * Built eagerly. Each selection's constructor resolves its parameters against this node's lazy
   * propertyNodes, so a parameter naming an undeclared property throws while this data node is
   * being constructed.
   */
  @BeanProperty
  val mongoDTONodes: java.util.List[MongoSelectionNode] =
    (node \ "mongo-selection").map(child => new MongoSelectionNode(child, this)).asJava

  /**
   * Also eager. Index elements resolve their property names during construction, as
   * IndexElementNode shows.
   */
  @BeanProperty
  val indexNodes: java.util.List[IndexNode] =
    (node \ "index").map(indexNode => new IndexNode(indexNode, this)).asJava

  @BeanProperty
  lazy val propertyNodes: java.util.List[MongoPropertyNode] =
    (node \ "property").map(propertyNode => new MongoPropertyNode(propertyNode)).asJava

  @BeanProperty
  lazy val genericPropertyNodes: java.util.List[GenericPropertyNode] =
    propertyNodes.asScala.map(_.toGenericPropertyNode).asJava

  @BeanProperty
  lazy val computedNodes: java.util.List[MongoComputedNode] =
    (node \ "computed").map(computedNode => new MongoComputedNode(computedNode)).asJava

  /**
   * Custom computed nodes are those with an empty expr element; every other computed node lands in
   * exprComputedNodes.
   */
  @BeanProperty
  lazy val customComputedNodes: java.util.List[MongoComputedNode] = computedNodes.asScala.filter(_.isCustom == true).asJava

  @BeanProperty
  lazy val exprComputedNodes: java.util.List[MongoComputedNode] = computedNodes.asScala.filterNot(_.isCustom == true).asJava

  /**
   * Children share this node's module root and get this node as parent, which is what their
   * packageName and dbCollectionName delegate to.
   */
  @BeanProperty
  lazy val embeddedNodesAsScala: scala.collection.immutable.Seq[MongoDataNode] =
    (node \ "embedded").map(embeddedNode => new MongoDataNode("embedded", embeddedNode, this, this.moduleRootNode))

  @BeanProperty
  lazy val embeddedNodes = embeddedNodesAsScala.asJava

  /**
   * Recomputed on every call. All direct children come first, then each child's descendants in
   * turn: children A and B, with A having A1, gives A, B, A1.
   */
  def childrenEmbeddedDataNodesAsScala: Seq[MongoDataNode] = embeddedNodesAsScala ++ embeddedNodesAsScala.flatMap(_.childrenEmbeddedDataNodesAsScala)

  def childrenEmbeddedDataNodes: java.util.List[MongoDataNode] = childrenEmbeddedDataNodesAsScala.asJava

  /**
   * Only properties of nature "data", which reference other data nodes by id. They are split by
   * listable, and each half is then split by optional.
   */
  @BeanProperty
  val dataPropertyNodes: java.util.List[MongoPropertyNode] = propertyNodes.asScala.filter(_.isData).asJava

  val (listableDataPropertyNodes, nonListableDataPropertyNodes) = {
    dataPropertyNodes.asScala.partition(_.listable)
  }

  /**
   * Because isMandatory is the negation of optional, each non-listable data property appears in
   * exactly one of the mandatory and optional lists. The listable lists split the same way.
   */
  @BeanProperty
  val mandatoryDataPropertyNodes = nonListableDataPropertyNodes.filter(_.isMandatory).asJava

  @BeanProperty
  val optionalDataPropertyNodes = nonListableDataPropertyNodes.filter(_.optional).asJava

  @BeanProperty
  val listableMandatoryDataPropertyNodes = listableDataPropertyNodes.filter(_.isMandatory).asJava

  @BeanProperty
  val listableOptionalDataPropertyNodes = listableDataPropertyNodes.filter(_.optional).asJava

  /**
   * For data nodes: the name passed through capToMinus and lowercased, with prefix and a dot in
   * front when prefix is non-empty. Embedded nodes store in their parent's collection.
   */
  @BeanProperty
  lazy val dbCollectionName: String = {
    isDataNode match {
      case true => if (prefix == "") name.capToMinus.toLowerCase else prefix + "." + name.capToMinus.toLowerCase
      case false => parentNode.dbCollectionName
    }
  }

  @BeanProperty
  lazy val doclet = (node \ "doc").text.replaceAll("\\n", "")

  /**
   * True when this node has at least one embedded descendant at any depth.
   */
  @BeanProperty
  lazy val embebdedPresent = childrenEmbeddedDataNodes.size() > 0

  @BeanProperty
  lazy val docletNotPresent = doclet == ""

}

/**
 * One property element of a data node. It derives the stored field name and type, and code
 * fragments for reading, writing, querying and resolving references.
 */
class MongoPropertyNode(node: Node) {

  @BeanProperty
  val name = (node \ "@name").text

  @BeanProperty
  val typeName = (node \ "@type").text

  @BeanProperty
  lazy val doclet = (node \ "doc").text.replaceAll("\\n", "")

  /**
   * Boolean attributes count as true only for the exact text "true", so a missing attribute reads
   * as false.
   */
  val optional = ((node \ "@optional").text == "true")

  val listable = ((node \ "@listable").text == "true")

  /**
   * Expected to be primitive, enum, data or embedded. The code fragment getters throw
   * RuntimeException for any other value, and justDataType throws MatchError.
   */
  val nature = (node \ "@nature").text

  val nullable = ((node \ "@nullable").text == "true")

  @BeanProperty
  val isEnum = nature == "enum"

  @BeanProperty
  val isData = nature == "data"

  val isEmbedded = nature == "embedded"

  val isPrimitive = nature == "primitive"

  val isMandatory = !optional

  val isIdProperty = name == "_id"

  /**
   * Data references are stored as ids. A property named "customer" becomes "customer_oid", or
   * "customer_oidList" when listable. Other properties keep their name.
   */
  @BeanProperty
  val normalizedName = if (isData) name + (if (listable) "_oidList" else "_oid") else name

  @BeanProperty
  val notIdProperty = !isIdProperty

  /**
   * For data references, typeName must be a module::data name, and it is replaced by the
   * referenced node's idtype. Other natures keep typeName.
   */
  @BeanProperty
  lazy val normalizedTypeName: String = {
    isData match {
      case true => MongoModuleReader.getDataNode(typeName).get.idtype
      case false => typeName
    }
  }

  lazy val justDataType = {
    nature match {
      case "primitive" => normalizedTypeName
      case "enum" => DataModuleReader.getEnumNode(typeName).get.fqClassName
      case "data" => MongoModuleReader.getDataNode(typeName).get.idtype
      case "embedded" => typeName + "Embedded"
    }

  }

  @BeanProperty
  lazy val toGenericPropertyNode = new GenericPropertyNode(normalizedName, nature, justDataType, optional, listable)

  /**
   * The module name of a referenced data node, the name of a referenced enum, or an empty string
   * for other natures.
   */
  @BeanProperty
  lazy val mongoRefNodeName = {
    isData match {
      case true =>
        val mongoNode = MongoModuleReader.getDataNode(typeName).get
        mongoNode.moduleRootNode.name
      case false =>
        isEnum match {
          case true =>
            val enumNode = DataModuleReader.getEnumNode(typeName).get
            enumNode.name
          case false => ""
        }
    }
  }

  /**
   * Takes the segment after "::", so "Shop::Customer" gives "Customer". For natures other than
   * data and enum the if has no else and yields no string.
   */
  @BeanProperty
  lazy val mongoRefTypeName = {
    if (isData || isEnum) typeName.split("::")(1)
  }

  /**
   * Builds the expression that reads this property from wrapper. It is chosen by nature, then
   * listable, then optional, and optional is ignored for lists. A mandatory String named "title"
   * gives wrapper.getString("title"). For primitives typeName equals normalizedTypeName, so both
   * names produce the same call.
   */
  @BeanProperty
  lazy val wrapperConstructorFragment: String = {

    val fragment = (nature, listable, optional) match {
      case ("primitive", false, false) => {
        s"""wrapper.get${normalizedTypeName}("${normalizedName}")"""
      }
      case ("primitive", false, true) => {
        s"""wrapper.get${typeName}Option("${normalizedName}")"""
      }
      case ("primitive", true, _) => {
        //listable
        s"""wrapper.get${typeName}List("${normalizedName}")"""
      }
      case ("enum", false, false) => {
        s"""wrapper.getEnum("${normalizedName}", ${DataModuleReader.getEnumNode(typeName).get.fqClassName})"""
      }
      case ("enum", false, true) => {
        s"""wrapper.getEnumOption("${normalizedName}", ${DataModuleReader.getEnumNode(typeName).get.fqClassName})"""
      }
      case ("enum", true, _) => {
        // listable
        s"""wrapper.getEnumList("${normalizedName}", ${DataModuleReader.getEnumNode(typeName).get.fqClassName})"""
      }
      // A mandatory reference "customer" whose target has idtype "Long" gives
      // wrapper.getLong("customer_oid"). The Option and List variants append the matching suffix.
      case ("data", false, false) => {
        s"""wrapper.get${normalizedTypeName}("${normalizedName}")"""
      }
      case ("data", false, true) => {
        s"""wrapper.get${normalizedTypeName}Option("${normalizedName}")"""
      }
      case ("data", true, _) => {
        // listable
        s"""wrapper.get${normalizedTypeName}List("${normalizedName}")"""
      }

      // Embedded values read their sub-document under the raw name and wrap it in the Embedded
      // class. A mandatory one becomes null when the document is absent.
      case ("embedded", false, false) =>
        s"""wrapper.getDocumentOption("${name}").map(new ${justDataType}(_)).orNull"""

      case ("embedded", false, true) =>
        s"""wrapper.getDocumentOption("${name}").map(new ${justDataType}(_))"""
      case ("embedded", true, _) =>
        s"""wrapper.getDocumentList("${name}").map(new ${justDataType}(_))"""
      case _ => throw new RuntimeException("not match the right one in mongo module reader")
    }

    fragment
  }

  /**
   * Builds the statement that writes this property into wrapper. It starts with put or, when
   * nullable, putNullable. A mandatory String "title" gives wrapper.putString("title", title ).
   */
  @BeanProperty
  lazy val toDocumentFragment: String = {
    val fragment = (nature, listable, optional) match {
      case ("primitive", false, false) => s"""${normalizedTypeName}("${normalizedName}", ${normalizedName} )"""
      case ("primitive", false, true) => s"""${typeName}Option("${normalizedName}", ${normalizedName} )"""
      case ("primitive", true, _) => s"""${typeName}List("${normalizedName}", ${normalizedName} )"""

      case ("enum", false, false) => s"""Enum("${normalizedName}", ${normalizedName} )"""
      case ("enum", false, true) => s"""EnumOption("${normalizedName}", ${normalizedName} )"""
      case ("enum", true, _) => s"""EnumList("${normalizedName}", ${normalizedName} )"""

      case ("data", false, false) => s"""${normalizedTypeName}("${normalizedName}", ${normalizedName} )"""
      case ("data", false, true) => s"""${normalizedTypeName}Option("${normalizedName}", ${normalizedName} )"""
      case ("data", true, _) => s"""${normalizedTypeName}List("${normalizedName}", ${normalizedName} )"""

      case ("embedded", false, false) => s"""Document("${normalizedName}", Option(${normalizedName}).map(_.toDocument).orNull)"""
      case ("embedded", false, true) => s"""DocumentOption("${normalizedName}", ${normalizedName}.map(_.toDocument))"""
      case ("embedded", true, _) => s"""DocumentList("${normalizedName}", ${normalizedName}.map(_.toDocument))"""

      case _ => throw new RuntimeException("not match the right one in mongo module reader")
    }

    (if (nullable) "wrapper.putNullable" else "wrapper.put") + fragment
  }

  /**
   * Builds the query or update field declaration. A listable reference "customer" with idtype Long
   * gives customer_oidList  = super.listField[Long]("customer_oidList", nullable=false).
   */
  @BeanProperty
  lazy val queryUpdateCodeFragment: String = {
    val fragment = (nature, listable) match {
      case ("primitive", false) => s"""field${typeName}"""
      // A listable primitive of type Document gets its own listFieldDocument helper instead of the
      // generic listField.
      case ("primitive", true) => if (typeName == "Document") "listFieldDocument" else s"""listField[${typeName}]"""

      case ("enum", false) => s"""fieldEnum[${DataModuleReader.getEnumNode(typeName).get.fqClassName}]"""
      case ("enum", true) => s"""listField[${DataModuleReader.getEnumNode(typeName).get.fqClassName}]"""

      case ("data", false) => s"""field${normalizedTypeName}"""
      case ("data", true) => s"""listField[${normalizedTypeName}]"""

      case ("embedded", false) => s"""embeddedField[${typeName}CollectionTypes]"""
      case ("embedded", true) => s"""listEmbeddedField[${typeName}CollectionTypes]"""

      case _ => throw new RuntimeException("not match the right one in mongo module reader")
    }

    s"""${normalizedName}  = super.${fragment}("${normalizedName}", nullable=${nullable})"""
  }

  /**
   * Emits a lazy val that loads the referenced row by id with findOne, or gives null when the
   * stored id is null. typeName must name an existing data node.
   */
  @BeanProperty
  lazy val mandatoryDataCodeFragment: String = {
    val otherDataNode = MongoModuleReader.getDataNode(typeName).get
  s"""lazy val ${name}:${otherDataNode.fqRowClassName} = if(${normalizedName} == null) null else new ${otherDataNode.fqQueryClassName}()._id.is(${normalizedName}).findOne.orNull"""
  }

  @BeanProperty
  lazy val optionalDataCodeFragment: String = {
    val otherDataNode = MongoModuleReader.getDataNode(typeName).get
  s"""lazy val ${name}:Option[${otherDataNode.fqRowClassName}] = if(${normalizedName}.isEmpty) None else new ${otherDataNode.fqQueryClassName}()._id.is(${normalizedName}.get).findOne"""
  }

  /**
   * Emits a lazy val for an id list. With duplicate ids it runs one findOne per id, keeping order
   * and duplicates and giving null for missing rows. Otherwise it runs a single in query and
   * reorders the results to match the ids, dropping ids with no row.
   */
  @BeanProperty
  lazy val listableMandatoryDataCodeFragment: String = {
    val otherDataNode = MongoModuleReader.getDataNode(typeName).get
    val fqRow = otherDataNode.fqRowClassName
    val fqQuery = otherDataNode.fqQueryClassName
    s"""lazy val ${name}:List[${fqRow}] = if(${normalizedName}.isEmpty) Nil else  { val isDup = ${normalizedName}.duplicates.size > 0; \n  if(isDup) ${normalizedName}.map(y => new  ${fqQuery}()._id.is(y).findOne.orNull) else {  val list = new ${fqQuery}()._id.in(${normalizedName}).find; \n\t\t${normalizedName}.map(y => list.find(_._id == y)).collect{case Some(x) => x}; } }"""
  }

  /**
   * Produces exactly the same text as the mandatory list variant.
   */
  @BeanProperty
  lazy val listableOptionalDataCodeFragment: String = {
    val otherDataNode = MongoModuleReader.getDataNode(typeName).get
    val fqRow = otherDataNode.fqRowClassName
    val fqQuery = otherDataNode.fqQueryClassName
    s"""lazy val ${name}:List[${fqRow}] = if(${normalizedName}.isEmpty) Nil else  { val isDup = ${normalizedName}.duplicates.size > 0; \n  if(isDup) ${normalizedName}.map(y => new  ${fqQuery}()._id.is(y).findOne.orNull) else {  val list = new ${fqQuery}()._id.in(${normalizedName}).find; \n\t\t${normalizedName}.map(y => list.find(_._id == y)).collect{case Some(x) => x}; } }"""
  }

}


/**
 * One index element of a data node. It generates a method that builds the index key document and
 * options and creates the index on the data node's collection.
 */
class IndexNode(indexNode: Node, dataNode: MongoDataNode) {

  @BeanProperty
  val name = (indexNode \ "@name").text

  @BeanProperty
  val unique = (indexNode \ "@unique").text == "true"

  @BeanProperty
  val sparse = (indexNode \ "@sparse").text == "true"

  val indexElementNodes: Seq[IndexElementNode] =
    (indexNode \ "index-element").map(indexElementNode => new IndexElementNode(indexElementNode, dataNode))

  @BeanProperty
  val optionElementNodes: java.util.List[IndexOptionElementNode] = (indexNode \ "option-element")
    .map(optionElementNode => new IndexOptionElementNode(optionElementNode)).asJava

  /**
   * Index "byEmail" on data "User" gives createIndexByEmailForUser.
   */
  @BeanProperty
  val methodName = s"""createIndex${name.capitalize}For${dataNode.name}"""

  /**
   * Regenerated on each call. Option values from option-element are spliced in unquoted as Scala
   * expressions, while their keys are quoted.
   */
  def methodCode =
    s"""
    def ${methodName}(): Unit = {
      print("${methodName} ...")
      val document = new Document()
      ${indexElementNodes.map(_.codeFragment).mkString("\n")}

      var options = new com.mongodb.client.model.IndexOptions().name("${name}")

      ${if (unique) "options = options.unique(true)" else ""}
      ${if (sparse) "options = options.sparse(true)" else ""}

      ${optionElementNodes.asScala.map(x => s"""options.put("${x.key}" , ${x.value})""").mkString("\n")}

      ${dataNode.fqDataReaderClassName}().collection.createIndex(document, options)
      println(" done")
   }
      """
}

/**
 * Key and value are trimmed of surrounding whitespace. value is later inserted into generated code
 * as-is.
 */
class IndexOptionElementNode(optionElementNode: Node) {

  @BeanProperty
  val key = (optionElementNode \ "@key").text.trim

  @BeanProperty
  val value = (optionElementNode \ "@value").text.trim

}

class IndexElementNode(indexElementNode: Node, dataNode: MongoDataNode) {

  val property = (indexElementNode \ "@property").text

  val isBk = (indexElementNode \ "@bk").text == "true"

  /**
   * If it is bk it is used directly, otherwise it is normalized
   * However you have the possibility to refer embedded property using "." -
   * in this case it is used without being normalized
   *
   */
  val propertyName = isBk match {
    case true => property
    // Evaluated during construction. A non-bk name without a dot must match a declared property,
    // or .get throws NoSuchElementException.
    case false => if (property.contains(".")) property else dataNode.propertyNodes.asScala.find(_.name == property).get.normalizedName
  }

  val nature = (indexElementNode \ "@nature").text.trim

  /**
   * "text" becomes the quoted string "text" and "up" becomes 1. Any other value, including a
   * missing nature, becomes -1.
   */
  val natureString = nature match {
    case "text" => "\"text\""
    case "up" => "1"
    case _ => "-1"
  }

  /**
   * A reference property "customer" with nature "up" gives document.put("customer_oid", 1);
   */
  def codeFragment = s"""document.put("${propertyName}", ${natureString});"""

}


/**
 * One computed element. It is either backed by an expr element or left to a custom implementation
 * reached through __extn__.
 */
class MongoComputedNode(node: Node) {

  @BeanProperty
  val name = (node \ "@name").text

  val typeName = (node \ "@type").text

  @BeanProperty
  val isOptional = (node \ "@optional").text == "true"

  val listable = (node \ "@listable").text == "true"

  /**
   * Holds the computed node's nature. It accepts primitive, enum, composite and adt, unlike a
   * property's nature.
   */
  private val pec = (node \ "@nature").text

  @BeanProperty
  lazy val doclet = (node \ "doc").text.replaceAll("\\n", "")

  /**
   * The trimmed expr text, or None when it is empty or absent.
   */
  @BeanProperty
  lazy val expr = {
    val ret = (node \ "expr").text.trim
    ret == "" match {
      case true => None
      case false => Some(ret)
    }
  }

  lazy val isCustom = expr.isEmpty

  @BeanProperty
  lazy val exprString = {
    isCustom match {
      case true => "__extn__." + name
      case false => expr.get
    }
  }

  /**
   * Any nature other than primitive, enum, composite or adt throws MatchError. Unresolved enum,
   * composite or adt names throw on .get.
   */
  @BeanProperty
  lazy val justDataType: String = {
    pec match {
      case "primitive" => typeName
      case "enum" => DataModuleReader.getEnumNode(typeName).get.fqClassName
      case "composite" => DataModuleReader.getCompositeNode(typeName).get.fqClassName
      case "adt" => DataModuleReader.getAdtNode(typeName).get.fqClassName
    }
  }

  @BeanProperty
  lazy val dataTypeText: String = {
    toGenericPropertyNode.dataTypeText
  }

  @BeanProperty
  lazy val toGenericPropertyNode: GenericPropertyNode = new GenericPropertyNode(name, pec, justDataType, isOptional, listable)

}

/**
 * A named selection over a data node. It lists a subset of the node's properties by name and
 * mirrors the node's data-reference groupings for that subset.
 */
class MongoSelectionNode(val node: Node, val dataNode: MongoDataNode) {

  @BeanProperty
  val name = (node \ "@name").text

  @BeanProperty
  val paramNodes: java.util.List[MongoSelectionParamNode] = (node \ "mongo-selection-param").map {
    child => new MongoSelectionParamNode(child, this)
  }.asJava

  /**
   * For example "Shop::Order.Summary".
   */
  lazy val fqName = dataNode.fqName + "." + name

  /**
   * Row class name plus the selection name, for example "OrderRow" and "Summary" give
   * "OrderRowSummary".
   */
  @BeanProperty
  lazy val justClassName = dataNode.rowClassName + name

  lazy val fqClassName = dataNode.packageName + justClassName

  /**
   * Each parameter resolved to its property on the data node, in parameter order.
   */
  @BeanProperty
  lazy val propertyNodes: java.util.List[MongoPropertyNode] = paramNodes.asScala.map(_.propertyNode).asJava

  @BeanProperty
  lazy val genericPropertyNodes: java.util.List[GenericPropertyNode] = propertyNodes.asScala.map(_.toGenericPropertyNode).asJava

  @BeanProperty
  lazy val computedNodes: java.util.List[MongoComputedNode] =
    (node \ "computed").map(computedNode => new MongoComputedNode(computedNode)).asJava

  @BeanProperty
  lazy val toStringCodeFragment = {
    // Passes one "name,typeName" string per parameter to toStringCode.
    toStringCode(paramNodes.asScala.toList.map(x => s"""${x.name},${x.typeName}"""))
  }

  @BeanProperty
  lazy val fqModuleClassName = {
    dataNode.moduleRootNode.mongoModuleNode.fqModuleClassName
  }

  // Now duplicate code with MongoDataNode

  @BeanProperty
  val dataPropertyNodes: java.util.List[MongoPropertyNode] = propertyNodes.asScala.filter(_.isData).asJava

  /**
   * Eager, so building a selection resolves every parameter through propertyNodes and fails at
   * once on a bad reference.
   */
  val (listableDataPropertyNodes, nonListableDataPropertyNodes) = {
    dataPropertyNodes.asScala.partition(_.listable)
  }

  @BeanProperty
  val mandatoryDataPropertyNodes = nonListableDataPropertyNodes.filter(_.isMandatory).asJava

  @BeanProperty
  val optionalDataPropertyNodes = nonListableDataPropertyNodes.filter(_.optional).asJava

  @BeanProperty
  val listableMandatoryDataPropertyNodes = listableDataPropertyNodes.filter(_.isMandatory).asJava

  @BeanProperty
  val listableOptionalDataPropertyNodes = listableDataPropertyNodes.filter(_.optional).asJava
}

/**
 * One parameter of a selection. It only names a property declared on the selection's data node.
 */
class MongoSelectionParamNode(val node: Node, dtoNode: MongoSelectionNode) {

  @BeanProperty
  val name = (node \ "@name").text

  val mongoDataNode = dtoNode.dataNode

  lazy val propertyNode: MongoPropertyNode = {
    // Throws a RuntimeException naming the selection and the data node when no property has this
    // parameter's name.
    mongoDataNode.propertyNodes.asScala.find(_.name == this.name) match {
      case Some(p) => p
      case None => throw new RuntimeException("bad reference in composite dto:" + dtoNode.name + " for data :" + mongoDataNode.name)
    }
  }

  /**
   * The type name as reported by the generic view of the resolved property.
   */
  lazy val typeName = propertyNode.toGenericPropertyNode.justTypeName

}
