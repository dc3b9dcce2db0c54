/*
 * Turns one module element of the project XML into an object that knows the module's paths, its
 * generated class names and how to create, prepare, generate and delete it. The abstract
 * ModuleNode reads the element's attributes once at construction and derives every directory and
 * file name from name, groupName, packageName and the subclass's langExtn. A module with a
 * non-empty import-component is a lib module: its lang, xml and original conf files sit under the
 * imported component's root, and only an extend conf file is kept locally. createModule lays down
 * the starting files, prepare turns the lang file into the XML file through a type-specific
 * XmlGenerator and then reloads that type's reader, and generate clears src-gen and runs the
 * type's code generator on the root node it asks that reader for. The companion's get chooses the
 * subclass from the type attribute.
 */
package com.veltetro.relax.reader

import java.io.File

import com.veltetro.Relax.{RichFile, RichString}
import com.veltetro.relax._
import com.veltetro.relax.gen.data.DataModuleCodeGen
import com.veltetro.relax.gen.domain.DomainModuleCodeGen
import com.veltetro.relax.gen.flow.{FlowModuleCodeGen, FlowModuleJsonGen}
import com.veltetro.relax.gen.mongo.MongoModuleCodeGen
import com.veltetro.relax.gen.play.PlayModuleCodeGen
import com.veltetro.relax.gen.process.ProcessModuleCodeGen
import com.veltetro.relax.gen.query.QueryModuleCodeGen
import com.veltetro.relax.gen.script.ScriptModuleCodeGen
import com.veltetro.relax.gen.search.SearchModuleCodeGen
import com.veltetro.relax.gen.slick.SlickModuleCodeGen
import com.veltetro.relax.gen.stream.StreamModuleCodeGen
import com.veltetro.relax.gen.view.ViewModuleCodeGen
import com.veltetro.relax.reader.data.DataModuleReader
import com.veltetro.relax.reader.domain.DomainModuleReader
import com.veltetro.relax.reader.flow.FlowModuleReader
import com.veltetro.relax.reader.mongo.MongoModuleReader
import com.veltetro.relax.reader.play.PlayModuleReader
import com.veltetro.relax.reader.process.ProcessModuleReader
import com.veltetro.relax.reader.query.QueryModuleReader
import com.veltetro.relax.reader.script.ScriptModuleReader
import com.veltetro.relax.reader.search.SearchModuleReader
import com.veltetro.relax.reader.slick.SlickModuleReader
import com.veltetro.relax.reader.stream.StreamModuleReader
import com.veltetro.relax.reader.view.ViewModuleReader
import com.veltetro.relax.util.ClassGenHelper
import com.veltetro.relax.xml.{DataXmlGenerator, DomainXmlGenerator, FlowXmlGenerator, MongoXmlGenerator, PlayXmlGenerator, ProcessXmlGenerator, QueryXmlGenerator, ScriptXmlGenerator, SearchXmlGenerator, SlickXmlGenerator, StreamXmlGenerator, TemporalEventXmlGenerator, ViewXmlGenerator}
import org.antlr.stringtemplate.StringTemplate
import sbt.IO
import sbt.util.Logger

import scala.beans.BeanProperty
import scala.collection.JavaConverters._
import scala.xml.{Node => XmlNode}

/**
 * Base for every module kind; node is the module's XML element and groupName the group directory
 * it lives in under modules and k. Subclasses must supply langExtn, initXmlFileContent, prepare
 * and generate.
 */
abstract class ModuleNode(node: XmlNode, @BeanProperty val groupName: String) {
  @BeanProperty
  val name: String = (node \ "@name").text.trim

  @BeanProperty
  val moduleType: String = (node \ "@type").text.trim

  /**
   * Only a category of exactly "server" after trimming counts as server side; a missing attribute
   * or any other value makes the module client side.
   */
  val isServerSideModule: Boolean = (node \ "@category").text.trim == "server"
  val isClientSideModule: Boolean = !isServerSideModule

  /**
   * The trimmed type text goes to valueOf unchanged, so it has to match a constant name spelled as
   * the cases in get below, such as DATA or VIEW.
   */
  val moduleTypeEnum: ModuleType = ModuleType.valueOf(moduleType)

  @BeanProperty
  val moduleTypeCaptilized: String = moduleType.toLowerCase.capitalize

  /**
   * isLibModule is lazy, so reading it here during construction evaluates importComponentName on
   * demand instead of seeing an unset default.
   */
  @BeanProperty
  val isSourceModule : Boolean = !isLibModule

  @BeanProperty
  val version: String = (node \ "@version").text.trim

  /**
   * Example: location " Com.Acme.Orders " gives "com.acme.orders", and the last fragment below is
   * then "orders".
   */
  @BeanProperty
  val packageName: String = (node \ "@location").text.trim.toLowerCase
  @BeanProperty
  val packageNameLastFragment: String = packageName.split('.').last

  @BeanProperty
  lazy val doclet: String = (node \ "doc").text.replaceAll("\\n", "")

  @BeanProperty
  lazy val importComponentName: String = (node \ "@import-component").text.trim

  /**
   * Compared without trimming, so only the exact text "true" marks an sbt module.
   */
  @BeanProperty
  lazy val isSbtModule: Boolean = (node \ "@sbt-module").text == "true"

  @BeanProperty
  lazy val isLibModule: Boolean = importComponentName.nonEmpty

  /**
   * Keeps XML comments in the serialized element.
   */
  def xmlRepresentation: String = node.buildString(stripComments = false)

  /**
   * Some only for lib modules; every remote*DirPath method below maps over this value, so those
   * methods return None for source modules.
   */
  lazy val importComponentRootPath = if (isLibModule)
    Some(RelaxHome.componentPath + "/" + importComponentName)
  else None

  /**
   * Source modules exist when their lang file does. A lib view module always counts as existing,
   * because createViewLibModule writes no files. Other lib modules count once the extend conf file
   * exists, which is the file createLibModule touches.
   */
  def moduleAlreadyExist: Boolean = {
    if (!isLibModule) {
      new File(langFileName).exists()
    } else {
      if (isViewModule) {
        true
      }
      else {
        new File(fqExtendModuleConfFileName).exists() // lib modules have this file
      }
    }
  }

  def isPlayModule: Boolean = moduleTypeEnum == ModuleType.PLAY
  def isViewModule: Boolean = moduleTypeEnum == ModuleType.VIEW
  def isProcessModule: Boolean = moduleTypeEnum == ModuleType.PROCESS
  def isFlowModule: Boolean = moduleTypeEnum == ModuleType.FLOW
  def isVueModule: Boolean = moduleTypeEnum == ModuleType.VUE

  /**
   * Names of the depends-on children in document order, read once at construction; a child without
   * a name attribute yields an empty string.
   */
  private val dependsOnModuleNameList: Seq[String] =
    for {
      dependsOnNode <- node \ "depends-on"
      nodeName      = dependsOnNode \ "@name"
    } yield nodeName.text

  /**
   * Looks each name up in SmileXml on every call, so the result follows SmileXml's current state
   * and is never cached here.
   */
  def dependsOnModuleNodeList: Seq[ModuleNode] = dependsOnModuleNameList.map {
    x: String =>
      SmileXml.getModuleNode(x)
  }

  /**
   * Direct dependencies plus, recursively, theirs, kept once per name. Example: A depends on B and
   * C, B depends on C; ret is [B, C], the flatMap adds [C], and grouping by name leaves one B and
   * one C. Grouping drops the dependency order. There is no visited set, so the recursion only
   * ends when the depends-on graph has no cycles.
   */
  def transitiveDependsOnModuleNodeList: Seq[ModuleNode] = {
    val ret = dependsOnModuleNodeList
    val withTransitive = ret ++ ret.flatMap(x => x.transitiveDependsOnModuleNodeList)
    withTransitive.toList.groupBy(x => x.name).values.toSeq.map(x => x.head)
  }

  /**
   * Direct dependencies only. Example: sbt dependencies orders and billing give ["ordersProject",
   * "billingProject"], exposed as a Java list.
   */
  lazy val dependsOnSbtProjectNameList: java.util.List[String] =
    dependsOnModuleNodeList.filter(x => x.isSbtModule).map(x => x.name + "Project").asJava

  /**
   * Joined with commas and no spaces, e.g. "ordersProject,billingProject".
   */
  @BeanProperty
  lazy val dependsOnSbtProjectNames: String = dependsOnSbtProjectNameList.asScala.mkString(",")

  /**
   * Same as the list above but lib modules are dropped, leaving source sbt projects only.
   */
  @BeanProperty
  lazy val dependsOnSrcSbtProjectNameList: java.util.List[String] =
    dependsOnModuleNodeList.filter(x => x.isSbtModule).filter(_.isSourceModule).map(x => x.name + "Project").asJava

  /**
   * Example: "com.acme.orders" becomes "com/acme/orders".
   */
  def dirFragment: String = packageName.replace('.', '/')

  @BeanProperty
  lazy val mainModuleDir: String =
    ProjectHome.modulesDir + "/" + groupName + "/" + name

  // used in generated messages
  @BeanProperty
  lazy val mainModuleDirFragmentRelativeToProjectHome = "modules/" + groupName + "/" + name

  /**
   * srcCodeDir and sourceFileList go through this def, so the override in PlayModuleNode moves
   * them as well.
   */
  def srcDir : String =  mainModuleDir + "/src" // this can be overridden; see PlayModuleNode

  def libDir: String = mainModuleDir + "/lib"

  def genDir: String = mainModuleDir + "/src-gen"
  def testDir: String = mainModuleDir + "/test"
  def confDir: String = mainModuleDir + "/conf"

  /**
   * Example: group sales, module orders, package com.acme.orders gives
   * modulesDir/sales/orders/src/com/acme/orders.
   */
  def srcCodeDir: String = srcDir + "/" + dirFragment
  def testCodeDir: String = testDir + "/" + dirFragment
  def genCodeDir: String = genDir + "/" + dirFragment

  /**
   * For a lib module, the model name comes from the installed component whose fqName equals
   * import-component, or from the project when no such component is installed. Source modules
   * always use the project's model name.
   */
  lazy val myModelName: String = {
    if (isLibModule) {
      val projectFqName = importComponentName
      Component.installedComponentEntryList.find(x => x.fqName == projectFqName) match {
        case None        => ProjectHome.modelName
        case Some(entry) => entry.modelName
      }
    } else {
      ProjectHome.modelName
    }
  }

  /**
   * Path of the module's lib directory inside the imported component, mirroring the local
   * modules/group/name layout.
   */
  def remoteLibDirPath: Option[String] = {
    importComponentRootPath match {
      case None       => None
      case Some(path) => Some(path + "/modules/" + groupName + "/" + name + "/lib")
    }
  }

  def remoteConfDirPath: Option[String] = {
    importComponentRootPath match {
      case None       => None
      case Some(path) => Some(path + "/modules/" + groupName + "/" + name + "/conf")
    }
  }

  /**
   * Unlike the lib and conf paths, this points at the component's k directory for the group, where
   * the lib module's lang file sits.
   */
  def remoteKDirPath: Option[String] = {
    importComponentRootPath match {
      case None       => None
      case Some(path) => Some(path + "/k/" + groupName)
    }
  }

  /**
   * The .get cannot fail here, because isLibModule is exactly the condition under which
   * importComponentRootPath is Some.
   */
  def xmlFileName: String = {
    if (isLibModule) remoteConfDirPath.get + "/" + name + ".xml"
    else confDir + "/" + name + "." + "xml"
  }

  /**
   * Example: data module orders in group sales gives kDir/sales/orders.kdata. langExtn is a
   * subclass val and is still null while the base constructor runs, so this def must not be read
   * from base-class initializers.
   */
  def langFileName: String = {
    if (isLibModule) remoteKDirPath.get + "/" + name + "." + langExtn
    else ProjectHome.kDir + "/" + groupName + "/" + name + "." + langExtn
  }

  /**
   * The name is lowercased, so module Orders uses conf/orders.conf.
   */
  def fqModuleConfFileName: String = {
    confDir + "/" + name.toLowerCase + ".conf"
  }

  // for a lib module the original conf file is taken from the imported component
  def fqOriginalModuleConfFileName: String = {
    // Source modules fall back to the local file from fqModuleConfFileName.
    if (isLibModule) remoteConfDirPath.get + "/" + name.toLowerCase + ".conf"
    else fqModuleConfFileName
  }

  // conf file of a lib module; always in the local conf directory
  def fqExtendModuleConfFileName: String = {
    // Example: lib module Orders uses conf/extend.orders.conf; moduleAlreadyExist checks this file
    // for lib modules.
    confDir + "/" + "extend." + name.toLowerCase + ".conf"
  }

  @BeanProperty
  lazy val justModuleClassName: String = name.capitalize + "Object"

  @BeanProperty
  lazy val fqModuleClassName: String = packageName + "." + justModuleClassName

  @BeanProperty
  lazy val fqAbstractModuleClassName: String = packageName + "." + name.capitalize + "Trait"

  @BeanProperty
  lazy val fqLifeCycleClassName: String = packageName + "." + name.capitalize + "LifeCycle"

  @BeanProperty
  lazy val fqAbstractLifeCycleClassName: String = packageName + "." + name.capitalize + "LifeCycleTrait"

  @BeanProperty
  lazy val abstractLifeCycleJustClassName: String = name.capitalize + "LifeCycleTrait"

  def fqTestSuiteClassName: String = packageName + "." + name.capitalize + "TestSuite"

  /**
   * Each subclass assigns this as a plain val after this base constructor has finished.
   */
  val langExtn: String // langExtn is abstract here

  /**
   * Picks the creation path from the view and lib flags. It is final, so subclasses add their own
   * files through moduleSpecificCreate, which only the standard path calls.
   */
  final def createModule(log: Logger): Unit = {
    (isViewModule, isLibModule) match {
      case (true, true) => createViewLibModule(log)
      case (true, false) => createViewModule(log)
      case (false, true) => createLibModule(log)
      case _ => createStandardModule(log)
    }
  }

  /**
   * Copies the shared view template into the module directory, replaces the MODULE_NAME and
   * PUBLIC_MODULE_NAME placeholders in every file, then writes the starting lang and XML files.
   * Example: group sales, module orders gives PUBLIC_MODULE_NAME
   * public/<model>/modules/sales/orders. The project's own view template is copied after the
   * replacement pass, so any placeholders in its files are left as written.
   */
  def createViewModule(log: Logger): Unit = {
    log.info("creating view module :" + name)
    val templatePath = RelaxHome.relaxDir + "/template/viewmodule"
    IO.copyDirectory(new File(templatePath), mainModuleDir.asFile)
    val map = new java.util.HashMap[String, String]
    map.put("MODULE_NAME", name)
    map.put("PUBLIC_MODULE_NAME", "public/" + ProjectHome.modelName + "/modules/" + groupName + "/" + name)
    FileUtils.recursiveReplaceContents(mainModuleDir.asFile, map)
    IO.write(new File(langFileName), initLangFileContent)
    IO.write(new File(xmlFileName), initXmlFileContent)

    val projectModuleTemplateDir = (ProjectHome.templateDir + "/view").asFile
    if (projectModuleTemplateDir.isDirectory) {
      IO.copyDirectory(projectModuleTemplateDir, mainModuleDir.asFile)
    }

    log.warn(
      s""" Do the following two steps to set up the module
         | 1. go the module in sbt and run generate
         | 2. compile (or npmDevBuild) builds it with node/npm; its first run installs the npm packages in $mainModuleDirFragmentRelativeToProjectHome
       """.stripMargin)

  }

  /**
   * Writes nothing; a lib view module's files stay in the imported component.
   */
  def createViewLibModule(log: Logger): Unit = {
    log.info("creating view lib module :" + name)
  }

  /**
   * Creating srcCodeDir and testCodeDir also creates srcDir and testDir as parents. The conf file
   * starts empty, and moduleSpecificCreate runs last so subclasses can overwrite it with default
   * settings.
   */
  def createStandardModule(log: Logger): Unit = {
    log.info("creating module :" + name)
    IO.createDirectories(Seq(srcCodeDir, testCodeDir, confDir).map(x => new File(x)))
    IO.touch(new File(fqModuleConfFileName))
    IO.write(new File(langFileName), initLangFileContent)
    IO.write(new File(xmlFileName), initXmlFileContent)
    moduleSpecificCreate(log)
  }

  /**
   * Lib modules only get the local conf directory and an empty extend conf file; their lang and
   * XML files are read from the component.
   */
  def createLibModule(log: Logger): Unit = {
    log.info("creating lib module :" + name)
    IO.createDirectories(Seq(confDir).map(x => new File(x)))
    IO.touch(new File(fqExtendModuleConfFileName))
  }

  /**
   * Hook called at the end of createStandardModule; the default adds nothing.
   */
  def moduleSpecificCreate(log: Logger): Unit = {
    // override this
  }

  /**
   * If the main module directory is missing, it logs an error and returns at once, leaving the
   * public directory, lang and XML files in place.
   */
  def deleteModule(log: Logger): Unit = {
    log.info("deleting module :" + name)
    if (!new File(mainModuleDir).exists()) {
      log.error("module dir does not exist :" + mainModuleDir)
      return
    }
    IO.delete(new File(mainModuleDir))
    log.info("deleted dir :" + mainModuleDir)

    // delete the public web sub-dir
    lazy val publicModuleDir = ProjectHome.publicDir + "/" + myModelName + "/modules/" + groupName + "/" + name
    // Uses myModelName, so a lib module's public directory is looked up under its component's
    // model name.
    IO.delete(new File(publicModuleDir))
    log.info("deleted public dir :" + publicModuleDir)

    // A lib module's lang and XML files belong to the imported component and are left alone.
    if (!isLibModule) {
      IO.delete(new File(langFileName))
      log.info("deleted file:" + langFileName)
      IO.delete(new File(xmlFileName))
      log.info("deleted file:" + xmlFileName)
    }
    // Also removes the module's own directory under k/group, the same path ViewModuleNode exposes
    // as adsRootKDir.
    IO.delete(new File(ProjectHome.kDir + "/" + groupName + "/" + name))
  }

  /**
   * Starting lang content, e.g. "module orders (orders)"; ViewModuleNode and PlayModuleNode
   * override it with richer starters.
   */
  val initLangFileContent = s"""module $name ($name)"""
  val initXmlFileContent: String

  /**
   * Expected to rebuild the XML file from the lang file and refresh the type's reader; generate
   * later reads its input from that reader.
   */
  def prepare(log: Logger, clean : Boolean): Unit
  def generate(log:Logger, clean : Boolean): Unit

  /**
   * Own lang file plus those of direct dependencies only, not transitive ones; the Set drops a
   * file listed twice.
   */
  def prepareDependencyFiles: Set[File] = {
    Set(new File(langFileName)) ++ dependsOnModuleNodeList.map(m => new File(m.langFileName))
  }

  /**
   * Same shape as prepareDependencyFiles but for the XML files that prepare writes.
   */
  def generateDependencyFiles: Set[File] = {
    Set(new File(xmlFileName)) ++ dependsOnModuleNodeList.map(m => new File(m.xmlFileName))
  }

  /**
   * Source files of this module and of its direct dependencies, merged into one set.
   */
  def srcDependencyFiles: Set[File] = {
    this.sourceFileList.toSet ++ this.dependsOnModuleNodeList.flatMap(m => m.sourceFileList)
  }

  /**
   * Built from the module name only, without the group.
   */
  val tempDir: String = ProjectHome.appPath + "/target/" + name + "/temp"

  /**
   * Only regular files are kept. The whole of srcDir is scanned, but only the package subtree of
   * src-gen.
   */
  def sourceFileList: List[File] = {
    new File(srcDir).recursiveListFiles.filter(_.isFile) ++
      new File(genCodeDir).recursiveListFiles.filter(_.isFile)
  }

  /**
   * One JSON object string per direct dependency, e.g. {  "name" : "orders", "moduleType":
   * "DATA"}, built by string interpolation.
   */
  @BeanProperty
  lazy val dependsOnModuleNameTypeStringJson : java.util.List[String]
  = dependsOnModuleNodeList.map(x =>
    s"""{  "name" : "${x.name}", "moduleType": "${x.moduleType}"}""").asJava

}

object ModuleNode {
  /**
   * Reads the type attribute the same way the constructor does. A text with no matching constant
   * fails in valueOf, while a known constant without a case here, such as VUE, reaches the last
   * case and throws RuntimeException.
   */
  def get(node: XmlNode, groupName: String): ModuleNode = ModuleType.valueOf((node \ "@type").text.trim) match {
    case ModuleType.DATA => new DataModuleNode(node, groupName)
    case ModuleType.MONGO => new MongoModuleNode(node, groupName)
    case ModuleType.SLICK => new SlickModuleNode(node, groupName)
    case ModuleType.SEARCH => new SearchModuleNode(node,groupName)
    case ModuleType.FLOW => new FlowModuleNode(node, groupName)
    case ModuleType.PROCESS => new ProcessModuleNode(node, groupName)
    case ModuleType.STREAM => new StreamModuleNode(node, groupName)
    case ModuleType.DOMAIN => new DomainModuleNode(node, groupName)
    case ModuleType.QUERY => new QueryModuleNode(node, groupName)
    case ModuleType.SCRIPT => new ScriptModuleNode(node, groupName)
    case ModuleType.PLAY => new PlayModuleNode(node, groupName)
    case ModuleType.VIEW => new ViewModuleNode(node, groupName)
    case moduleType => throw new RuntimeException(s"module type $moduleType not yet implemented")
  }
}

/**
 * View module kind; its lang file uses the kview extension and it keeps a public web directory.
 */
class ViewModuleNode(node: XmlNode, groupName: String)
  extends ModuleNode(node, groupName) {

  /**
   * Same directory that deleteModule removes at its end.
   */
  def adsRootKDir: String = ProjectHome.kDir + "/" + groupName + "/" + name

  // relative to the public dir in project Home
  def publicDirFragment : String = s"""public/$myModelName/modules/$groupName/$name"""

  /**
   * Page name returned as the entry point of the public directory.
   */
  def publicFacingPageName : String = "index.html"

  override val langExtn = "kview"

  /**
   * Starter view source: one section with a Home view, a Root layout at '/', a Home page at
   * 'home', and a redirect from the empty path to Root.Home.
   */
  override val initLangFileContent =
    s"""module $name ($name)
       |route "$name"
       |
       |section $name {
       |	view Home
       |
       |	layout Root ('/') slot(default)  {
       |		page Home('home') view(^default=Home)
       |		redirect ("") to Root.Home
       |	}
       |}
     """.stripMargin

  /**
   * Both name and route start as the module name.
   */
  val initXmlFileContent =
    s"""<?xml version="1.0" encoding="UTF-8"?>
       |<!DOCTYPE view-module SYSTEM "smile-view.dtd">
       |<view-module name="$name" route="$name" >
       |</view-module>""".stripMargin

  /**
   * IO.write replaces the XML file even without clean, so clean only matters when the generator
   * throws: the old XML file is then already gone instead of staying in place.
   */
  def prepare(log: Logger, clean : Boolean): Unit = {
    log.debug("calling prepare of ------ " + name)

    if (clean) {
      IO.delete(new File(xmlFileName))
    }
    val xmlContent: String = new ViewXmlGenerator(langFileName).toSmile
    log.debug("xml content as follows :")
    log.debug(xmlContent)
    IO.write(new File(xmlFileName), xmlContent)

    // The reader has to reload before generate asks it for this module's root node, so prepare
    // runs first.
    ViewModuleReader.reload(this)
  }

  def generate(log: Logger, clean : Boolean): Unit = {
    // delete all the generated sources from genDir
    val genDirFile = new File(genDir)
    // File.listFiles returns null for a missing directory, hence the exists check. Unlike the
    // other kinds, this deletes plain files directly in src-gen as well as subdirectories.
    if (genDirFile.exists()) genDirFile.listFiles.foreach(IO.delete)

    new ViewModuleCodeGen(ViewModuleReader.getViewModuleRootNode(name), log, clean).generate()
  }

}

/**
 * Data module kind, lang extension kdata; creation adds no files beyond the standard ones.
 */
class DataModuleNode(node: XmlNode, groupName: String)
  extends ModuleNode(node, groupName) {

  val langExtn = "kdata"

  // todo: if file not exist then dont clean it.
  def prepare(log: Logger, clean : Boolean) {
    log.debug("calling prepare of " + name)
    if (clean) {
      IO.delete(new File(xmlFileName))
    }

    val xmlContent: String = new DataXmlGenerator(langFileName).toSmile()
    log.debug("xml content as follows :")
    log.debug(xmlContent)
    IO.write(new File(xmlFileName), xmlContent)

    DataModuleReader.reload(this)
  }

  /**
   * Only subdirectories of src-gen are deleted, so plain files directly in src-gen survive the
   * regeneration.
   */
  def generate(log: Logger, clean : Boolean) {
    // delete all the generated sources from genDir
    IO.listFiles(new File(genDir)).filter(_.isDirectory).foreach(IO.delete)

    new DataModuleCodeGen(DataModuleReader.getDataModuleRootNode(name), log, clean).generate
  }

  /**
   * Empty data-module shell with doc and code elements.
   */
  val initXmlFileContent =
    s"""<?xml version="1.0" encoding="UTF-8"?>
        |<!DOCTYPE data-module SYSTEM "smile-data.dtd">
        |<data-module name="$name">
        |<doc></doc>
        |<code></code>
        |</data-module>""".stripMargin

}

/**
 * Mongo module kind; creation writes connection defaults into the conf file.
 */
class MongoModuleNode(node: XmlNode, groupName: String)
    extends ModuleNode(node, groupName) {

  val langExtn = "kmongo"

  def prepare(log: Logger, clean : Boolean) {
    log.debug("calling prepare of " + name)
    if (clean) IO.delete(new File(xmlFileName))

    val xmlContent: String = new MongoXmlGenerator(langFileName).toSmile
    log.debug("xml content as follows :")
    log.debug(xmlContent)
    IO.write(new File(xmlFileName), xmlContent)

    MongoModuleReader.reload(this)
  }

  def generate(log: Logger, clean : Boolean) {
    // delete all the generated sources from genDir
    IO.listFiles(new File(genDir)).filter(_.isDirectory).foreach(IO.delete)

    new MongoModuleCodeGen(MongoModuleReader.getMongoModuleRootNode(name),log, clean).generate()
  }

  /**
   * Overwrites the empty conf file touched by createStandardModule. Example: module Orders gets
   * dbName "orders" on localhost port 27017.
   */
  override def moduleSpecificCreate(log: Logger): Unit = {
    val contents =
      s"""host="localhost"
          |port=27017
          |dbName="${name.toLowerCase()}"
          |
          |""".stripMargin

    IO.write(new File(fqModuleConfFileName), contents)
  }

  val initXmlFileContent =
    s"""<?xml version="1.0" encoding="UTF-8"?>
        |<!DOCTYPE mongo-module SYSTEM "smile-mongo.dtd">
        |<mongo-module name="$name">
        	|<doc></doc>
        	|<code></code>
        |</mongo-module>""".stripMargin
}

/**
 * Slick module kind; creation writes JDBC defaults and migration directories.
 */
class SlickModuleNode (node: XmlNode, groupName: String)
  extends ModuleNode(node, groupName) {

  val langExtn = "kslick"

  def prepare(log: Logger, clean : Boolean) {
    log.debug("calling prepare of " + name)
    if (clean) {
      IO.delete(new File(xmlFileName))
    }

    val xmlContent: String = new SlickXmlGenerator(langFileName).toSmile()
    log.debug("xml content as follows :")
    log.debug(xmlContent)
    IO.write(new File(xmlFileName), xmlContent)

    SlickModuleReader.reload(this)
  }

  def generate(log: Logger, clean : Boolean) {
    // delete all the generated sources from genDir
    IO.listFiles(new File(genDir)).filter(_.isDirectory).foreach(IO.delete)
    new SlickModuleCodeGen(SlickModuleReader.getSlickModuleRootNode(name),log, clean).generate()
  }

  /**
   * Writes MySQL connection defaults, with the lowercased module name as the database in the URL.
   */
  override def moduleSpecificCreate(log: Logger): Unit = {
    val contents =
      s"""slickDriver="slick.jdbc.MySQLProfile"
          |jdbcDriver="com.mysql.cj.jdbc.Driver"
          |prePrepareJdbcDriver="com.mysql.cj.jdbc.Driver"
          |url="jdbc:mysql://localhost:3306/${name.toLowerCase()}?autoReconnect=true&useSSL=false&serverTimezone=UTC&nullNamePatternMatchesAll=true"
          |username="root"
          |password="root"
          |""".stripMargin

    IO.write(new File(fqModuleConfFileName), contents)

    // mkdir creates only the last level; confDir and srcDir already exist because
    // createStandardModule made them before calling this hook.
    new File(confDir + "/migration").mkdir()
    new File(srcDir + "/migration").mkdir()
  }

    val initXmlFileContent =
    s"""<?xml version="1.0" encoding="UTF-8"?>
        |<!DOCTYPE slick-module SYSTEM "smile-slick.dtd">
        |<slick-module name="$name" >
        |<doc></doc>
        |<code></code>
        |</slick-module>""".stripMargin

}

/**
 * Search module kind; its conf defaults use the same host, port and dbName keys as the Mongo kind.
 */
class SearchModuleNode (node: XmlNode, groupName: String)
  extends ModuleNode(node, groupName) {

  val langExtn = "ksearch"

  def prepare(log: Logger, clean : Boolean) {
    log.debug("calling prepare of " + name)
    if (clean) {
      IO.delete(new File(xmlFileName))
    }

    val xmlContent: String = new SearchXmlGenerator(langFileName).toSmile
    log.debug("xml content as follows :")
    log.debug(xmlContent)
    IO.write(new File(xmlFileName), xmlContent)

    SearchModuleReader.reload(this)
  }

  def generate(log: Logger, clean : Boolean) {
    // delete all the generated sources from genDir
    IO.listFiles(new File(genDir)).filter(_.isDirectory).foreach(IO.delete)
    new SearchModuleCodeGen(SearchModuleReader.getSearchModuleRootNode(name),log, clean).generate()
  }

  /**
   * Example: module Catalog gets dbName "catalog" in its conf file.
   */
  override def moduleSpecificCreate(log: Logger): Unit = {
    val contents =
      s"""host="localhost"
         |port=27017
         |dbName="${name.toLowerCase()}"
         |
          |""".stripMargin

    IO.write(new File(fqModuleConfFileName), contents)
  }

  val initXmlFileContent =
    s"""<?xml version="1.0" encoding="UTF-8"?>
       |<!DOCTYPE search-module SYSTEM "smile-search.dtd">
       |<search-module name="$name">
       |<doc></doc>
       |<code></code>
       |</search-module>""".stripMargin

}

/**
 * Flow module kind, which also exposes binder class names.
 */
class FlowModuleNode (node: XmlNode, @BeanProperty groupName: String)
  extends ModuleNode(node, groupName) {

  val langExtn = "kflow"

  /**
   * Example: module orders in com.acme.orders gives com.acme.orders.AbstractOrdersBinder; the
   * plain binder below is com.acme.orders.OrdersBinder.
   */
  @BeanProperty
  lazy val fqAbstractBinderClassName: String = packageName + ".Abstract" + name.capitalize + "Binder"

  @BeanProperty
  lazy val fqBinderClassName: String = packageName + "." + name.capitalize + "Binder"

  def prepare(log: Logger, clean : Boolean) {
    log.debug("calling prepare of " + name)
    if (clean) {
      IO.delete(new File(xmlFileName))
    }

    val xmlContent: String = new FlowXmlGenerator(langFileName).toSmile()
    log.debug("xml content as follows :")
    log.debug(xmlContent)
    IO.write(new File(xmlFileName), xmlContent)


    FlowModuleReader.reload(this)
  }

  /**
   * Runs two generators in turn, code first and then JSON, each given the root node fetched from
   * the reader.
   */
  def generate(log: Logger, clean : Boolean) {
    // delete all the generated sources from genDir
    IO.listFiles(new File(genDir)).filter(_.isDirectory).foreach(IO.delete)
    new FlowModuleCodeGen(FlowModuleReader.getFlowModuleRootNode(name),log, clean).generate()

    new FlowModuleJsonGen(FlowModuleReader.getFlowModuleRootNode(name),log, clean).generate()
  }

  val initXmlFileContent =
    s"""<?xml version="1.0" encoding="UTF-8"?>
       |<!DOCTYPE flow-module SYSTEM "smile-flow.dtd">
       |<flow-module name="$name">
       |<doc></doc>
       |<code></code>
       |</flow-module>""".stripMargin

}

/**
 * Process module kind; prepare also writes a temporal XML file beside the module XML.
 */
class ProcessModuleNode (node: XmlNode, @BeanProperty groupName: String)
  extends ModuleNode(node, groupName) {

  val langExtn = "kprocess"

  @BeanProperty
  lazy val fqAbstractBinderClassName: String = packageName + ".Abstract" + name.capitalize + "Binder"

  @BeanProperty
  lazy val fqBinderClassName: String = packageName + "." + name.capitalize + "Binder"

  def prepare(log: Logger, clean : Boolean) {
    log.debug("calling prepare of " + name)
    if (clean) {
      IO.delete(new File(xmlFileName))
    }

    val xmlContent: String = new ProcessXmlGenerator(langFileName).toSmile()
    log.debug("xml content as follows :")
    log.debug(xmlContent)
    IO.write(new File(xmlFileName), xmlContent)

    // write temporal xml
    val temporalFileName = confDir + s"""/$name.temporal.xml"""
    IO.delete(new File(temporalFileName))

    val temporalXmlContent: String = new TemporalEventXmlGenerator(langFileName, packageName).toSmile
    IO.write(new File(temporalFileName), temporalXmlContent)

    // Reloaded only after both XML files are written.
    ProcessModuleReader.reload(this)
  }

  def generate(log: Logger, clean : Boolean) {
    // delete all the generated sources from genDir
    IO.listFiles(new File(genDir)).filter(_.isDirectory).foreach(IO.delete)

    new ProcessModuleCodeGen(ProcessModuleReader.getProcessModuleRootNode(name), log, clean).generate()
  }

  val initXmlFileContent =
    s"""<?xml version="1.0" encoding="UTF-8"?>
        |<!DOCTYPE process-module SYSTEM "smile-process.dtd">
        |<process-module name="$name">
        |<doc></doc>
        |<code></code>
        |</process-module>""".stripMargin

}

/**
 * Stream module kind; its starting XML has no code element, unlike the other kinds.
 */
class StreamModuleNode (node: XmlNode, groupName: String)
  extends ModuleNode(node, groupName) {

  val langExtn = "kstream"

  @BeanProperty
  lazy val fqAbstractBinderClassName: String = packageName + ".Abstract" + name.capitalize + "Binder"

  @BeanProperty
  lazy val fqBinderClassName: String = packageName + "." + name.capitalize + "Binder"

  def prepare(log: Logger, clean : Boolean) {
    log.debug("calling prepare of " + name)
    if (clean) {
      IO.delete(new File(xmlFileName))
    }

    val xmlContent: String = new StreamXmlGenerator(langFileName).toSmile
    log.debug("xml content as follows :")
    log.debug(xmlContent)
    IO.write(new File(xmlFileName), xmlContent)

    StreamModuleReader.reload(this)
  }

  def generate(log: Logger, clean : Boolean) {
    // delete all the generated sources from genDir
    IO.listFiles(new File(genDir)).filter(_.isDirectory).foreach(IO.delete)
    new StreamModuleCodeGen(StreamModuleReader.getStreamModuleRootNode(name),log, clean).generate()
  }

  val initXmlFileContent =
    s"""<?xml version="1.0" encoding="UTF-8"?>
        |<!DOCTYPE stream-module SYSTEM "smile-stream.dtd">
        |<stream-module name="$name">
        |<doc></doc>
        |</stream-module>""".stripMargin

  /**
   * The store database name comes from the project model name, e.g. "<model>-event-store", not
   * from the module name; replication and read-only settings are written commented out.
   */
  override def moduleSpecificCreate(log: Logger): Unit = {
    val contents =
      s"""store.host="localhost"
          |store.port=27017
          |store.dbName="${ProjectHome.modelName}-event-store"
          |
          |//the following should be true if the events are not generated by this application
          |//readOnly=true
          |// For replication
          |//replication.run=true
          |//replication.autoUpdateMinInterval=5000
          |//replication.autoUpdateMaxInterval=60000
          |//replication.autoUpdateStepInterval=2000
          |//replication.autoUpdateReplayMax=100
          |//the following are for replication related properties
          |//above readOnly must be true for replication
          |//source.store.host="remote-host"
          |//source.store.port=27017
          |//source.store.dbName="${ProjectHome.modelName}-event-store"
          |""".stripMargin

    IO.write(new File(fqModuleConfFileName), contents)

  }

}

/**
 * Domain module kind, with the same binder naming as the flow kind.
 */
class DomainModuleNode (node: XmlNode, @BeanProperty groupName: String)
  extends ModuleNode(node, groupName) {

  val langExtn = "kdomain"

  @BeanProperty
  lazy val fqAbstractBinderClassName: String = packageName + ".Abstract" + name.capitalize + "Binder"

  @BeanProperty
  lazy val fqBinderClassName: String = packageName + "." + name.capitalize + "Binder"

  def prepare(log: Logger, clean : Boolean) {
    log.debug("calling prepare of " + name)
    if (clean) {
      IO.delete(new File(xmlFileName))
    }

    val xmlContent: String = new DomainXmlGenerator(langFileName).toSmile()
    log.debug("xml content as follows :")
    log.debug(xmlContent)
    IO.write(new File(xmlFileName), xmlContent)

    DomainModuleReader.reload(this)
  }

  def generate(log: Logger, clean : Boolean) {
    // delete all the generated sources from genDir
    IO.listFiles(new File(genDir)).filter(_.isDirectory).foreach(IO.delete)
    new DomainModuleCodeGen(DomainModuleReader.getDomainModuleRootNode(name), log, clean).generate()
  }

  val initXmlFileContent =
    s"""<?xml version="1.0" encoding="UTF-8"?>
        |<!DOCTYPE domain-module SYSTEM "smile-domain.dtd">
        |<domain-module name="$name">
        	| <doc></doc>
        	| <code></code>
        |</domain-module>""".stripMargin

}

/**
 * Query module kind; creation writes a conf file of commented projection settings.
 */
class QueryModuleNode (node: XmlNode, groupName: String)
  extends ModuleNode(node, groupName) {

  val langExtn = "kquery"

  @BeanProperty
  lazy val fqAbstractBinderClassName: String = packageName + ".Abstract" + name.capitalize + "Binder"

  @BeanProperty
  lazy val fqBinderClassName: String = packageName + "." + name.capitalize + "Binder"

  def prepare(log: Logger, clean : Boolean) {
    log.debug("calling prepare of " + name)
    if (clean) {
      IO.delete(new File(xmlFileName))
    }

    val xmlContent: String = new QueryXmlGenerator(langFileName).toSmile()
    log.debug("xml content as follows :")
    log.debug(xmlContent)
    IO.write(new File(xmlFileName), xmlContent)

    QueryModuleReader.reload(this)
  }

  def generate(log: Logger, clean : Boolean) {
    // delete all the generated sources from genDir
    IO.listFiles(new File(genDir)).filter(_.isDirectory).foreach(IO.delete)
    new QueryModuleCodeGen(QueryModuleReader.getQueryModuleRootNode(name),log, clean).generate()
  }

  val initXmlFileContent =
    s"""<?xml version="1.0" encoding="UTF-8"?>
        |<!DOCTYPE query-module SYSTEM "smile-query.dtd">
        |<query-module name="$name">
        |<doc></doc>
        |<code></code>
        |</query-module>""".stripMargin

  /**
   * Every line written is commented out; <projectionName> is left for the user to fill in.
   */
  override def moduleSpecificCreate(log: Logger): Unit = {
    val contents =
      """// projection.<projectionName>.autoUpdateMinInterval=500
          |// projection.<projectionName>.autoUpdateMaxInterval=500
          |// projection.<projectionName>.autoUpdateStepInterval=0
          |
          |""".stripMargin

    IO.write(new File(fqModuleConfFileName), contents)

  }

}

/**
 * Script module kind; unlike the others, its prepare does not log the generated XML.
 */
class ScriptModuleNode (node: XmlNode, groupName: String)
  extends ModuleNode(node, groupName) {

  val langExtn = "kscript"

  /**
   * Example: module tools in com.acme.tools gives com.acme.tools.ToolsMetaData.
   */
  @BeanProperty
  lazy val fqMetaDataClassName: String = packageName + "." + name.capitalize + "MetaData"

  def prepare(log: Logger, clean : Boolean) {
    log.debug("calling prepare of " + name)
    if (clean) {
      IO.delete(new File(xmlFileName))
    }

    val xmlContent: String = new ScriptXmlGenerator(langFileName).toSmile
    IO.write(new File(xmlFileName), xmlContent)

    ScriptModuleReader.reload(this)
  }

  def generate(log: Logger, clean : Boolean) {
    // delete all the generated sources from genDir
    IO.listFiles(new File(genDir)).filter(_.isDirectory).foreach(IO.delete)
    new ScriptModuleCodeGen(ScriptModuleReader.getScriptModuleRootNode(name), log, clean).generate()
  }

  val initXmlFileContent =
    s"""<?xml version="1.0" encoding="UTF-8"?>
        |<!DOCTYPE script-module SYSTEM "smile-script.dtd">
        |<script-module name="$name">
        	|<doc></doc>
        	|<code></code>
        |</script-module>""".stripMargin

}

/**
 * Play module kind, whose sources live under app and which owns a routes file and an Application
 * controller.
 */
class PlayModuleNode (node: XmlNode, groupName: String)
  extends ModuleNode(node, groupName) {

  val langExtn = "kplay"

  // play module has a different location for source files
  override def srcDir : String =  mainModuleDir + "/app"

  /**
   * Example: module Web uses conf/web.routes.
   */
  val fqRouteFileName: String = confDir + "/" + name.toLowerCase() + ".routes"

  lazy val fqApplicationControllerClassName: String = packageName + ".controllers.Application"

  /**
   * The route here is the lowercased name, while initXmlFileContent keeps the name as given.
   */
  override val initLangFileContent =
    s"""module $name ($name)
        |route "${name.toLowerCase()}"
     """.stripMargin

  /**
   * Writes the routes file and the controller before overwriting the conf file with a commented
   * swagger setting.
   */
  override def moduleSpecificCreate(log: Logger): Unit = {
    generateRouteFile()
    generateApplicationController()

    val contents =
      """//swagger.visible=["Sample", "Other"] if not provided, then every swagger elements are visible; empty list will make nothing visible
          |""".stripMargin

    IO.write(new File(fqModuleConfFileName), contents)
  }

  /**
   * Returns without writing if the controller file already exists, so user edits are kept;
   * otherwise it renders the applicationControllerFileMain template from play.txt with the helper
   * and this node as attributes.
   */
  private def generateApplicationController(): Unit = {
    val helper: ClassGenHelper = new ClassGenHelper(fqApplicationControllerClassName, srcDir)
    if (helper.fileExists) return // do not override
    val template: StringTemplate = ClassGenHelper.getTemplate("play.txt", "applicationControllerFileMain")
    template.setAttribute("helper", helper)
    template.setAttribute("playModuleNode", this)
    helper.writeToFile(template.toString)
  }

  /**
   * Always overwrites the routes file. Example: package com.acme.web gives a line mapping GET / to
   * com.acme.web.controllers.Application.index, three line breaks, then the marker line whose text
   * says to leave everything below it alone.
   */
  def generateRouteFile(): Unit = {
    val marker = "#smile - dont edit anything below."
    val initialContent =
      s"""GET     /          ${packageName}.controllers.Application.index"""
    val totalContent =  initialContent + ("\n" * 3) + marker
    IO.write(new File(fqRouteFileName), totalContent)
  }

  /**
   * Same XML rebuild as the other kinds, followed by a reload of the Play reader.
   */
  def prepare(log: Logger, clean : Boolean) {
    log.debug("calling prepare of " + name)
    if (clean) {
      IO.delete(new File(xmlFileName))
    }
    val xmlContent: String = new PlayXmlGenerator(langFileName).toSmile
    log.debug("xml content as follows :")
    log.debug(xmlContent)
    IO.write(new File(xmlFileName), xmlContent)

    PlayModuleReader.reload(this)
  }

  def generate(log: Logger, clean : Boolean) {
    // delete all the generated sources from genDir
    IO.listFiles(new File(genDir)).filter(_.isDirectory).foreach(IO.delete)
    // Code generation reads the root node that the reload in prepare stored in the reader.
    new PlayModuleCodeGen(PlayModuleReader.getPlayModuleRootNode(name), log, clean).generate()
  }

  /**
   * Starts with the route set to the module name and custom-auth off.
   */
  val initXmlFileContent =
    s"""<?xml version="1.0" encoding="UTF-8"?>
        |<!DOCTYPE play-module SYSTEM "smile-play.dtd">
        |<play-module name="$name" route="$name" custom-auth="false">
        |<doc></doc>
        |<code></code>
        |</play-module>""".stripMargin

}
