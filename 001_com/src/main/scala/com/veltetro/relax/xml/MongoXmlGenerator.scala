/*
 * Loads a kmongo model file through EMF and renders it as a Smile "mongo-module" XML document,
 * returned as one string. The constructor runs the language setups and then reads the file,
 * keeping its first root object as the module that every method reads. The public toSmile walks
 * the module's data list. Each data entry emits, in a fixed order, its embedded types, a generated
 * _id property, its properties, computed fields, selections and indexes, through overloaded
 * private methods that each return a fragment for the caller to append. Helpers at the end turn
 * model type references into "module::Name" strings, primitive names or nature keywords.
 */
package com.veltetro.relax.xml

import scala.collection.JavaConverters._

import org.eclipse.emf.common.util.URI
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl

import com.veltetro.relax.KdataStandaloneSetup
import com.veltetro.relax.kdata.Adt
import com.veltetro.relax.kdata.Composite
import com.veltetro.relax.kdata.Enum
import com.veltetro.relax.kdata.TypeAlias

import com.veltetro.kmongo.kmongo.AllPRef
import com.veltetro.kmongo.kmongo.AllProperty
import com.veltetro.kmongo.kmongo.Computed
import com.veltetro.kmongo.kmongo.Data
import com.veltetro.kmongo.kmongo.DProperty
import com.veltetro.kmongo.kmongo.EProperty
import com.veltetro.kmongo.kmongo.Embedded
import com.veltetro.kmongo.kmongo.Index
import com.veltetro.kmongo.kmongo.IndexElement
import com.veltetro.kmongo.kmongo.MongoDTO
import com.veltetro.kmongo.kmongo.MongoModule
import com.veltetro.kmongo.kmongo.OptionElement
import com.veltetro.kmongo.kmongo.PECTypeRef
import com.veltetro.kmongo.kmongo.Prefix
import com.veltetro.kmongo.kmongo.Property
import com.veltetro.kmongo.KmongoStandaloneSetup
import com.veltetro.ksmile.KsmileStandaloneSetup
import org.eclipse.emf.ecore.EObject

class MongoXmlGenerator(langFile: String) {
  
  // So we can load its resource
  KsmileStandaloneSetup.doSetup();
  // These setups run before the module field below, because initializers execute in declaration
  // order and getResource needs the languages registered to parse the file.
  KdataStandaloneSetup.doSetup();
  KmongoStandaloneSetup.doSetup();
       
  /**
   * Parsed once, when the generator is built; get(0) expects the resource's first root to be a
   * MongoModule, and any other root type fails the cast.
   */
  private val module: MongoModule = {  
    val rs = new ResourceSetImpl()
    val resource = rs.getResource(URI.createURI("file:/" + langFile), true)
    resource.getContents().get(0).asInstanceOf[MongoModule]
  }
  
  /**
   * Builds the whole document: XML header and DOCTYPE, an always-present doc element that is empty
   * when the doclet is null, then one data element per entry in the module's data list.
   */
  def toSmile: String = {
    var fragment =
      """<?xml version="1.0" encoding="UTF-8"?>
        <!DOCTYPE mongo-module SYSTEM "smile-mongo.dtd">
        <mongo-module name="""" + module.getName + """">"""
    
    fragment += " \n\t<doc>" + (if (module.getDoclet == null) "" else Utils.normalize(module.getDoclet)) + "</doc>"
    for (data <- module.getDataList.asScala) {
      fragment += "\n\t" + toSmile(data)
    }
    
    fragment += "\n</mongo-module>"
    fragment
  }
  
  /**
   * A data entry is read-only when either it or the whole module is flagged. Its id type falls
   * back to "Id" when none is declared, and that type is also used for the _id property written
   * after the embedded types.
   */
  private def toSmile(data: Data): String = {
    val ro = module.isRo || data.isRo
    val prefixString = prefixToString(data.getPrefix)
    val theIdType = if (data.isIdTypePresent) data.getIdType.toString else "Id"
    
    var ret =
      """<data name="""" + data.getName + """" read-only="""" + ro + 
      """" idtype="""" + theIdType + 
      """" prefix="""" + prefixString +
      """"
               extn="""" + data.isExtn +
              """" object-extn="""" + data.isObjectExtn +"""">"""

    ret += " \n\t<doc>" + (if (data.getDoclet == null) "" else Utils.normalize(data.getDoclet)) + "</doc>"
    for (it <- data.getEmbeddedList.asScala) {
      ret += toSmile(it, prefixString)
    }
    
    // The _id property is always emitted, before any declared property, as a required, non-list,
    // non-nullable primitive.
    ret += "\n\t\t<property name=\"_id\" type=\"" + theIdType + "\" optional=\"false\" listable=\"false\"" +
      " nature=\"primitive\" nullable=\"false\" >"
    ret += "\n\t\t</property>"
    
    for (it <- data.getPropertyList.asScala) {
      ret += toSmileProperty(it)
    }
    
    for (it <- data.getComputedList.asScala) {
      ret += toSmile(it)
    }
    
    for (it <- data.getDtoList.asScala) {
      ret += toSmile(it)
    }
    
    for (it <- data.getIndexList.asScala) {
      ret += toSmile(it)
    } 
    
    ret += "\n\t</data>"
    ret
  }
  
  /**
   * Dispatches on the runtime kind to the matching overload; an AllProperty of any other kind
   * throws a MatchError.
   */
  private def toSmileProperty(property: AllProperty): String = {
    property match {
      case p: Property => toSmileProperty(p)
      case d: DProperty => toSmileProperty(d)
      case e: EProperty => toSmileProperty(e)
    }
  }
  
  /**
   * Nested embedded types recurse with the same domain prefix, so every level reuses the owning
   * data's dotted prefix.
   */
  private def toSmile(embedded: Embedded, domainPrefix: String): String = {
    var ret =
      "\n\t\t<embedded name=\"" + embedded.getName + "\" prefix=\"" + domainPrefix + "\" extn=\"" + embedded.isExtn + "\">"
           
    ret += " \n\t<doc>" + (if (embedded.getDoclet == null) "" else Utils.normalize(embedded.getDoclet)) + "</doc>"
    for (it <- embedded.getEmbeddedList.asScala) {
      ret += toSmile(it, domainPrefix)
    }
    
    for (it <- embedded.getNgPropertyList.asScala) {
      ret += toSmileProperty(it)
    }
    
    for (it <- embedded.getComputedList.asScala) {
      ret += toSmile(it)
    }
    
    ret += "\n\t</embedded>"
    ret
  }
  
  /**
   * A property is optional when marked either "?" or "*", but listable only for "*". A required,
   * non-list boolean type gets a "J" prefix, so "Boolean" becomes "JBoolean", while "Boolean?"
   * stays "Boolean".
   */
  private def toSmileProperty(property: Property): String = {
    val optional = property.isQuestion || property.isStar
    val listable = property.isStar
    val typeInString: String = getTypeInString(property)
    val typeName: String =
      if (!optional && !listable && "boolean" == typeInString.toLowerCase())
        "J" + typeInString
      else
        typeInString
    // Nature is "enum" only when the type points to an enum; every other type is written as
    // "primitive".
    val nature: String =
      if (property.getType.getEnumRef != null)
        "enum"
      else
        "primitive"
    
    var ret = "\n\t\t<property name=\"" + property.getName + "\" type=\"" + typeName +
      "\" optional=\"" + optional + "\" listable=\"" + listable + 
      "\"  nature=\"" + nature + "\" nullable=\"" + property.isNullable + "\" >"
    ret += " \n\t<doc>" + (if (property.getDoclet == null) "" else Utils.normalize(property.getDoclet)) + "</doc>"
    
    ret += "\n\t</property>"
    ret
  }
  
  /**
   * The type is written as "module::DataName". When the reference names no module, the module is
   * found by climbing from the referenced data to its enclosing MongoModule.
   */
  private def toSmileProperty(dproperty: DProperty): String = {
    val moduleName = if (dproperty.getDtype.getModule == null)
        getMyMongoModule(dproperty.getDtype.getDataRef).getName
      else
        dproperty.getDtype.getModule.getName
        
    val optional = dproperty.isQuestion || dproperty.isStar
    val listable = dproperty.isStar
    var ret = "\n\t\t<property name=\"" + dproperty.getName + "\" type=\"" + moduleName + "::" + dproperty.getDtype.getDataRef.getName +
      "\" optional=\"" + optional + "\" listable=\"" + listable + "\" nature=\"data\" nullable=\"" + dproperty.isNullable + "\" >"
    ret += " \n\t<doc>" + (if (dproperty.getDoclet == null) "" else Utils.normalize(dproperty.getDoclet)) + "</doc>"
    
    ret += "\n\t</property>"
    ret
  }
  
  /**
   * Unlike data references, an embedded reference is written by bare name with no module
   * qualifier.
   */
  private def toSmileProperty(eproperty: EProperty): String = {
    val optional = eproperty.isQuestion || eproperty.isStar
    val listable = eproperty.isStar
    var ret = "\n\t\t<property name=\"" + eproperty.getName + "\" type=\"" + eproperty.getEtype.getEmbeddedRef.getName +
      "\" optional=\"" + optional + "\" listable=\"" + listable + "\" nature=\"embedded\" nullable=\"" +  
      eproperty.isNullable + "\" >"
    ret += " \n\t<doc>" + (if (eproperty.getDoclet == null) "" else Utils.normalize(eproperty.getDoclet)) + "</doc>"
    
    ret += "\n\t</property>"
    ret
  }
  
  
  /**
   * Applies the same optional, listable and "J" boolean rules as plain properties, but takes
   * nature and type from the computed field's own type reference. The expression goes through
   * trimBkExpr together with the field's isQ4times flag.
   */
  private def toSmile(computed: Computed): String = {
    val optional = computed.isQuestion || computed.isStar
    val listable = computed.isStar
    val typeInString: String = getTypeInString(computed);
    val typeName: String =
      if (!optional && !listable && "boolean" == typeInString.toLowerCase())
        "J" + typeInString
      else
        typeInString
    var ret =
      "\n\t\t<computed name=\"" + computed.getName + "\" type=\"" + typeName +
      "\" optional=\"" + optional + "\" listable=\"" + listable + 
      "\"  nature=\"" + getNature(computed) + "\" >"
    
    ret += " \n\t<doc>" + (if (computed.getDoclet == null) "" else Utils.normalize(computed.getDoclet)) + "</doc>"
    
    ret += " \n\t<expr>" + Utils.trimBkExpr(computed.getExpr, computed.isQ4times) + "</expr>"
    
    ret += "\n\t</computed>"
    ret
  }
  
  /**
   * Every selection starts with a generated _id parameter, followed by the listed parameters and
   * then the computed fields.
   */
  private def toSmile(mongoDTO: MongoDTO): String = {
    var ret = "<mongo-selection name=\"" + mongoDTO.getName + "\">"
    
    ret += "<mongo-selection-param name=\"_id\"></mongo-selection-param>"
    for (it <- mongoDTO.getParamlist.asScala) {
      ret += toSmile(it)
    }
    
    for (it <- mongoDTO.getComputedList.asScala) {
      ret += toSmile(it)
    }
    
    ret += "\n\t</mongo-selection>"
    ret
  }
  
  /**
   * Only the referenced property's name is written; a reference of any other kind throws a
   * MatchError.
   */
  private def toSmile(pcRef: AllPRef): String = {
    val name = pcRef.getRef match {
      case p: Property => p.getName
      case d: DProperty => d.getName
      case e: EProperty => e.getName
    }
    var ret = "<mongo-selection-param name=\"" + name + "\">"
    
    ret += "\n\t</mongo-selection-param>"
    ret
  }
  
  
  /**
   * The options block may be absent, in which case no option-element is written.
   */
  private def toSmile(index: Index): String = {
    var ret =
      "\n\t\t<index name=\"" + index.getName + "\"  unique=\"" + index.isUnique +
      "\" sparse=\"" + index.isSparse + "\" >"
    ret += " \n\t<doc>" + (if (index.getDoclet == null) "" else Utils.normalize(index.getDoclet)) + "</doc>"
    
    for (it <- index.getIndexElementList.asScala) {
      ret += toSmile(it)
    }
    if (index.getOptions != null) {
      for (it <- index.getOptions.getOptionlist.asScala) {
        ret += toSmile(it)
      }
    }
    ret += "\n\t</index>"
    ret
  }
  
  private def toSmile(optionElement: OptionElement): String = {
    "\n\t\t<option-element key=\"" + Utils.trimBkExpr(optionElement.getKey) +
      "\" value=\"" + Utils.trimBkExpr(optionElement.getValue) + "\" />"
  }
  
  /**
   * A backtick index expression takes priority over property references, and the bk attribute is
   * true exactly in that case.
   */
  private def toSmile(indexElement: IndexElement): String = {
    val propertyName: String = 
      if (indexElement.getIndexBK != null)
        Utils.trimBkExpr(indexElement.getIndexBK)
      else
        indexElement.getNgPropertyRef match {
          case p: Property => p.getName
          case d: DProperty => d.getName
          case e: EProperty => e.getName
          // Anything that is not a direct property reference is treated as a path into an embedded
          // property and written as "embedded.property".
          case _ =>
            // a property of an embedded property: "embedded.property"
            indexElement.getEPropertyRef.getName + "." +
            (indexElement.getPropertyName match {
              case p: Property => p.getName
              // Any name target that is not a Property is cast to DProperty, and the cast fails
              // for other kinds.
              case other => other.asInstanceOf[DProperty].getName
            })
        }
    // "up" wins if both flags are set, then "text"; with neither flag the element is "down".
    val nature = if (indexElement.isUp) "up" else if (indexElement.isText) "text" else "down"
        
    "\n\t\t<index-element property=\"" + propertyName + "\" bk=\"" + (indexElement.getIndexBK != null) +
      "\" nature=\"" + nature + "\" />"
  }
  
  //================================= Type name inference ==========================================
  private def getTypeInString(property: Property): String = {
    // An enum type is written as "module::EnumsName"; anything else is the primitive's toString.
    val isPrimitive = property.getType.getEnumRef == null
    if (isPrimitive) 
      property.getType.getMongoPrimitive.toString
    else
      property.getType.getEnumRef.getModule.getName + "::" + property.getType.getEnumRef.getEnums.getName
  }
  
  /**
   * Checks run enum, composite, adt, then type-alias, and the first match decides. With no ec type
   * reference the result is "primitive".
   */
  private def getNature(computed: Computed): String = {
    val pecTypeRef: PECTypeRef = computed.getCtype
    val isComposite = pecTypeRef.getEcTypeRef != null && pecTypeRef.getEcTypeRef.getEc.isInstanceOf[Composite]
    val isEnum = pecTypeRef.getEcTypeRef != null && pecTypeRef.getEcTypeRef.getEc.isInstanceOf[Enum]
    val isAdt = pecTypeRef.getEcTypeRef != null && pecTypeRef.getEcTypeRef.getEc.isInstanceOf[Adt]
    val isTypeAlias = pecTypeRef.getEcTypeRef != null && pecTypeRef.getEcTypeRef.getEc.isInstanceOf[TypeAlias]
    
    if (isEnum) "enum"
    else if (isComposite) "composite"    
    else if (isAdt) "adt"
    else if (isTypeAlias) "type-alias"
    else "primitive"    
  }
  
  /**
   * Composite, enum and adt types are qualified as "module::Name". A type alias is written as its
   * alias value instead of its name, and everything else as the primitive's toString.
   */
  private def getTypeInString(computed: Computed): String = {
    val pecTypeRef: PECTypeRef = computed.getCtype
    val pec = getNature(computed)
     
    if (pec == "composite" || pec == "enum" || pec == "adt") 
      (pecTypeRef.getEcTypeRef.getModule.getName + "::" + pecTypeRef.getEcTypeRef.getEc.getName)
    else if (pec == "type-alias")
      pecTypeRef.getEcTypeRef.getEc.asInstanceOf[TypeAlias].getValue
    else pecTypeRef.getPrimitive.toString
  }
  
  /**
   * A missing prefix gives an empty string; a list such as [a, b] gives "a.b".
   */
  private def prefixToString(prefix: Prefix): String = {
    if (prefix == null) ""
    else prefix.getList.asScala.mkString(".")
  }
  
  /**
   * Climbs eContainer links until it reaches a MongoModule, starting with the object itself, so a
   * module passed in is returned as it is.
   */
  private def getMyMongoModule(eobject: EObject): MongoModule = {
    var current = eobject
    while (!current.isInstanceOf[MongoModule]) {
      current = current.eContainer
    }
    
    current.asInstanceOf[MongoModule]
  }
}
