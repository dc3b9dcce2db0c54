/*
 * Loads a kview model file through EMF and renders it, together with the kviewads files for each
 * of its ADS entries, as one smile-view XML string. The no-argument toSmile is the entry point. It
 * writes the header and roles, then each section (new or existing ADS, components, views, layout
 * routes), then the service references gathered from the module and from every loaded ADS module.
 * The overloaded toSmile methods each return a string fragment built by concatenation. getFqName
 * and getMySection walk the EMF containment tree upward to build qualified names.
 */
package com.veltetro.relax.xml

import com.veltetro.Relax._
import com.veltetro.kplay.KplayStandaloneSetup
import com.veltetro.ksmile.KsmileStandaloneSetup
import com.veltetro.kview.KviewStandaloneSetup
import com.veltetro.kview.kview.{Layout, Component, View, _}
import com.veltetro.kviewads.KviewadsStandaloneSetup
import com.veltetro.kviewads.kviewads.{Enum, Property, ViewAdsModule, _}
import com.veltetro.relax.xml.Utils._
import org.eclipse.emf.common.util.URI
import org.eclipse.emf.ecore.EObject
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl
import org.json.simple.JSONObject

import scala.collection.JavaConverters._

/**
 * langFile is the path of the kview file; ADS files are looked up in folders under its parent
 * directory.
 */
class ViewXmlGenerator(langFile: String) {

  // These setups run in the constructor before module is initialised, because Scala runs
  // class-body statements in order. They let ResourceSetImpl parse the kview and kviewads
  // languages used below.
  KsmileStandaloneSetup.doSetup
  KplayStandaloneSetup.doSetup
  KviewStandaloneSetup.doSetup
  KviewadsStandaloneSetup.doSetup

  /**
   * The model is loaded once, when the instance is built. A parse failure or a root of another
   * type fails the construction.
   */
  private val module = {
    val rs: ResourceSetImpl = new ResourceSetImpl()
    val resource = rs.getResource(URI.createURI("file:/" + langFile), true)
    resource.getContents.get(0).asInstanceOf[ViewModule]
  }

  /**
   * Returns the trimmed raw text of the first section with this name; get throws
   * NoSuchElementException when no section matches.
   */
  def getSectionContent(sectionName: String): String = {
    val section:Section = module.getSectionList.asScala.find(_.getName == sectionName).get
    XtextUtil.getRawText(section).trim
  }

  /**
   * Returns the ADS names of the first section with this name, in declaration order; it throws
   * like getSectionContent for an unknown section.
   */
  def getAdsNameList(sectionName: String): List[String] = {
    val section:Section = module.getSectionList.asScala.find(_.getName == sectionName).get
    section.getAdsList.asScala.map(_.getName).toList
  }

  /**
   * Pairs each ADS with its parsed module. The path is built as <parent of langFile>/<module
   * name>/<section name>/<ads name>.kviewads; for example /p/m.kview, module shop, section cart
   * and ADS Item give /p/shop/cart/Item.kviewads.
   */
  private def getADSModuleList(section: Section): List[(ADS, ViewAdsModule)] = {
    val ret = section.getAdsList.asScala.map(ads => {
      val fileName = ads.getName + ".kviewads"
      val dirFragment = module.getName + "/" + section.getName
      val fqAdsFileName = langFile.asFile.getParentFile.getCanonicalPath + "/" + dirFragment + "/" + fileName
      (ads, fileName, dirFragment, fqAdsFileName)
    }).map { case (ads, _, _, fqAdsFileName) =>
      // Each existing file is loaded in its own resource set; a missing file yields a null module,
      // which toSmile(section) reads as a new ADS.
      if (fqAdsFileName.asFileExists) {
        val rs: ResourceSetImpl = new ResourceSetImpl()
        val resource = rs.getResource(URI.createURI("file:/" + fqAdsFileName), true)
        (ads, resource.getContents.get(0).asInstanceOf[ViewAdsModule])
      } else {
        // no module file yet: the ADS is reported as a new one
        (ads, null)
      }
    }
    ret.toList
  }

  /**
   * Builds the complete document; the route attribute falls back to the module name when no route
   * is declared.
   */
  def toSmile: String = {
    val routeString = if (module.getRoute == null) module.getName else module.getRoute
    var fragment = s"""<?xml version="1.0" encoding="UTF-8"?>
        <!DOCTYPE view-module SYSTEM "smile-view.dtd">
        <view-module name="${module.getName}" route="$routeString"> """
    // Role tags come right after the opening view-module tag and are empty when there is no route.
    fragment += toSmileRole(module)
    // Each section gives its XML fragment plus the ADS modules it loaded, and those modules feed
    // the service list below.
    val temp = module.getSectionList.asScala.map(toSmile(_))
    val fragmentList:List[String] = temp.map(_._1).toList
    val viewAdsModuleList:List[ViewAdsModule] = temp.flatMap(_._2).toList

    fragmentList.foreach(fragment += "\n" + _)
    // Service order is module reader services, module writer services, then ADS reader actions,
    // block reader actions, ADS writer actions and block writer actions.
    val serviceList =
      module.getReaderServiceList.asScala.map(toSmile(_)) ++
        module.getWriterServiceList.asScala.map(toSmile(_)) ++
        viewAdsModuleList.flatMap(_.getReaderActionList.asScala).map(toSmileService(_)) ++
        viewAdsModuleList.flatMap(_.getBlockList.asScala).flatMap(_.getReaderActionList.asScala).map(toSmileService(_)) ++
        viewAdsModuleList.flatMap(_.getWriterActionList.asScala).map(toSmileService(_)) ++
        viewAdsModuleList.flatMap(_.getBlockList.asScala).flatMap(_.getWriterActionList.asScala).map(toSmileService(_))
    // distinct drops repeated service tags and keeps the first one, so a play action referenced by
    // both a module service and an ADS action is listed once.
    fragment += serviceList.distinct.mkString("")
    fragment + "\n</view-module>"
  }

  /**
   * Only routed modules get roles. USER is always added, and each role ref contributes its value
   * or, if that is null, its name.
   */
  private def toSmileRole(module: ViewModule) = {
    if (module.getRoute == null) {
      ""
    } else {
      var ret = ""
      // The mutable Set removes duplicates, so USER appears once even if referenced again; tags
      // follow the set's hash iteration order, not declaration order.
      val roleNameSet = scala.collection.mutable.Set("USER") ++ module.getRoleRefList.asScala.map { roleRef =>
        if (roleRef.getValue == null) roleRef.getName else roleRef.getValue
      }
      roleNameSet.foreach { name =>
        ret += s"""<role name="$name"/>"""
      }
      ret
    }
  }

  /**
   * Renders one section in this order: new-ads tags, full ads blocks, components, views, then
   * top-level layouts with no parent layout or section. It returns only the non-null ADS modules.
   */
  private def toSmile(section: Section): (String, List[ViewAdsModule]) = {
    var fragment = s"""<section name="${section.getName}">"""
    val adsAndViewAdsModuleList = getADSModuleList(section)
    // A null module marks an ADS whose kviewads file does not exist yet.
    val (newAds, existingAdsAndViewAdsModuleList) = adsAndViewAdsModuleList.partition { case (_, viewAdsModule) =>
      viewAdsModule == null
    }
    newAds.map{case (ads, _) => ads}.
      foreach(ads => fragment += s"""<new-ads name="${ads.getName}" dir-fragment="${section.getName}"/>""")
    existingAdsAndViewAdsModuleList.foreach { case (ads, viewAdsModule) =>
      fragment += toSmile(ads, section, viewAdsModule)
    }
    section.getComponentList.asScala.foreach(c => fragment += toSmile(c))
    section.getViewList.asScala.foreach(v => fragment += toSmile(v))
    section.getLayoutList.asScala.foreach(l => fragment += toSmile(l, null, null))
    fragment += "</section>"
    val viewAdsModuleList = existingAdsAndViewAdsModuleList.map { case (_, viewAdsModule) => viewAdsModule}
    (fragment, viewAdsModuleList)
  }

  /**
   * Emits one component tag per view entry with isView true; the seed defaults to DefaultView, and
   * dir fragments are joined with a slash. An empty list gives an empty string.
   */
  private def toSmile(view: View): String = {
    val dirFragment = view.getDirFragment.asScala.mkString("/")
    view.getViewOneList.asScala.map { viewOne =>
      val seed = Option(viewOne.getSeed).getOrElse("DefaultView")
      s"""<component name="${viewOne.getName}" isView="true" seed="$seed" dir-fragment="$dirFragment"/>"""
    }.mkString("\n\t")
  }

  /**
   * Same as the view renderer but with isView false and DefaultComponent as the default seed.
   */
  private def toSmile(component: Component): String = {
    val dirFragment = component.getDirFragment.asScala.mkString("/")
    component.getComponentOneList.asScala.map { componentOne =>
      val seed = Option(componentOne.getSeed).getOrElse("DefaultComponent")
      s"""<component name="${componentOne.getName}" isView="false" seed="$seed" dir-fragment="$dirFragment"/>"""
    }.mkString("\n\t")
  }

  /**
   * Renders a data type as a composite element, with its normalised doc and one property element
   * per property.
   */
  private def toSmile(data: Data, adsName: String): String = {
    var ret = s"""<composite name="${data.getName}" >"""
    ret += s""" \n\t<doc>${if (data.getDoclet == null) "" else normalize(data.getDoclet)}</doc>"""
    data.getPropertyList.asScala.foreach { property =>
      ret += toSmile(property, adsName)
    }
    ret += "\n\t</composite>"
    ret
  }

  /**
   * Type markers set the flags: Foo* gives optional true and listable true, Foo? gives optional
   * true and listable false, and plain Foo gives both false.
   */
  private def toSmile(property: Property, adsName: String): String = {
    val optional = property.getType.isQuestion || property.getType.isStar
    val listable = property.getType.isStar
    val (pec1, typeName1) = getPECAndType(property.getType, adsName)
    // stripMargin removes the indentation up to the pipe, so the opening tag continues on a second
    // line that starts with type.
    var ret = s"""\n\t\t<property name="${property.getName}" optional="$optional" pec="$pec1"
         | type="$typeName1" listable="$listable">""".stripMargin

    ret += s""" \n\t<doc>${if (property.getDoclet == null) "" else normalize(property.getDoclet)}</doc>"""

    ret += s""" \n\t<expr>${trimBkExpr(property.getExpr)}</expr>"""

    // Each entry of the decorator map becomes one decorator element holding normalised JSON.
    val decoratorMap = DecoratorXmlGenerator.toDecoratorMap(property)

    decoratorMap.foreach { case (decoratorName, decoratorJson) =>
      ret += s""" \n\t<decorator name="$decoratorName"><json>${normalize(decoratorJson)}</json></decorator>"""
    }
    ret += "\n\t</property>"
    ret
  }

  /**
   * The default is the declared default value or else the first value; head throws when an enum
   * has neither.
   */
  private def toSmile(enumm: Enum): String = {
    val defaultValue = if (enumm.getDefaultValue == null) enumm.getValueList.asScala.head.getName else enumm.getDefaultValue.getName
    var ret = s"""\n\t\t<enum name="${enumm.getName}" default-value="$defaultValue">"""
    ret += s""" \n\t<doc>${if (enumm.getDoclet == null) "" else normalize(enumm.getDoclet)}</doc>"""
    enumm.getValueList.asScala.foreach { enumValue =>
      ret += toSmile(enumValue)
    }
    ret += "\n\t</enum>"
    ret
  }

  private def toSmile(enumValue: EnumValue): String = {
    // An enum value without an explicit value uses its name as the value.
    val value = if (enumValue.getValue == null) enumValue.getName else enumValue.getValue
    var ret = s"""\n\t\t<enum-value name="${enumValue.getName}" value="$value">"""
    ret += s""" \n\t\t<doc>${if (enumValue.getDoclet == null) "" else normalize(enumValue.getDoclet)}</doc>"""
    ret + "\n\t\t</enum-value>"
  }

  /**
   * A reference to an Enum gives enum, any other non-null data reference gives composite, and no
   * reference gives primitive named by the primitive's toString. Referenced types are qualified as
   * module::ads.Name, for example shop::Item.Color.
   */
  private def getPECAndType(pECTypeDecl: PECTypeDecl, adsName: String): (String, String) = {
    val isEnum = pECTypeDecl.getDataEnumRef != null && pECTypeDecl.getDataEnumRef.getData.isInstanceOf[Enum]
    val isComposite = pECTypeDecl.getDataEnumRef != null && !isEnum
    val pec = if (isComposite) "composite" else (if (isEnum) "enum" else "primitive")
    val typeName = if (!isComposite && !isEnum) pECTypeDecl.getPrimitive.toString
    else
      s"${module.getName}::$adsName.${pECTypeDecl.getDataEnumRef.getData.getName}"

    (pec, typeName)
  }

  /**
   * Writer services are referenced through their play controller.
   */
  def toSmile(writerService: WriterService): String = {
    toSmile(writerService.getPlayModule.getName, writerService.getPlayController.getName, writerService.getPlayAction.getName, true)
  }

  /**
   * Reader services are referenced through their play reader.
   */
  def toSmile(readerService: ReaderService): String = {
    toSmile(readerService.getPlayModule.getName, readerService.getPlayReader.getName, readerService.getPlayAction.getName, false)
  }

  private def toSmileService(readerAction:ReaderAction): String = {
    // An action that names a play reader is referenced as a reader; otherwise its controller is
    // used as a writer.
    val reader = readerAction.getPlayReader != null
    if (reader) toSmile(readerAction.getPlayModule.getName, readerAction.getPlayReader.getName, readerAction.getPlayAction.getName, false)
    else toSmile(readerAction.getPlayModule.getName, readerAction.getPlayController.getName, readerAction.getPlayAction.getName, true)
  }

  /**
   * For example shop, Cart, add and writer true give play-action-ref writer::shop::Cart.add.
   */
  def toSmile(playModuleName:String, controllerName:String, actionName:String, writer:Boolean): String = {
    val fragment = if (writer) "writer" else "reader"
    val fqActionName = fragment + "::" + playModuleName + "::" + controllerName + "." + actionName
    s"""\n<service play-action-ref="$fqActionName"/>"""
  }

  /**
   * Block contents are merged after the ADS-level ones for each kind. The reader flag of each
   * action comes from whether it names a play reader, not from which list it came from.
   */
  private def toSmile(ads: ADS, section: Section, viewAdsModule: ViewAdsModule): String = {
    val enumList = viewAdsModule.getEnumList.asScala ++ viewAdsModule.getBlockList.asScala.flatMap(_.getEnumList.asScala)
    val dataList = viewAdsModule.getDataList.asScala ++ viewAdsModule.getBlockList.asScala.flatMap(_.getDataList.asScala)
    val storeList = viewAdsModule.getStoreList.asScala ++ viewAdsModule.getBlockList.asScala.flatMap(_.getStoreList.asScala)

    val readerActionList = viewAdsModule.getReaderActionList.asScala ++ viewAdsModule.getBlockList.asScala.flatMap(_.getReaderActionList.asScala)
    val writerActionList = viewAdsModule.getWriterActionList.asScala ++ viewAdsModule.getBlockList.asScala.flatMap(_.getWriterActionList.asScala)
    s"""<ads name="${ads.getName}">
       |${enumList.map(toSmile(_)).mkString("\n\t\t")}
       |${dataList.map(toSmile(_, ads.getName)).mkString("\n\t\t")}
       |${storeList.map(toSmile(_, ads.getName)).mkString("\n\t\t")}
       |${readerActionList.map(a => toSmile(a, a.getPlayReader != null, ads.getName)).mkString("\n\t\t")}
       |${writerActionList.map(a => toSmile(a, a.getPlayReader != null, ads.getName)).mkString("\n\t\t")}
       |</ads>""".stripMargin
  }

  private def toSmile(readerAction:ReaderAction, reader:Boolean, adsName: String): String = {
    // The fallback is the module-wide api point, one with neither controller nor reader for the
    // same play module, or else axios. It is lazy, so it is only searched when no specific point
    // matches.
    lazy val defaultApiPoint = module.getRemoteApiPointList.asScala.find(x => x.getPlayController == null &&
      x.getPlayReader == null && x.getPlayModule.getName == readerAction.getPlayModule.getName).map(x => "RemoteApiPoint." + x.getValue
    ).getOrElse("axios")

    // Readers match an api point by play module and reader name, and writers by play module and
    // controller name.
    val apiPoint = if (reader) {
      module.getRemoteApiPointList.asScala.find(x => x.getPlayModule.getName == readerAction.getPlayModule.getName &&
        x.getPlayReader != null && x.getPlayReader.getName == readerAction.getPlayReader.getName).map(x => "RemoteApiPoint." + x.getValue
      ).getOrElse(defaultApiPoint)
    } else {
      module.getRemoteApiPointList.asScala.find(x => x.getPlayModule.getName == readerAction.getPlayModule.getName &&
        x.getPlayController != null && x.getPlayController.getName == readerAction.getPlayController.getName).map(x => "RemoteApiPoint." + x.getValue
      ).getOrElse(defaultApiPoint)
    }

    // Uses the same reader:: or writer:: format as the service tags, so actions line up with the
    // service references in toSmile.
    val playActionRef = if (reader) "reader::" + readerAction.getPlayModule.getName + "::" + readerAction.getPlayReader.getName + "." + readerAction.getPlayAction.getName
    else "writer::" + readerAction.getPlayModule.getName + "::" + readerAction.getPlayController.getName + "." + readerAction.getPlayAction.getName

    var ret = s"""\n\t\t<action api-point="$apiPoint" reader="$reader" name="${readerAction.getName}" play-action-ref="$playActionRef" publishable="${readerAction.isPublishable}">"""
    // A missing input or output is still emitted, with an empty dataRef and, for output, false
    // flags.
    ret += "\n\t\t" + (if (readerAction.getInput != null) {
      s"""<input dataRef="${module.getName}::$adsName.${readerAction.getInput.getDataRef.getName}"/>"""
    } else {
        """<input dataRef=""/>"""
      })
    ret += toSmile(readerAction.getPre)
    ret += "\n\t\t" + (if (readerAction.getOutput != null) {
      s"""<output dataRef="${module.getName}::$adsName.${readerAction.getOutput.getDataRef.getName}" multi="${readerAction.getOutput.isMulti}" optional="${readerAction.getOutput.isOptional}" />"""
    } else {
        """<output dataRef="" multi="false" optional="false" />"""
      })
    ret += toSmile(readerAction.getPost)
    ret + "\n\t</action>"
  }

  /**
   * A null pre gives an empty pre element; otherwise one input-mutate tag is added per reference.
   */
  private def toSmile(pre:Pre):String = {
    if (pre == null) {
      "\n\t\t<pre/>"
    } else {
      var ret = "\n\t\t<pre>"
      pre.getInputMutateRefList.asScala.foreach(it => ret += toSmile(it))

      ret + "\n\t</pre>"
    }
  }

  /**
   * A null post gives an empty post element; otherwise input mutations come before output
   * mutations.
   */
  private def toSmile(post:Post):String = {
    if (post == null) {
      "\n\t\t<post/>"
    } else {
      var ret = "\n\t\t<post>"
      post.getInputMutateRefList.asScala.foreach(it => ret += toSmile(it))
      post.getOutputMutateRefList.asScala.foreach(it => ret += toSmile(it))

      ret + "\n\t</post>"
    }
  }

  private def toSmile(inputMutateRef: InputMutateRef):String = {
    // The mutation is referenced as store.mutation, for example CartStore.addItem.
    s"""\n\t\t<input-mutate mutation-ref="${inputMutateRef.getStoreRef.getName}.${inputMutateRef.getMutationRef.getName}" />"""
  }

  private def toSmile(outputMutateRef: OutputMutateRef):String = {
    s"""\n\t\t<output-mutate mutation-ref="${outputMutateRef.getStoreRef.getName}.${outputMutateRef.getMutationRef.getName}" />"""
  }

  private def toSmile(store: Store, adsName: String):String = {
    // The state type is qualified like other data references; getters are written before
    // mutations.
    var ret = s"""\n\t\t<store name="${store.getName}" state-data-ref="${module.getName}::$adsName.${store.getState.getName}">"""
    store.getGetterList.asScala.foreach(it => ret += toSmile(it, adsName))
    store.getMutationsList.asScala.foreach(it => ret += toSmile(it, adsName))

    ret + "\n\t</store>"
  }

  private def toSmile(getter: Getter, adsName: String): String = {
    // Return flags follow the same question-mark and star rules as properties.
    val optionalReturn = getter.getType.isQuestion || getter.getType.isStar
    val listableReturn = getter.getType.isStar
    val (pec1, typeName1) = getPECAndType(getter.getType, adsName)

    s"""\n\t\t<getter name="${getter.getName}" type="$typeName1" optional="$optionalReturn"\n          listable="$listableReturn" pec="$pec1" />"""
  }

  /**
   * The typed param and the bk param are each optional and written in that order, before the doc.
   */
  private def toSmile(mutation: Mutation, adsName: String): String = {
    var ret = s"""<mutation name="${mutation.getName}" >"""

    if (mutation.getParam != null) {
      ret += toSmile(mutation.getParam, adsName)
    }
    if (mutation.getBkParam != null) {
      ret += toSmile(mutation.getBkParam)
    }

    ret += s""" \n\t<doc>${if (mutation.getDoclet == null) "" else normalize(mutation.getDoclet)}</doc>"""

    ret + "\n\t</mutation>"
  }

  private def toSmile(bkProperty: BKProperty): String = {
    s"""<bk-property name="${bkProperty.getName}" just-data-type="${trimBkExpr(bkProperty.getBkType)}" multi="${bkProperty.isStar}"/>"""
  }

  /**
   * Builds section.viewName, using the explicit section or else the section that contains the
   * reference, for example cart.ItemView.
   */
  private def getFqName(viewOneRef: ViewOneRef): String = {
    val section = if (viewOneRef.getSection != null) viewOneRef.getSection else getMySection(viewOneRef)
    section.getName + "." + viewOneRef.getViewOne.getName
  }

  /**
   * Picks the section from the layout's own reference, then the parent's section, then the
   * enclosing section. The default slot always points at <section>.<name>Layout, and pages, child
   * layouts and redirects are nested inside the element.
   */
  private def toSmile(layout: Layout, parentLayout: Layout, parentLayoutSection: Section): String = {
    val section = if (layout.getSection != null) layout.getSection
    else if (parentLayoutSection != null) parentLayoutSection else getMySection(layout)
    val fqName = getFqName(layout)
    var ret = s"""<route-element type="layout" name="${layout.getName}" fqName="$fqName" section="${section.getName}" path="${layout.getPath}" >"""
    ret += s"""\n\t<route-component value-type="layout" slot="default" value="${section.getName}.${layout.getName}Layout" />"""

    if (parentLayout != null) {
      // The default slot is skipped because it is already filled by the layout's own component.
      val slotKeys = parentLayout.getSlot.getSlotElementList.asScala.map { slotElement =>
        slotElement.getName
      }.filterNot(_ == "default")

      slotKeys.foreach { slotKey =>
        // Each inherited slot takes the layout's own view for that slot, then the parent slot's
        // view, and otherwise the literal NotFound.
        val ownViewElementList: Seq[ViewElement] = Option(layout.getView).map(_.getViewElementList.asScala).getOrElse(Nil)
        val value = ownViewElementList.find(_.getSlotElement.getName == slotKey).map { viewElement =>
          getFqName(viewElement.getViewRef)
        }.orElse(
          parentLayout.getSlot.getSlotElementList.asScala.find(_.getName == slotKey).map { slotElement =>
            getFqName(slotElement.getViewRef)
          }
        ).getOrElse("NotFound")
        ret += s"""\n\t<route-component value-type="view" slot="$slotKey" value="$value" />"""
      }
    }

    layout.getPageList.asScala.foreach(p => ret += "\n\t" + toSmile(p, layout, section))
    layout.getLayoutList.asScala.foreach(l => ret += "\n\t" + toSmile(l, layout, section))
    layout.getRedirectList.asScala.foreach(r => ret += "\n\t" + toSmile(r))

    val jsonObject: JSONObject = LayoutMetaXmlGenerator.toMetaMap(layout.getMeta, layout.getAuth)

    ret += s""" \n\t<meta-json>${normalize(jsonObject.toString)}</meta-json>"""

    ret + "\n\t</route-element>"
  }

  /**
   * Unlike layouts, pages fill every parent slot, the default one included. The section attribute
   * comes from the parent layout's section, which is always passed when layouts render their
   * pages.
   */
  private def toSmile(page: Page, parentLayout: Layout, parentLayoutSection: Section): String = {
    val fqName = getFqName(page)
    var ret = s"""<route-element type="page" name="${page.getName}" fqName="$fqName" section="${parentLayoutSection.getName}" path="${page.getPath}" >"""

    val slotKeys = parentLayout.getSlot.getSlotElementList.asScala.map { slotElement =>
      slotElement.getName
    }

    slotKeys.foreach { slotKey =>
      val ownViewElementList: Seq[ViewElement] = Option(page.getView).map(_.getViewElementList.asScala).getOrElse(Nil)
      val value = ownViewElementList.find(_.getSlotElement.getName == slotKey).map { viewElement =>
        getFqName(viewElement.getViewRef)
      }.orElse(
        parentLayout.getSlot.getSlotElementList.asScala.find(_.getName == slotKey).map { slotElement =>
          getFqName(slotElement.getViewRef)
        }
      ).getOrElse("NotFound")
      ret += s"""\n\t<route-component value-type="view" slot="$slotKey" value="$value" />"""
    }

    val jsonObject: JSONObject = LayoutMetaXmlGenerator.toMetaMap(page.getMeta, page.getAuth)

    ret += s""" \n\t<meta-json>${normalize(jsonObject.toString)}</meta-json>"""

    ret + "\n\t</route-element>"
  }

  private def getFqName(page: Page): String = {
    // A page's container is cast to Layout, so a page outside a layout throws ClassCastException.
    val parent: Layout = page.eContainer().asInstanceOf[Layout]
    val parentFqName = getFqName(parent)
    parentFqName + "." + page.getName
  }

  /**
   * Chains names up through enclosing layouts until a non-layout container is reached. For example
   * layout Shop inside layout Main gives Main.Shop, and its page list gives Main.Shop.list.
   */
  private def getFqName(layout: Layout): String = {
    layout.eContainer() match {
      case parent: Layout =>
        val parentFqName = getFqName(parent)
        parentFqName + "." + layout.getName
      case _ => layout.getName
    }
  }

  /**
   * Climbs eContainer until a Section is found; an object with no enclosing section would reach a
   * null container and fail.
   */
  private def getMySection(eObject: EObject): Section = {
    eObject match {
      case x: Section => x
      case _ => getMySection(eObject.eContainer())
    }
  }

  private def toSmile(redirect: Redirect): String = {
    // Redirects point at the page's full layout-chained name.
    val fqPageName = getFqName(redirect.getPage)
    s"""<redirect path="${redirect.getPath}" fqPageName="$fqPageName"/>"""
  }
}
