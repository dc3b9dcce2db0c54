/*
 * Parses slick-module XML descriptions into a tree of node objects whose bean-style getters feed
 * code generation. SlickModuleReader loads one SlickModuleRootNode per module listed by SmileXml
 * when the object is first used, keyed by module name, and reload swaps an entry in place. Each
 * root node builds TableNode and CombinationNode children, which build column, key, selection and
 * computed nodes. Many values are lazy, so cross-references are resolved only when first read,
 * such as a param finding a column of another table or an enum type looked up through
 * DataModuleReader. Generated class names are built by joining the module's package name with node
 * names.
 */
package com.veltetro.relax.reader.slick

import com.veltetro.relax.reader.{GenericPropertyNode, SlickModuleNode, SmileXml}
import com.veltetro.relax.util.XMLUtils._
import java.io.File
import scala.xml.Node
import com.veltetro.relax.reader.data.DataModuleReader
import com.veltetro.Relax._
import scala.beans.BeanProperty
import scala.collection.JavaConverters._

object SlickModuleReader {

  /**
   * Built once, eagerly, on first access to the object; a later module with the same name
   * overwrites an earlier one.
   */
  private val allSlickModuleRootNodesMap = {
    val ret = scala.collection.mutable.Map.empty[String, SlickModuleRootNode]
    SmileXml.slickModuleNodes.map(slickModuleNode => {
      ret.put(slickModuleNode.name, load(slickModuleNode))
    })
    ret
  }

  def allSlickModuleRootNodes: Seq[SlickModuleRootNode] = allSlickModuleRootNodesMap.values.toList

  /**
   * Scans the values instead of using the map key, and throws NoSuchElementException when no
   * module has that name.
   */
  def getSlickModuleRootNode(slickModuleName: String): SlickModuleRootNode = allSlickModuleRootNodes.find(_.slickModuleNode.name == slickModuleName).get

  private def load(slickModuleNode: SlickModuleNode) = {
    val xmlFile = new File(slickModuleNode.xmlFileName)

    // A missing file only produces warnings on stderr and still yields a root node, so generation
    // continues from the module's initial content; the printed hint depends on whether it is a lib
    // module.
    val xmlRootNode = if (xmlFile.exists()) readXml(xmlFile, "slick-module") else {
      System.err.println("*********** => file does not exist : " + xmlFile.getAbsolutePath)
      if (slickModuleNode.isLibModule) {
        System.err.println("install the relevant component by 'install-component " + slickModuleNode.importComponentName + "' and reload")
      } else {
        System.err.println("run '" + slickModuleNode.name + "/prepareForce' to create the file")
      }
      // if the slick module XML file does not exist, fall back to the module's initial XML content
      readXml(slickModuleNode.initXmlFileContent, "slick-module")
    }

    new SlickModuleRootNode(xmlRootNode, slickModuleNode)
  }

  /**
   * Reads the slick module's XML file and replaces its root node in the map
   *
   */
  def reload(slickModuleNode: SlickModuleNode) = {
    // Replaces only the map entry; root nodes fetched earlier keep their old tree.
    allSlickModuleRootNodesMap.put(slickModuleNode.name, load(slickModuleNode))
  }
}

class SlickModuleRootNode(node: Node, @BeanProperty val slickModuleNode: SlickModuleNode) {
  @BeanProperty val name = node \@ "name"
  val packageName = slickModuleNode.packageName

  /**
   * Children receive this while the constructor is still running, and fields declared after this
   * line are not yet set when they are built.
   */
  @BeanProperty val tableNodeList: java.util.List[TableNode] = (node \ "table" map (n => new TableNode(n, this))).asJava
  @BeanProperty val combinationNodeList: java.util.List[CombinationNode] = (node \ "combination" map (n => new CombinationNode(n, this))).asJava

  /**
   * For example, package "a.b" and name "Shop" give "a.b.ShopGateway" and
   * "a.b.migration.ShopSchema".
   */
  @BeanProperty val fqGatewayClassName = packageName + "." + name + "Gateway"
  @BeanProperty val fqMigrationClassName = packageName + ".migration." + name + "Schema"

  @BeanProperty val nameLowerCase = name.toLowerCase

  @BeanProperty lazy val doclet = node \ "doc" text

  /**
   * Empty string when there is no underlying element or mode attribute, which makes isScalikeJdbc
   * false.
   */
  lazy val codeGenMode = node \ "underlying" \@ "mode"

  @BeanProperty lazy val isScalikeJdbc = codeGenMode == "scalikejdbc"

  /**
   * Returns None for an unknown name, leaving callers to decide whether that is an error.
   */
  def getTableNode(tableName: String) = tableNodeList.asScala.find(_.name == tableName)

  @BeanProperty lazy val spacifiedName = name.spacifiedName

  @BeanProperty lazy val combinationPresent = combinationNodeList.size() > 0
}

class TableNode(node: Node, @BeanProperty val moduleRootNode: SlickModuleRootNode) extends SelectionNodeTableNodeTrait {
  @BeanProperty val name = node \@ "name"
  @BeanProperty val dbName = node \@ "db-name"

  @BeanProperty val isExtnFileNeeded = (node \@ "extn") == "true"
  @BeanProperty val isExtnFileNeededJava = isExtnFileNeeded

  /**
   * A strict val that forces the lazy columnNodes below, so all ColumnNode objects are built
   * during TableNode construction; true if any column is marked is-auto-inc.
   */
  @BeanProperty val isAutoInc = (columnNodes.asScala.exists(_.isAutoInc == true))

  @BeanProperty lazy val columnNodes: java.util.List[ColumnNode] = (node \ "column" map (child => new ColumnNode(child, this))).asJava
  @BeanProperty lazy val computedNodes: java.util.List[SlickComputedNode] = (node \ "computed" map (child => new SlickComputedNode(child))).asJava

  @BeanProperty lazy val pkColumnNodes: java.util.List[ColumnNode] = (columnNodes.asScala.filter(_.isPk)).asJava
  /**
   * True only for exactly one pk column; onlyPkColumnNode throws IndexOutOfBoundsException when
   * the table has none.
   */
  @BeanProperty lazy val singlePkColumn: Boolean = (pkColumnNodes.asScala.length == 1)
  @BeanProperty lazy val onlyPkColumnNode = pkColumnNodes.get(0)
  @BeanProperty lazy val nonAutoIncColumnNodes: java.util.List[ColumnNode] = (columnNodes.asScala.filterNot(_.isAutoInc)).asJava

  @BeanProperty lazy val pkNodes: java.util.List[PKNode] = (node \ "pk" map (child => new PKNode(child))).asJava
  @BeanProperty lazy val fkNodes: java.util.List[FKNode] = (node \ "fk" map (child => new FKNode(child, moduleRootNode))).asJava

  @BeanProperty lazy val selectionNodes: java.util.List[SelectionNode] = (node \ "selection" map (child => new SelectionNode(child, this))).asJava
  @BeanProperty lazy val selectionPresent = selectionNodes.size() > 0

  @BeanProperty lazy val tableClassName = name + "Table"

  @BeanProperty lazy val caseClassName = name + "Row"

  @BeanProperty lazy val qValName = name.camelCase + "Q"

  @BeanProperty lazy val fqScalikeJdbcCaseClassName = moduleRootNode.packageName + ".rows." + caseClassName

  @BeanProperty lazy val fqExtnClassName = moduleRootNode.packageName + ".extn." + caseClassName + "Extn"

  /**
   * Column names in XML order joined with commas and no spaces, for example "id,name,price".
   */
  @BeanProperty lazy val projectionCodeFragment = {
    columnNodes.asScala.map(cn => cn.name).mkString(",")
  }

  /**
   * First letter of caseClassName lowercased, for example "UserRow" gives "u"; tables starting
   * with the same letter share a syntax name.
   */
  @BeanProperty lazy val syntaxName = caseClassName.charAt(0).toLower.toString

  def fqModuleClassName: String = moduleRootNode.slickModuleNode.fqModuleClassName

  @BeanProperty lazy val doclet = node \ "doc" text

  /**
   * Also true when a doc element exists but has no text.
   */
  @BeanProperty lazy val docletNotPresent: Boolean = (doclet == "")
}

class ColumnNode(node: Node, @BeanProperty val tableNode: TableNode) {
  @BeanProperty val name = node \@ "name"

  @BeanProperty lazy val nameCapitalize = name.capitalize

  @BeanProperty val dbName = node \@ "db-name"
  @BeanProperty val typeName = node \@ "type"
  @BeanProperty val optional = (node \@ "optional") == "true"
  val pe = node \@ "pe"
  @BeanProperty val isPk = (node \@ "is-pk") == "true"
  @BeanProperty lazy val isPkJava = isPk

  val isAutoInc = (node \@ "is-auto-inc") == "true"
  @BeanProperty lazy val isAutoIncJava = isAutoInc

  @BeanProperty lazy val isOptionalJava = optional

  val isEnum = (pe == "enum")

  /**
   * Any pe other than "primitive" or "enum" raises MatchError on first read, and an enum name
   * unknown to DataModuleReader throws from get.
   */
  @BeanProperty lazy val justFqTypeClassName: String = this.pe match {
    case "primitive" => this.typeName
    case "enum" => DataModuleReader.getEnumNode(this.typeName).get.fqClassName
  }

  /**
   * For example, type "Int" with optional set gives "Option[Int]".
   */
  @BeanProperty lazy val fqTypeClassName = if (optional) "Option[" + this.justFqTypeClassName + "]" else this.justFqTypeClassName

  @BeanProperty lazy val toGenericPropertyNode: GenericPropertyNode =
    GenericPropertyNode(this.name, this.pe, this.justFqTypeClassName, optional = this.optional, listable = false)

  @BeanProperty lazy val isStringType: Boolean = typeName == "String"

  /**
   * For auto-increment columns, the expression that converts generatedKey to the column type, for
   * example "Int" gives "generatedKey.toInt"; unlisted types use generatedKey unchanged and other
   * columns use their own name.
   */
  @BeanProperty lazy val createValueFragment =
    if (isAutoInc) {
      typeName match {
        case "Long" => "generatedKey"
        case "Int" => "generatedKey.toInt"
        case "String" => "generatedKey.toString"
        case "Double" => "generatedKey.toDouble"
        case "BigDecimal" => "BigDecimal.valueOf(generatedKey)"
        case _ => {
          "generatedKey"
        }
      }
    } else name

  /**
   * Suffix for the listed type names and for every enum: ".scalike" on a plain value,
   * ".map(_.scalike)" on an Option, and empty for anything else.
   */
  @BeanProperty lazy val scalikeConversion = {
    if ((List("DateTime", "CalendarDate", "JustTime", "Id") contains (typeName))
      || isEnum) {
      if (optional) {
        ".map(_.scalike)"
      } else {
        ".scalike"
      }
    } else {
      ""
    }
  }

  @BeanProperty lazy val doclet = node \ "doc" text
}

class PKNode(node: Node) {
  @BeanProperty val name = (node \@ "name")

  @BeanProperty val dbName = (node \@ "db-name")

  /**
   * Names are taken from the pk-column-ref children in order; columnNameString joins them with
   * commas.
   */
  @BeanProperty lazy val pkColumnNameList: java.util.List[String] =
    (node \ "pk-column-ref" map (child => (child \@ "name"))).asJava

  @BeanProperty lazy val columnNameString = pkColumnNameList.asScala.mkString(",")

}

class FKNode(node: Node, moduleRootNode: SlickModuleRootNode) {
  @BeanProperty val name = (node \@ "name")
  @BeanProperty val dbName = (node \@ "db-name")
  @BeanProperty val fTableName = (node \@ "foreign-table-name")

  /**
   * An unknown foreign table yields the text "Table not found :" plus the name instead of
   * throwing, so that text reaches the generated output.
   */
  @BeanProperty lazy val fTableQName = moduleRootNode.getTableNode(this.fTableName).map(_.qValName).getOrElse("Table not found :" + this.fTableName)

  /**
   * Pairs of (name, fk-name) from each fk-column-ref child, in order.
   */
  @BeanProperty lazy val fkColumnNameList: java.util.List[(String, String)] =
    (node \ "fk-column-ref" map (child => ((child \@ "name"), (child \@ "fk-name")))).asJava

  @BeanProperty lazy val columnNameString = fkColumnNameList.asScala.map(_._1).mkString(",")

  /**
   * For example, [(a,x1),(b,x2)] gives "x.x1,x.x2".
   */
  @BeanProperty lazy val fKColumnNameString = fkColumnNameList.asScala.map("x." + _._2).mkString(",")

}

class SelectionNode(val node: Node, @BeanProperty val tableNode: TableNode) extends SelectionNodeTableNodeTrait {
  @BeanProperty val name = (node \@ "name")

  /**
   * Lowercases only the first character; an empty name makes charAt throw.
   */
  @BeanProperty val nameSmallize = name.charAt(0).toLower.toString + name.substring(1)

  @BeanProperty val paramNodes: java.util.List[SelectionParamNode] = (node \ "selection-param" map (child => new SelectionParamNode(child, this))).asJava

  /**
   * Strict, so each selection param must name a column of its table or building the SelectionNode
   * throws NoSuchElementException; because TableNode.selectionNodes is lazy, this happens when
   * that list is first read.
   */
  @BeanProperty val columnNodes: java.util.List[ColumnNode] = paramNodes.asScala.map(_.refColumnNode).asJava

  @BeanProperty lazy val computedNodes: java.util.List[SlickComputedNode] = (node \ "computed" map (child => new SlickComputedNode(child))).asJava

  /**
   * For example, caseClassName "UserRow" and selection "ByEmail" give "UserRowByEmail".
   */
  @BeanProperty lazy val className = tableNode.caseClassName + name

  lazy val caseClassName = className

  /**
   * Each param is passed as "name,type", and the type includes Option[...] for optional columns.
   */
  @BeanProperty lazy val toStringCodeFragment = com.veltetro.relax.xml.Utils.toStringCode(this.paramNodes.asScala.toList.map(p => p.name + "," + p.typeName))

  @BeanProperty lazy val fqModuleClassName: String = tableNode.fqModuleClassName

}

class SelectionParamNode(val node: Node, selectionNode: SelectionNode) {
  @BeanProperty val name = node \@ "name"

  /**
   * Finds the column of the owning table whose name equals the param name; get throws when none
   * matches.
   */
  lazy val refColumnNode: ColumnNode = selectionNode.tableNode.columnNodes.asScala.find(_.name == name).get

  lazy val typeName = refColumnNode.fqTypeClassName
}

class SlickComputedNode(node: Node) {
  @BeanProperty val name = node \@ "name"
  val typeName = node \@ "type"
  @BeanProperty val isOptional = (node \@ "optional") == "true"
  val listable = (node \@ "listable") == "true"
  private val pec = node \@ "pec"

  @BeanProperty lazy val doclet = node \ "doc" text

  /**
   * Trimmed text of the expr children; a blank or missing expr gives None, which marks the value
   * as custom, and exprString then refers to "__extn__." plus the name.
   */
  @BeanProperty lazy val expr: Option[String] = {
    val ret = (node \ "expr" text).trim
    if (ret == "") {
      None
    } else {
      Some(ret)
    }
  }

  @BeanProperty lazy val isCustom = expr.isEmpty

  @BeanProperty lazy val exprString: String = if (isCustom) "__extn__." + name else expr.get

  /**
   * pec decides how the type is resolved: enum, composite and adt names become fully qualified
   * names through DataModuleReader, primitive and type-alias keep the raw type, and any other
   * value raises MatchError.
   */
  @BeanProperty lazy val justDataType: String = this.pec match {
    case "primitive" => this.typeName
    case "enum" => DataModuleReader.getEnumNode(this.typeName).get.fqClassName
    case "composite" => DataModuleReader.getCompositeNode(this.typeName).get.fqClassName
    case "adt" => DataModuleReader.getAdtNode(this.typeName).get.fqClassName
    case "type-alias" => this.typeName
  }

  @BeanProperty lazy val dataTypeText: String =
    this.toGenericPropertyNode.dataTypeText

  @BeanProperty lazy val toGenericPropertyNode: GenericPropertyNode =
    GenericPropertyNode(this.name, this.pec, this.justDataType, optional = this.isOptional, listable = this.listable)

}

/**
 * Common shape of tables, selections and combinations; genericPropertyNodes maps each column to
 * its GenericPropertyNode.
 */
trait SelectionNodeTableNodeTrait {
  def columnNodes: java.util.List[ColumnNode]

  @BeanProperty lazy val genericPropertyNodes: java.util.List[GenericPropertyNode] = columnNodes.asScala.map(_.toGenericPropertyNode).asJava

  def computedNodes: java.util.List[SlickComputedNode]

  def caseClassName: String

  def fqModuleClassName: String

}

class CombinationNode(val node: Node, @BeanProperty val slickModuleRootNode: SlickModuleRootNode) extends SelectionNodeTableNodeTrait {

  @BeanProperty val name = (node \@ "name")

  @BeanProperty val nameSmallize = name.charAt(0).toLower.toString + name.substring(1)

  @BeanProperty val paramNodes: java.util.List[CombinationParamNode] =
    (node \ "combination-param" map (child => new CombinationParamNode(child, slickModuleRootNode))).asJava

  /**
   * Each param must reference an existing table and column or this throws; combinationNodeList is
   * built strictly in the root constructor after tableNodeList, so a bad reference makes loading
   * of the whole module fail.
   */
  @BeanProperty val columnNodes: java.util.List[ColumnNode] = paramNodes.asScala.map(_.refColumnNode).asJava

  @BeanProperty lazy val computedNodes: java.util.List[SlickComputedNode] = (node \ "computed" map (child => new SlickComputedNode(child))).asJava

  lazy val caseClassName = name

  @BeanProperty lazy val fqScalikeJdbcCaseClassName = slickModuleRootNode.packageName + ".combi." + caseClassName

  /**
   * Overrides the trait so property names come from the combination params rather than from the
   * referenced columns.
   */
  @BeanProperty override lazy val genericPropertyNodes: java.util.List[GenericPropertyNode] =
    paramNodes.asScala.map(_.toGenericPropertyNode).asJava

  /**
   * Tables of the referenced columns with duplicates removed, kept in order of first appearance.
   */
  @BeanProperty lazy val tableNodes: java.util.List[TableNode] = columnNodes.asScala.map(_.tableNode).distinct.asJava

  @BeanProperty lazy val toStringCodeFragment = com.veltetro.relax.xml.Utils.toStringCode(this.paramNodes.asScala.toList.map(p => p.name + "," + p.typeName))

  @BeanProperty lazy val fqModuleClassName: String = slickModuleRootNode.slickModuleNode.fqModuleClassName

  @BeanProperty lazy val doclet = node \ "doc" text

  @BeanProperty lazy val docletNotPresent: Boolean = (doclet == "")

  @BeanProperty lazy val spacifiedName = name.spacifiedName
}

class CombinationParamNode(val node: Node, rootNode: SlickModuleRootNode) {
  @BeanProperty val name = node \@ "name"

  @BeanProperty val tableName = node \@ "table"
  @BeanProperty val columnName = node \@ "column"

  @BeanProperty lazy val refColumnNode: ColumnNode =
    rootNode.getTableNode(this.tableName).get.columnNodes.asScala.find(_.name == this.columnName).get

  lazy val typeName = refColumnNode.fqTypeClassName

  @BeanProperty lazy val toGenericPropertyNode: GenericPropertyNode =
    // Keeps the column's type, kind and optionality but renames the property to the param name.
    refColumnNode.toGenericPropertyNode.copy(name = this.name)
}
