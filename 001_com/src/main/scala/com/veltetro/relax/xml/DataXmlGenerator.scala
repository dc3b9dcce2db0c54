/*
 * Loads one data module from a file through EMF and renders it as an XML string in the smile-data
 * DTD form. The constructor runs both standalone setups, and then module loads the resource.
 * toSmile() walks the module's lists in a fixed order: type aliases, enums, one synthesized enum
 * per adt, data tags, adts, each adt's child composites, then the composites of plain data
 * entries. It appends the text that the private overloads return for each one. The property,
 * computed and data-tag-property overloads share getNature and getTypeInString, which classify a
 * type reference and print it as a primitive, an alias value or a module-qualified name.
 */
package com.veltetro.relax.xml

import com.veltetro.relax.KdataStandaloneSetup
import com.veltetro.ksmile.KsmileStandaloneSetup
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl
import org.eclipse.emf.common.util.URI
import scala.collection.JavaConverters._
import com.veltetro.relax.kdata._
import com.veltetro.relax.kdata.Enum
import com.veltetro.relax.kdata.Adt
import com.veltetro.relax.kdata.Composite
import org.eclipse.emf.ecore.EObject

/**
 * langFile is put after "file:/" to form the URI. Every member renders from the single module
 * loaded at construction, so a new instance is needed for each file.
 */
class DataXmlGenerator(langFile: String) {
  // These statements run before module's initializer because class-body statements execute in
  // order. The Xtext setups must register the languages before the resource set can parse the
  // file.
  KsmileStandaloneSetup.doSetup
  KdataStandaloneSetup.doSetup

  /**
   * getResource with true loads on demand, and the first root object is cast to DataModule. A load
   * failure or a different root type throws during construction.
   */
  private val module: DataModule = {
    val rs = new ResourceSetImpl()
    val resource = rs.getResource(URI.createURI("file:/" + langFile), true)
    resource.getContents.get(0).asInstanceOf[DataModule]
  }

  def toSmile(): String = {
    var fragment = "" +
      "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
      "        <!DOCTYPE data-module SYSTEM \"smile-data.dtd\">\n" +
      "        <data-module name=\"" + module.getName + "\">"

    // A null doclet yields an empty doc element rather than omitting it. The same pattern is used
    // by every element overload below.
    fragment += " \n\t<doc>" + (if (module.getDoclet == null) "" else Utils.normalize(module.getDoclet)) + "</doc>"
    module.getTypeAliasList.asScala foreach {
      typeAlias =>
        fragment += "\n\t<type-alias name=\"" + typeAlias.getName + "\" value=\"" + typeAlias.getValue + "\"/>"
    }
    module.getEnumList.asScala foreach {
      enum =>
        fragment += "\n\t" + toSmile(enum)
    }
    //transform adt into an enum too
    module.getAdtList.asScala foreach {
      adt =>
        fragment += "\n\t" + toSmileAdtEnum(adt)
    }
    module.getDataTagList.asScala foreach {
      dataTag =>
        fragment += "\n\t" + toSmile(dataTag)
    }
    // Adts are walked three times in all: as synthesized enums, as adt elements here, and for
    // their children below. Each pass emits its elements as a separate group.
    module.getAdtList.asScala foreach {
      adt =>
        fragment += "\n\t" + toSmile(adt)
    }
    // Child composites receive Some(adt), so their adt attribute names the parent.
    module.getAdtList.asScala foreach {
      adt =>
        adt.getChildrenList.asScala foreach {
          composite =>
            fragment += "\n\t" + toSmile(composite, Some(adt))
        }
    }
    // Only the composite of each data entry is emitted, with None, so its adt attribute is the
    // empty string.
    module.getDataList.asScala map {
      data =>
        data.getComposite
    } foreach {
      composite =>
        fragment += "\n\t" + toSmile(composite, None)
    }

    fragment += "\n</data-module>"

    fragment
  }

  /**
   * Example: adt Shape with children Circle and Square gives enum ShapeEnum with values
   * CircleType/Circle and SquareType/Square. With no children, the line between doc and the
   * closing tag is left empty.
   */
  private def toSmileAdtEnum(adt: Adt): String = {
    "" +
      "<enum name=\"" + adt.getName + "Enum\" pkg-fragment=\"data\" default=\"false\" default-value=\"null\" extn=\"false\" object-extn=\"false\">\n" +
      "      <doc></doc>\n" +
      "      " + {
      adt.getChildrenList.asScala map {
        composite => "<enum-value name=\"" + composite.getName + "Type\" value=\"" + composite.getName + "\"><doc></doc></enum-value>"
      } mkString ("\n")
    } + "\n" +
      "    </enum>"
  }

  private def toSmile(enum: Enum): String = {
    // default-value is the name of the chosen default enum value, or the literal text null when
    // none is set.
    val defaultValue = if (enum.getDefaultValue == null) "null" else enum.getDefaultValue.getName
    var ret = "" +
      "\n\t\t<enum name=\"" + enum.getName + "\" pkg-fragment=\"enums\" default=\"" + enum.isDefault + "\" default-value=\"" + defaultValue + "\" extn=\"" + enum.isExtn + "\" object-extn=\"" + enum.isObjectExtn + "\">"

    ret += " \n\t<doc>" + (if (enum.getDoclet == null) "" else Utils.normalize(enum.getDoclet)) + "</doc>"
    enum.getValueList.asScala foreach {
      it =>
        ret += toSmile(it)
    }
    enum.getComputedList.asScala foreach {
      it =>
        ret += toSmile(it)
    }

    ret += "\n\t</enum>"

    ret
  }

  private def toSmile(enumValue: EnumValue): String = {
    // With no explicit value, the name is reused, so a value RED gives value="RED".
    val value = if (enumValue.getValue == null) enumValue.getName else enumValue.getValue
    var ret = "" +
      "\n\t\t<enum-value name=\"" + enumValue.getName + "\" value=\"" + value + "\">"

    ret += " \n\t\t<doc>" + (if (enumValue.getDoclet == null) "" else Utils.normalize(enumValue.getDoclet)) + "</doc>"

    ret += "\n\t\t</enum-value>"

    ret
  }

  private def toSmile(adt: Adt): String = {
    var ret = "" +
      "<adt name=\"" + adt.getName + "\" extn=\"" + adt.isExtn + "\" object-extn=\"" + adt.isObjectExtn + "\" >"

    ret += " \n\t<doc>" + (if (adt.getDoclet == null) "" else Utils.normalize(adt.getDoclet)) + "</doc>"

    adt.getDataTagRefList.asScala foreach {
      dataTagRef =>
        val fqName = {
          // A reference without an explicit module resolves to the module that contains the
          // reference itself. The result is then qualified, for example "core::Audited".
          val dataModule: DataModule = if (dataTagRef.getModule == null) getMyDataModule(dataTagRef) else dataTagRef.getModule
          dataModule.getName + "::" + dataTagRef.getDataTag.getName
        }

        ret += " <data-tag fqName=\"" + fqName + "\"/>"
    }

    adt.getPropertyList.asScala foreach {
      it =>
        ret += toSmile(it)
    }
    adt.getComputedList.asScala foreach {
      it =>
        ret += toSmile(it)
    }

    ret += "\n\t</adt>"

    ret
  }

  private def toSmile(composite: Composite, mayBeAdt: Option[Adt]): String = {
    // When no adt is passed, the adt attribute is written as an empty string.
    val adt = if (mayBeAdt.isDefined) mayBeAdt.get.getName else ""

    var ret = "" +
      "<composite name=\"" + composite.getName + "\" adt=\"" + adt + "\" extn=\"" + composite.isExtn + "\" object-extn=\"" + composite.isObjectExtn + "\" >"

    ret += " \n\t<doc>" + (if (composite.getDoclet == null) "" else Utils.normalize(composite.getDoclet)) + "</doc>"

    composite.getDataTagRefList.asScala foreach {
      dataTagRef =>
        val fqName = {
          val dataModule: DataModule = if (dataTagRef.getModule == null) getMyDataModule(dataTagRef) else dataTagRef.getModule
          dataModule.getName + "::" + dataTagRef.getDataTag.getName
        }

        ret += " <data-tag fqName=\"" + fqName + "\"/>"
    }

    composite.getPropertyList.asScala foreach {
      it =>
        ret += toSmile(it)
    }
    composite.getComputedList.asScala foreach {
      it =>
        ret += toSmile(it)
    }

    ret += "\n\t</composite>"

    ret
  }

  private def toSmile(dataTag: DataTag): String = {
    var ret = "" +
      "<data-tag name=\"" + dataTag.getName + "\">"

    dataTag.getPropertyList.asScala foreach {
      property =>
        ret += toSmile(property)
    }

    ret += "\n\t</data-tag>"

    ret
  }
  private def toSmile(property: Property): String = {
    // Both ? and * make a property optional, but only * makes it listable. So T* gives
    // optional=true listable=true, while T? gives optional=true listable=false.
    val optional = property.getType.isQuestion || property.getType.isStar
    val listable = property.getType.isStar
    val pec = getNature(property.getType)
    var givenTypeName = getTypeInString(property.getType)
    var typeName = givenTypeName

    // stripMargin removes everything up to each |, which leaves the tab before <property and a
    // line break before the type attribute.
    var ret = "" +
      s"""
          |		<property name="${property.getName}" optional="$optional" pec="$pec"
          | type="$typeName" listable="$listable">""".stripMargin

    ret += " \n\t<doc>" + (if (property.getDoclet == null) "" else Utils.normalize(property.getDoclet)) + "</doc>"
    // Unlike computed, this calls trimBkExpr without the isQ4times flag.
    ret += " \n\t<expr>" + Utils.trimBkExpr(property.getExpr) + "</expr>"

    ret += "\n\t</property>"

    ret
  }

  private def toSmile(pecTagProperty: PECTagProperty): String = {
    val optional = pecTagProperty.getType.isQuestion || pecTagProperty.getType.isStar
    val listable = pecTagProperty.getType.isStar
    val pec = getNature(pecTagProperty.getType)
    var typeName = getTypeInString(pecTagProperty.getType)

    // No stripMargin here, so the literal's leading newline and tabs go into the output as
    // written.
    var ret = "" +
      s"""
		<data-tag-property name="${pecTagProperty.getName}" optional="$optional" pec="$pec" type="$typeName" listable="$listable">"""

    ret += " \n\t<doc>" + (if (pecTagProperty.getDoclet == null) "" else Utils.normalize(pecTagProperty.getDoclet)) + "</doc>"

    ret += "\n\t</data-tag-property>"

    ret
  }

  private def toSmile(computed: Computed): String = {
    val optional = computed.getType.isQuestion || computed.getType.isStar
    val listable = computed.getType.isStar
    val pec = getNature(computed.getType)
    var typeName = getTypeInString(computed.getType)

    var ret = "" +
      s"""
		<computed name="${computed.getName}" optional="$optional" pec="$pec" type="$typeName" listable="$listable">"""

    ret += " \n\t<doc>" + (if (computed.getDoclet == null) "" else Utils.normalize(computed.getDoclet)) + "</doc>"

    // The computed's isQ4times flag is passed through to trimBkExpr.
    ret += " \n\t<expr>" + Utils.trimBkExpr(computed.getExpr, computed.isQ4times) + "</expr>"

    ret += "\n\t</computed>"

    ret
  }

  /**
   * The checks run in the order enum, composite, data-tag, adt, type-alias, and each lazy val is
   * evaluated only when its branch is reached. A null tag type ref, or a target of none of these
   * kinds, yields primitive.
   */
  private def getNature(typeDecl: PECTagTypeDecl): String = {
    lazy val isEnum = typeDecl.getTagTypeRef != null && typeDecl.getTagTypeRef.getEcTagType.isInstanceOf[com.veltetro.relax.kdata.Enum]
    lazy val isComposite = typeDecl.getTagTypeRef != null && typeDecl.getTagTypeRef.getEcTagType.isInstanceOf[Composite]
    lazy val isAdt = typeDecl.getTagTypeRef != null && typeDecl.getTagTypeRef.getEcTagType.isInstanceOf[Adt]
    lazy val isTypeAlias = typeDecl.getTagTypeRef != null && typeDecl.getTagTypeRef.getEcTagType.isInstanceOf[TypeAlias]
    lazy val isDataTag = typeDecl.getTagTypeRef != null && typeDecl.getTagTypeRef.getEcTagType.isInstanceOf[DataTag]

    if (isEnum) {
      "enum"
    } else if (isComposite) {
      "composite"
    } else if (isDataTag) {
      "data-tag"
    } else if (isAdt) {
      "adt"
    } else if (isTypeAlias) {
      "type-alias"
    } else {
      "primitive"
    }
  }

  /**
   * Same classification for the untagged declaration, but with no data-tag case; a null ectype ref
   * yields primitive.
   */
  private def getNature(typeDecl: PECTypeDecl): String = {
    val isEnum = typeDecl.getEctypeRef != null && typeDecl.getEctypeRef.getEc.isInstanceOf[com.veltetro.relax.kdata.Enum]
    val isComposite = typeDecl.getEctypeRef != null && typeDecl.getEctypeRef.getEc.isInstanceOf[Composite]
    val isAdt = typeDecl.getEctypeRef != null && typeDecl.getEctypeRef.getEc.isInstanceOf[Adt]
    lazy val isTypeAlias = typeDecl.getEctypeRef != null && typeDecl.getEctypeRef.getEc.isInstanceOf[TypeAlias]
    if (isEnum) {
      "enum"
    } else if (isComposite) {
      "composite"
    } else if (isAdt) {
      "adt"
    } else if (isTypeAlias) {
      "type-alias"
    } else {
      "primitive"
    }
  }

  private def getTypeInString(typeDecl: PECTagTypeDecl): String = {
    val nature = getNature(typeDecl)

    // Primitives print getPrimitive's text, and aliases print the alias's value rather than its
    // name. Every other nature prints as "module::Name", using the same module fallback as
    // data-tag refs.
    if (nature != "composite" && nature != "enum" && nature != "adt" && nature != "data-tag") {
      if (nature == "type-alias") {
        typeDecl.getTagTypeRef.getEcTagType.asInstanceOf[TypeAlias].getValue
      } else {
        typeDecl.getPrimitive.toString
      }

    } else {
      val dataModule: DataModule = if (typeDecl.getTagTypeRef.getModule == null) getMyDataModule(typeDecl.getTagTypeRef) else typeDecl.getTagTypeRef.getModule
      dataModule.getName + "::" + getName(typeDecl.getTagTypeRef.getEcTagType)
    }
  }

  private def getTypeInString(typeDecl: PECTypeDecl): String = {
    val nature = getNature(typeDecl)

    // Mirrors the tagged version, but without the data-tag nature.
    if (nature != "composite" && nature != "enum" && nature != "adt") {
      if (nature == "type-alias") {
        typeDecl.getEctypeRef.getEc.asInstanceOf[TypeAlias].getValue
      } else {
        typeDecl.getPrimitive.toString
      }

    } else {
      val dataModule: DataModule = if (typeDecl.getEctypeRef.getModule == null) getMyDataModule(typeDecl.getEctypeRef) else typeDecl.getEctypeRef.getModule
      dataModule.getName + "::" + getName(typeDecl.getEctypeRef.getEc)
    }
  }

  /**
   * The match covers only Enum, Composite and Adt; any other subtype throws a MatchError.
   */
  private def getName(ec: EnumComposite): String = {
    ec match {
      case enum: Enum => enum.getName
      case composite: Composite => composite.getName
      case adt: Adt => adt.getName
    }
  }

  /**
   * Adds DataTag to the cases; any other subtype still throws a MatchError.
   */
  private def getName(ec: EnumCompositeTag): String = {
    ec match {
      case enum: Enum => enum.getName
      case composite: Composite => composite.getName
      case adt: Adt => adt.getName
      case dataTag: DataTag => dataTag.getName
    }
  }

  // Walks up the containment tree to the enclosing data module
  private def getMyDataModule(eobject: EObject): DataModule = {
    var current: EObject = eobject
    // The loop relies on the object being contained under a DataModule. Otherwise current reaches
    // null, and the next eContainer call throws a NullPointerException.
    while (!current.isInstanceOf[DataModule]) {
      current = current.eContainer
    }
    current.asInstanceOf[DataModule]
  }

}
