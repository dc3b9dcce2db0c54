/*
 * Loads a ksmile model file through EMF once, when the object is built, and renders it as a single
 * XML document string. toSmile builds the root smile element and then appends, in order, the
 * import-lib entries, the imported modules grouped by group, the local groups, the export lists,
 * the bundles and an elephant-tusk section. That last section holds the trimmed source text of
 * each element. Every renderer reads the shared model field, and imported modules are placed by
 * walking EMF containment up to their Group or Model. A missing library or an unresolvable import
 * aborts generation with a RuntimeException.
 */
package com.veltetro.relax.xml

import java.io.File

import org.eclipse.emf.common.util.URI
import org.eclipse.emf.ecore.EObject
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl

import scala.collection.JavaConverters._
import com.veltetro.ksmile.KsmileStandaloneSetup
import com.veltetro.ksmile.ksmile.Export
import com.veltetro.ksmile.ksmile.Group
import com.veltetro.ksmile.ksmile.Import
import com.veltetro.ksmile.ksmile.Model
import com.veltetro.ksmile.ksmile.ModuleType
import com.veltetro.ksmile.ksmile.Prefix
import com.veltetro.ksmile.ksmile.ReleaseBundle
import com.veltetro.ksmile.ksmile.XTextModule
import com.veltetro.ksmile.scoping.KsmileScopeProvider
import com.veltetro.relax.Lib
import com.veltetro.relax.RelaxHome

class SmileXmlGenerator(langFile: String,log : sbt.Logger) {

  
  /**
   * Modules whose type is in this list get category "client"; every other type gets "server".
   */
  val clientModuleTypeList = List(ModuleType.VUE, ModuleType.VIEW)

  // The EMF registration must run before the model initializer below, or the resource set cannot
  // parse the .ksmile file.
  new KsmileStandaloneSetup().createInjectorAndDoEMFRegistration();
  val model = {
    val rs = new ResourceSetImpl();
    // The path is turned into a URI by prefixing "file:/", and only the first root object of the
    // resource is kept; the cast fails if that object is not a Model.
    val resource = rs.getResource(URI.createURI("file:/" + langFile), true);
    val eobject = resource.getContents().get(0);
    eobject.asInstanceOf[Model];
  }

  def toSmile: String = {
    val fileName = new File(langFile).getName()
    // For "shop.ksmile" this gives "shop"; a name without ".ksmile" makes indexOf return -1 and
    // substring throw.
    val projectName = fileName.substring(0, fileName.indexOf(".ksmile"))

    val version = model.getMajor() + "." + model.getMinor();
    // A null good name falls back to the model name.
    val goodName = Option(model.getGoodName()).getOrElse(model.getName())
    var fragment = s"""<?xml version="1.0" encoding="UTF-8"?>
            <!DOCTYPE smile SYSTEM "smile.dtd">
            <smile name="$projectName" good-name="${goodName}" smile-version="${RelaxHome.RELAX_VERSION}" model-name="${model.getName()}" release-name="${projectName}" version="${version}">
                      """
    
    model.getImportLibList().asScala.foreach(importLib => {
      // Library names have the form name-major.minor, e.g. "core-1.2"; any absent library stops
      // the whole generation.
      val name = importLib.getName() + "-" + importLib.getMajor() + "." + importLib.getMinor()
      if(Lib.absent(name))
        throw new RuntimeException(s"import-lib '${name}' is not added to the project!!")
      else
      fragment += "\n\t <import-lib name=" + "\"" + name + "\"></import-lib>"
    })
    model.getImportList().asScala.foreach { fragment += "\n\t" + toSmileImportModule(_) }
    model.getGroupList().asScala.foreach { fragment += "\n\t" + toSmile(_) }
    model.getExportList().asScala.foreach { fragment += "\n\t" + toSmile(_) }
    // An implicit empty bundle named after the project is added only when no declared bundle
    // already has that name, so the project bundle is not written twice.
    if (!model.getReseaseBundleList().asScala.exists(_.getName() == model.getName())) fragment += "\n\t" + toSmileProjectBundle(model);
    model.getReseaseBundleList().asScala.foreach { fragment += "\n\t" + toSmile(_) }
    fragment += elephantTusk();
    fragment += "\n</smile>"

    fragment
  }
  
  /**
   * Flattens every group's module names; used to tell modules defined in a model from those it
   * depends on.
   */
  private def getModuleNameList(model : Model) : List[String] = {
    model.getGroupList().asScala.flatMap(_.getModuleList().asScala.map(_.getName())).toList    
  }

  /**
   * The set removes duplicates among the referenced modules and their dependencies, and only
   * modules defined in this model are exported, sorted by name.
   */
  def toSmile(export: Export): String = {
    val set: java.util.Set[XTextModule] = new java.util.HashSet
    export.getModuleRefList().getList().asScala.foreach(module => {
      set.add(module)
      set.addAll(KsmileScopeProvider.getDependsOnModuleList(module))
    })
    val ownModules = set.asScala.filter(x => getModuleNameList(model).contains(x.getName()))
    var ret = "<export-list name=\"" + export.getName() + "\" version=\"" + export.getMajor() + "." + export.getMinor() + "\"> ";
    ownModules.toList.sortBy { _.getName() }.foreach { x => ret += "\n\t\t<export name=\"" + x.getName() + "\"/>" }
    // The library import list is optional; when it is null, no depends-on-lib elements are
    // written.
    if(export.getLibImportModuleRefList() != null) {
      export.getLibImportModuleRefList().getList().asScala.foreach { y => 
          ret += "<depends-on-lib name=\""+ y.getName + "-" + y.getMajor + "." + y.getMinor +"\"/>"
      }
    }
    ret += "\n</export-list>";
    ret;
  }
  def toSmile(bundle: ReleaseBundle): String = {
    var ret = "<bundle name=\"" + bundle.getName() + "\"> ";
    if(bundle.getModuleRefList() != null)
      bundle.getModuleRefList().getList().asScala.foreach { x => ret += "\n\t\t<module name=\"" + x.getName() + "\"/>" }
    ret += "\n</bundle>";
    ret;
  }

  def toSmileProjectBundle(model: Model): String = {
    var ret = "<bundle name=\"" + model.getName() + "\"> ";
    ret += "\n</bundle>";
    ret;
  }

  /**
   * Builds the group elements for one import; the remote name takes the form
   * model-export-major.minor, e.g. "billing-api-2.0".
   */
  def toSmileImportModule(iimport: Import): String = {
    var ret = ""
    val set: java.util.Set[XTextModule] = new java.util.HashSet
    
    val remoteProjectFqName = iimport.getModel.getName + "-" + iimport.getExportEntry.getName + "-" + iimport.getMajor + "." + iimport.getMinor
    
    val expandList : List[XTextModule] = if(iimport.getExpandModuleRefList() == null) Nil else {
      iimport.getExpandModuleRefList().getList().asScala.toList
    }
    
    iimport.getImportModuleRefList().getList().asScala.foreach(x => {
      set.add(x)
      try{
        // Dependencies are kept only if they belong to the imported module's own model, so modules
        // it pulls in from elsewhere are not listed under this import.
        val importedModel = getMyModel(x)
        val importedModuleNameList = getModuleNameList(importedModel)
        set.addAll(KsmileScopeProvider.getDependsOnModuleList(x).asScala.filter(m => importedModuleNameList.contains(m.getName)).asJava)
      }catch{
        // Any failure while resolving the model or its dependencies is reported as the import
        // project being unavailable.
        case e : Exception => throw new RuntimeException("import project '" + x.getName()  +"' not available under installation.");
      }
    })
    // groupBy does not keep the sort order, so each group's list is sorted again; the order of the
    // groups follows the map's iteration order.
    set.asScala.toList.sortBy { _.getName() }.groupBy { getMyGroup(_).getName }.foreach((x) => {
      ret += toSmile(remoteProjectFqName, x._1, x._2.toList.sortBy { _.getName() },expandList)
    })
    ret;
  }

  def toSmile(remoteProjectFqName: String, groupName: String, xTextModuleList: List[XTextModule],expandList: List[XTextModule]): String = {
    var ret = "\n\t\t<group name=\"" + groupName + "\">"
    xTextModuleList.foreach {  x => {
      // A module is expanded only when a module with the same name is in the import's expand list.
      val expand = expandList.exists(_.getName == x.getName)
      ret += "\n\t" + toSmile(x, Some(remoteProjectFqName), expand) 
    } }
    ret += "\n\t</group>"
    ret
  }

  def toSmile(group: Group): String = {
    var ret = "\n\t\t<group name=\"" + group.getName() + "\">"
    // Local modules are always rendered as expanded and with an empty import-component.
    group.getModuleList().asScala.foreach { x => ret += toSmile(x, None, true) }
    ret += "\n\t</group>"
    ret
  }

  private def toSmile(xTextModule: XTextModule, remoteProjectFqName: Option[String], expand : Boolean): String = {
    val importComponentName = remoteProjectFqName.getOrElse("")
    val sbtModule = if(expand) true else false;
    // A module with no version is written as SNAPSHOT, and the display name falls back to the
    // module name.
    val version = if (xTextModule.getVersion() == null) "SNAPSHOT" else xTextModule.getVersion(); 
    val category = if (clientModuleTypeList.contains(xTextModule.getModuleType())) "client" else "server";
    val displayName = if (xTextModule.getDisplayName() == null)  xTextModule.getName() else xTextModule.getDisplayName ();
    var ret = "\n\t\t<module name=\"" + xTextModule.getName() + "\" display-name=\"" + displayName + 
    		"\" sbt-module=\""+sbtModule+"\" import-component=\""+importComponentName+"\" version=\"" + version +
    		"\" location=" + "\"" + prefixToString(xTextModule.getLocation()) + "\" type=\"" + xTextModule.getModuleType().getName() + "\" category=\""+category+"\" >";
    if(xTextModule.getDependsOnList() != null)
    	xTextModule.getDependsOnList().getList().asScala.foreach(dataModule => {
    		ret += "\n"+"\t<depends-on name=\"" + dataModule.getName + "\"" + "/>"
    	})
    ret += "\n\t</module>"
    ret
  }
  /**
   * Joins the location segments with dots, e.g. com, acme becomes "com.acme"; a null prefix gives
   * an empty location.
   */
  private def prefixToString(prefix: Prefix): String = {
    if(prefix == null) ""
    else 
    prefix.getList().asScala.mkString(".")
  }

  // Walks up the containment tree to the enclosing group
  def getMyGroup(eobject: EObject): Group = {
    // Recursion stops at the first Group found, which can be the object itself.
    if (eobject.isInstanceOf[Group]) {
      return eobject.asInstanceOf[Group]
    } else {
      val container = eobject.eContainer()
      return getMyGroup(container)
    }
  }
  // Walks up the containment tree to the enclosing model
  def getMyModel(eobject: EObject): Model = {
    // Recursion stops at the first Model found, which can be the object itself.
    if (eobject.isInstanceOf[Model]) {
      return eobject.asInstanceOf[Model]
    } else {
      val container = eobject.eContainer()
      return getMyModel(container)
    }
  }

  /**
   * Embeds the source text of the header, libraries, imports, exports and modules so the XML
   * carries the model's own definitions; stripMargin removes the leading margin up to each "|".
   */
  def elephantTusk(): String = {
    def elephantModuleEntry(xTextModule: XTextModule, groupName : String) : String = {
      s"""<module-entry name="${xTextModule.getName()}" group-name="${groupName}">
          | <content>${XtextUtil.getText(xTextModule).trim()}</content>
          | </module-entry>
          """.stripMargin
    }

    var ret = "<elephant-tusk>"
    // For a model named shop at version 1.2 this gives "project shop version 1.2".
    val header = s"project ${model.getName} version ${model.getMajor()}.${model.getMinor()}"
    ret += s"<header>${header}</header>"

    ret += model.getImportLibList().asScala.map(importLib => {
      val name = importLib.getName() + "-" + importLib.getMajor() + "." + importLib.getMinor();
      s"""<import-lib-entry name="${name}">
            | <content>${XtextUtil.getText(importLib).trim()}</content>
            | </import-lib-entry>
          """.stripMargin
    }) mkString ("\n")

    ret += model.getImportList().asScala.map(iimport => {
      val name = iimport.getModel().getName() + "-" + iimport.getExportEntry().getName() + "-" + iimport.getMajor() + "." + iimport.getMinor()
      s"""<import-entry name="${name}">
            | <content>${XtextUtil.getText(iimport).trim()}</content>
            | </import-entry>
          """.stripMargin
    }) mkString ("\n")

    ret += model.getExportList().asScala.map(export => {
      s"""<export-entry name="${export.getName()}">
            | <content>${XtextUtil.getText(export).trim()}</content>
            | </export-entry>
          """.stripMargin
    }) mkString ("\n")

    // Module entries are emitted group by group, and each one records the name of its enclosing
    // group.
    ret += model.getGroupList().asScala.map(group => {
      group.getModuleList().asScala.map(x => {
        elephantModuleEntry(x,group.getName)
      }).mkString("\n")
    }) mkString ("\n")

    ret += "</elephant-tusk>"
    ret
  }
}
