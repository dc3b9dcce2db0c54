/*
 * Loads a kslick model from a file through EMF and renders it as a slick-module XML document built
 * by string concatenation. The public toSmile() writes the module header, mode and doc, then every
 * table and every combination, each through a private toSmile overload that appends its own child
 * elements. getNature sorts a computed field's type reference into a kind, and getTypeInString
 * turns that kind into the type attribute text. The model is read once, when the class is
 * constructed, into the module field that every overload reads.
 */
package com.veltetro.relax.xml

import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl
import org.eclipse.emf.common.util.URI
import com.veltetro.kslick.kslick.SlickModule
import scala.collection.JavaConverters._
import com.veltetro.kslick.kslick.Table
import com.veltetro.kslick.kslick.Column
import com.veltetro.kslick.kslick.PK
import com.veltetro.kslick.kslick.FK
import com.veltetro.kslick.kslick.Computed
import com.veltetro.relax.kdata.Composite
import com.veltetro.relax.kdata.Enum
import com.veltetro.relax.kdata.Adt
import com.veltetro.relax.kdata.TypeAlias
import com.veltetro.relax.kdata.DataModule
import com.veltetro.kslick.kslick.Combination
import com.veltetro.kslick.kslick.CCRef
import com.veltetro.kslick.kslick.Selection
import com.veltetro.kslick.kslick.CRef
import com.veltetro.kslick.kslick.ComputedCombi
import com.veltetro.kslick.KslickStandaloneSetup
import com.veltetro.relax.KdataStandaloneSetup
import com.veltetro.ksmile.KsmileStandaloneSetup
import com.veltetro.kslick.kslick.FCRef

class SlickXmlGenerator(langFile: String) {
  // Class-body statements run in text order, so these three setups finish before the module field
  // below is initialized. Moving that val above them would load the file before the languages are
  // registered.
  KsmileStandaloneSetup.doSetup
  KdataStandaloneSetup.doSetup
  KslickStandaloneSetup.doSetup
  def toSmile(): String = {
    var fragment =
      """<?xml version="1.0" encoding="UTF-8"?>
        <!DOCTYPE slick-module SYSTEM "smile-slick.dtd">
        <slick-module name="""" +
      module.getName + """">"""
    // An unset mode falls back to "scalikejdbc", so the underlying element always carries a mode
    // value.
    val mode = if (module.getMode == null) "scalikejdbc" else module.getMode
    fragment += "\n\t<underlying mode=\"" + mode + "\"/>"
    // A missing doclet yields an empty doc element. Any other doclet is first passed through
    // Utils.normalize.
    fragment += " \n\t<doc>" + (if (module.getDoclet() == null) "" else Utils.normalize(module.getDoclet)) + "</doc>"
    // All tables come before all combinations, each in the order of the model's lists.
    module.getTableList.asScala.foreach { it => fragment += "\n\t" + toSmile(it) }
    module.getCombinationList.asScala.foreach { it => fragment += "\n\t" + toSmile(it) }
    fragment += "\n</slick-module>"
    fragment
  }

  private def toSmile(table: Table): String = {
    // The extn attribute takes the string form of isExtn.
    var ret: String = "<table name=\"" + table.getName + "\" db-name=\"" + table.getDbTableName + "\" extn=\"" + table.isExtn + "\">"

    // Child elements follow a fixed order: columns, primary keys, foreign keys, computed fields,
    // then selections.
    table.getColumnList.asScala.foreach { it => ret += toSmile(it) }
    table.getPkList.asScala.foreach { it => ret += toSmile(it) }
    table.getFkList.asScala.foreach { it => ret += toSmile(it) }
    table.getComputedList.asScala.foreach { it => ret += toSmile(it) }
    table.getSelectionList.asScala.foreach { it => ret += toSmile(it) }

    ret += "\n\t</table>"
    ret
  }

  private def toSmile(column: Column): String = {
    // The column is optional when its type has the question flag. It is "enum" only when an enum
    // type reference is set, and "primitive" otherwise.
    val optional = column.getType.isQuestion()
    val pe = if (column.getType.getEtypeRef != null) "enum" else "primitive"
    """
             <column name="""" + column.getName + """" db-name="""" + column.getDbColumnName + """" type="""" +  getTypeInString(column) + """"
            pe="""" + pe + """" optional="""" + optional + """" is-pk="""" + column.isPk + """" is-auto-inc="""" + column.isAutoInc + """" />"""
  }

  private def toSmile(pk: PK): String = {
    var ret: String = "<pk name=\"" + pk.getName + "\" db-name=\"" + pk.getDbName + "\" >"
    // A newline and two tabs follow each column reference, so the closing pk tag lands on the last
    // indented line.
    pk.getColumnList.asScala.foreach { it => ret += "<pk-column-ref name=\"" + it.getName + "\"/>\n\t\t" }
    ret += "</pk>"
    ret
  }

  private def toSmile(fk: FK): String = {
    var ret: String = "<fk name=\"" + fk.getName + "\" db-name=\"" + fk.getDbName + "\" foreign-table-name=\"" + fk.getFtable.getName + "\" >"
    // zip pairs the i-th local column with the i-th foreign column. If the two lists differ in
    // length, the extra entries of the longer one are dropped.
    fk.getColumnList.asScala.zip(fk.getFcolumnList.asScala).foreach { it => ret += "<fk-column-ref name=\"" + it._1.getName + "\" fk-name=\"" + it._2.getName + "\" />\n\t\t" }
    ret += "</fk>"
    ret
  }

  private def toSmile(selection: Selection): String = {
    var ret: String = "\n\t<selection name=\"" + selection.getName + "\">"
    // Selection parameters are written before computed fields.
    selection.getParamlist.asScala.foreach { it => ret += toSmile(it) }
    selection.getComputedList.asScala.foreach { it => ret += toSmile(it) }
    ret += "\n\t</selection>"
    ret
  }

  private def toSmile(cRef: CRef): String = {
    var ret: String = "\n\t\t<selection-param name=\"" + cRef.getRef.getName + "\"/>"
    ret
  }

  private def toSmile(combination: Combination): String = {
    var ret: String = "<combination name=\"" + combination.getName + "\">"
    // Each combination parameter records its own name plus the names of the table and column it
    // refers to.
    combination.getParamlist().asScala.foreach { it => ret += "\n\t<combination-param name=\"" + it.getName() + "\" table=\"" + it.getTableRef().getName() + "\" column=\"" + it.getColumnRef().getName() + "\"/> " }
    combination.getComputedList().asScala.foreach { it => ret += toSmile(it) }

    ret += "\n\t</combination>"
    ret
  }

  private def toSmile(computed: Computed): String = {
    // A star sets both optional and listable, while a question mark sets only optional. For
    // example, star gives optional="true" listable="true".
    val optional = (computed.isQuestion() || computed.isStar())
    val listable = computed.isStar()
    val typeName = getTypeInString(computed)

    var ret = "\n\t\t<computed name=\"" + computed.getName + "\" type=\"" + typeName + "\" optional=\"" + optional + "\" listable=\"" + listable + "\"  pec=\"" + getNature(computed) + "\" >"

    ret += " \n\t<doc>" + (if (computed.getDoclet() == null) "" else Utils.normalize(computed.getDoclet())) + "</doc>"
    // The expression goes through Utils.trimBkExpr, which also receives the q4times flag.
    ret += " \n\t<expr>" + Utils.trimBkExpr(computed.getExpr(), computed.isQ4times()) + "</expr>"

    ret += "\n\t</computed>"
    ret
  }

  /**
   * Composite, enum and adt types render as moduleName::typeName, a type alias renders as its
   * value, and anything else falls back to the primitive's string form.
   */
  private def getTypeInString(computed: Computed): String = {
    val pecTypeRef = computed.getCtype
    val pec = getNature(computed)
    pec match {
      case "composite" | "enum" | "adt" =>
        val dataModule: DataModule = pecTypeRef.getEcTypeRef.getModule
        dataModule.getName + "::" + pecTypeRef.getEcTypeRef.getEc.getName
      case "type-alias" => pecTypeRef.getEcTypeRef.getEc.asInstanceOf[TypeAlias].getValue
      case _ => pecTypeRef.getPrimitive.toString
    }
  }

  /**
   * A null ecTypeRef makes every flag false, so the result is "primitive". Otherwise the checks
   * run in the order enum, composite, adt, type-alias, and the first match wins.
   */
  private def getNature(computed: Computed): String = {
    val pecTypeRef = computed.getCtype
    val isComposite = (pecTypeRef.getEcTypeRef() != null
      && pecTypeRef.getEcTypeRef.getEc.isInstanceOf[Composite])
    val isEnum = (pecTypeRef.getEcTypeRef() != null && pecTypeRef.getEcTypeRef.getEc.isInstanceOf[Enum])
    val isAdt = (pecTypeRef.getEcTypeRef() != null && pecTypeRef.getEcTypeRef.getEc.isInstanceOf[Adt])
    val isTypeAlias = pecTypeRef.getEcTypeRef() != null && pecTypeRef.getEcTypeRef.getEc.isInstanceOf[TypeAlias]

    if (isEnum) "enum" else (if (isComposite) "composite"
    else (if (isAdt) "adt"
    else (if (isTypeAlias) "type-alias" else "primitive")))
  }

  /**
   * Mirrors the Computed overload field for field, but for computed entries inside a combination.
   */
  private def toSmile(computed: ComputedCombi): String = {
    val optional = (computed.isQuestion() || computed.isStar())
    val listable = computed.isStar()
    val typeName = getTypeInString(computed)

    var ret = "\n\t\t<computed name=\"" + computed.getName + "\" type=\"" + typeName + "\" optional=\"" + optional + "\" listable=\"" + listable + "\"  pec=\"" + getNature(computed) + "\" >"

    ret += " \n\t<doc>" + (if (computed.getDoclet() == null) "" else Utils.normalize(computed.getDoclet())) + "</doc>"
    ret += " \n\t<expr>" + Utils.trimBkExpr(computed.getExpr(), computed.isQ4times()) + "</expr>"

    ret += "\n\t</computed>"
    ret
  }

  /**
   * Same rules as the Computed version: module::name, alias value, or primitive text, depending on
   * getNature.
   */
  private def getTypeInString(computed: ComputedCombi): String = {
    val pecTypeRef = computed.getCtype
    val pec = getNature(computed)
    pec match {
      case "composite" | "enum" | "adt" =>
        val dataModule: DataModule = pecTypeRef.getEcTypeRef.getModule
        dataModule.getName + "::" + pecTypeRef.getEcTypeRef.getEc.getName
      case "type-alias" => pecTypeRef.getEcTypeRef.getEc.asInstanceOf[TypeAlias].getValue
      case _ => pecTypeRef.getPrimitive.toString
    }
  }

  /**
   * Same classification as the Computed version, with the same check order and the same primitive
   * fallback when ecTypeRef is null.
   */
  private def getNature(computed: ComputedCombi): String = {
    val pecTypeRef = computed.getCtype
    val isComposite = (pecTypeRef.getEcTypeRef() != null
      && pecTypeRef.getEcTypeRef.getEc.isInstanceOf[Composite])
    val isEnum = (pecTypeRef.getEcTypeRef() != null && pecTypeRef.getEcTypeRef.getEc.isInstanceOf[Enum])
    val isAdt = (pecTypeRef.getEcTypeRef() != null && pecTypeRef.getEcTypeRef.getEc.isInstanceOf[Adt])
    val isTypeAlias = pecTypeRef.getEcTypeRef() != null && pecTypeRef.getEcTypeRef.getEc.isInstanceOf[TypeAlias]

    if (isEnum) "enum" else (if (isComposite) "composite"
    else (if (isAdt) "adt"
    else (if (isTypeAlias) "type-alias" else "primitive")))
  }

  /**
   * The name attribute uses the alias when one is set and the referenced name otherwise. ref-name
   * is always the referenced name, so both can be equal.
   */
  private def toSmile(ccRef: CCRef): String = {
    val refName = ccRef.getRef.getName()
    val name = if (ccRef.getAlias == null) refName else ccRef.getAlias()
    var ret: String = """<slick-dto-param name="""" + name + """" ref-name="""" + refName + """"/>"""
    ret
  }

  /**
   * Renders the same slick-dto-param shape as the CCRef overload, with the same alias fallback.
   */
  private def toSmile(fcRef: FCRef): String = {
    val refName = fcRef.getRef.getName()
    val name = if (fcRef.getAlias == null) refName else fcRef.getAlias()
    var ret: String = """<slick-dto-param name="""" + name + """" ref-name="""" + refName + """"/>"""
    ret
  }

  /**
   * A column with no enum reference renders its slick primitive. Otherwise it renders as
   * enumModule::enumName.
   */
  private def getTypeInString(column: Column): String = {
    val isPrimitive = column.getType.getEtypeRef == null
    if (isPrimitive) column.getType().getSlickPrimitive().toString()
    else
      column.getType.getEtypeRef.getModule.getName + "::" + column.getType.getEtypeRef.getEnums.getName
  }

  /**
   * Reads the resource at "file:/" + langFile, with demand-loading turned on, and casts its first
   * root object to SlickModule. For example, langFile "m/a.kslick" becomes "file:/m/a.kslick".
   */
  private val module = {
    val rs: ResourceSetImpl = new ResourceSetImpl();
    val resource = rs.getResource(URI.createURI("file:/" + langFile), true);
    val eobject = resource.getContents.get(0);
    eobject.asInstanceOf[SlickModule]
  }
}
