package com.veltetro.relax.gen.vue

import java.io.File
import java.util

import com.veltetro.Relax._
import com.veltetro.relax.gen.vue.VueTextContent._
import com.veltetro.relax.reader.data.{CompositeNode, EnumNode}
import com.veltetro.relax.reader.vue._
import com.veltetro.relax.util.ClassGenHelper
import com.veltetro.relax.util.ClassGenHelper.getTemplate
import com.veltetro.relax.xml.Utils._
import org.antlr.stringtemplate.StringTemplate
import sbt.IO._
import sbt.Logger

import scala.collection.JavaConversions._
import scala.collection.JavaConverters._

/**
  * The main driver class for code generation.
  *
  * @param vueModuleRootNode root node of the syntax tree.
  * @param logger sbt logger
  * @param clean is it clean operation
  */
class VueModuleCodeGen(vueModuleRootNode: VueModuleRootNode, logger: Logger, clean: Boolean) {
  private val vueModuleNode = vueModuleRootNode.vueModuleNode

  /**
    * This is the main code generation method. It also calls other code generation classes
    * for specialized responsibilities such as generating model objects,
    * generating getters etc.
    */
  def generate(): Unit = {

    // shell page, main vue, global js and router js only when a route is present
    if (vueModuleRootNode.routePresent) {
      // These four files are produced only when the module declares a route.
      generateShellPage()
      generateMainVue()
      generateGlobalJs()
      generateRouterJs()
    }
    // Fragment files are produced whether or not a route is present.
    generateFragmentFiles()

    //generate action classes
    vueModuleRootNode.actionsNodeList.foreach(x => new VueActionsCodeGenerator(x).generate())

    //generate enum classes
    vueModuleRootNode.enumNodeList.foreach(x => new VueEnumCodeGenerator(x).generate())

    //generate data classes
    vueModuleRootNode.stateAndDataNodeList.foreach(x => new VueDataStateCodeGenerator(x).generate())

    //generate getter classes
    vueModuleRootNode.mayBeStoreNode.map(_.gettersNodeList.toList).getOrElse(List()).foreach(x => new VueGettersCodeGenerator(x).generate())

    //generate mutation classes
    vueModuleRootNode.mayBeStoreNode.map(_.mutationsNodeList.toList).getOrElse(List()).foreach(x => new VueMutationsCodeGenerator(x).generate())

    //generate store class.
    vueModuleRootNode.mayBeStoreNode.foreach(x => new VueStoreCodeGenerator(x).generateClean())

    //generate stateinit classes once.
    vueModuleRootNode.mayBeStoreNode.foreach(x => new VueStateInitCodeGenerator(x.stateNode).generate())

    //generate event bus classes
    vueModuleRootNode.busNodes.foreach(x => new VueEventBusCodeGenerator(x).generateClean())

    //Generate backend service/enum/composite classes
    generateBackendClasses()
  }

  /**
    * Generate globaljs file. The template gets the root nodes of all
    * transitively dependent vue modules.
    */
  def generateGlobalJs(): Unit = {
    // The global js file has no existence check, so it is overwritten on every generate and hand
    // edits to it are lost.
    val file = new File(vueModuleNode.fqGlobalJsName)
    val template: StringTemplate = getTemplate("vue.txt", "globalJsMain")
    template.setAttribute("vueModuleRootNode", vueModuleRootNode)

    //List of parent vue modules
    val dependentVueModuleNodes = vueModuleNode.transitiveDependsOnModuleNodeList.filter(_.isVueModule)
    // Only dependencies flagged isVueModule are kept. Each one is re-read by name through
    // VueModuleReader so the template receives full root nodes rather than module nodes.
    val dependentVueModuleNodeList =
      dependentVueModuleNodes.map(x => VueModuleReader.getVueModuleRootNode(x.name)).asJava

    template.setAttribute("dependentVueModuleNodeList", dependentVueModuleNodeList)

    val content = template.toString
    write(file, content)
  }

  /**
    * Generate main.vue file (initial stub) only if it doesn't exists.
    */
  def generateMainVue(): Unit = {
    val file = new File(vueModuleNode.fqMainVuePageName)
    // An existing main.vue is left untouched so user changes to the stub survive regeneration.
    if (file.exists()) {
      return
    }
    val template: StringTemplate = getTemplate("vue.txt", "mainVueMain")
    template.setAttribute("vueModuleRootNode", vueModuleRootNode)
    val content = template.toString
    write(file, content)
  }

  /**
    * Generate Backend client service stubs in the gen directory.
    * Generate Enum classes used in backend service params and returns
    * Generate Composite classes used in backend service params and returns
    *
    * The composite and enum classes referred to by all backend services of the module
    * are collected at module level, de-duplicated by fully qualified name and generated once.
    */
  def generateBackendClasses(): Unit = {
    //generate Service classes
    vueModuleRootNode.backendNodeList.foreach(backendNode => generateBackendScalaFile(backendNode))

    //Collect enum nodes used in service's params and returns from all services in the module
    val enumNodes = vueModuleRootNode.backendNodeList.flatMap(_.referringEnumNodeList)
      .groupBy(_.fqName).values.toList.map(_.head)
    // Enums are de-duplicated by fqName, and the first node met for each name wins. Since groupBy
    // yields a Map, the order in which the classes are written follows no declaration order.
    enumNodes.foreach(enumNode => generateBackendEnumClass(enumNode))

    //Collect composite nodes used in service's params and returns from all services in the module
    val compositeNodes = vueModuleRootNode.backendNodeList.flatMap(_.referringCompositeNodeList)
      .groupBy(_.fqName).values.toList.map(_.head)
    // Composites are de-duplicated by fqName like the enums, so a composite shared by several
    // services is written once. Output order is likewise unspecified.
    compositeNodes.foreach(compositeNode => generateBackendCompositeClass(compositeNode))
  }

  def generateBackendScalaFile(backendNode: BackendNode): Unit = {
    // Backend service stubs go to genDir and are overwritten on each generate.
    val helper = new ClassGenHelper(backendNode.fqScalaServiceClassName, vueModuleNode.genDir)
    val template: StringTemplate = getTemplate("scalajs.txt", "backendScalaServiceMain")
    template.setAttribute("helper", helper)
    template.setAttribute("backendNode", backendNode)
    helper.writeToFile(template.toString)
  }

  def generateBackendEnumClass(enumNode: EnumNode): Unit = {
    // LinkedHashMap keeps the enum values in declaration order for the template. A repeated name
    // replaces the earlier value but keeps the earlier position.
    val nameValueMap: util.Map[String, String] = new util.LinkedHashMap[String, String]()
    enumNode.enumValueNodes.foreach(x => nameValueMap.put(x.name, x.value))

    val helper = new ClassGenHelper(enumNode.scalaJsFqClassName, vueModuleNode.genDir)
    val template: StringTemplate = getTemplate("scalajs.txt", "enumMain")
    template.setAttribute("helper", helper)
    template.setAttribute("enumNode", enumNode)
    template.setAttribute("nameValueMap", nameValueMap)
    helper.writeToFile(template.toString)
  }

  def generateBackendCompositeClass(compositeNode: CompositeNode): Unit = {
    val helper = new ClassGenHelper(compositeNode.scalaJsFqClassName, vueModuleNode.genDir)
    val template: StringTemplate = getTemplate("scalajs.txt", "compositeMain")
    template.setAttribute("helper", helper)
    template.setAttribute("compositeNode", compositeNode)
    // Each property is passed as a "name,typeName" string, e.g. "id,Int", for toStringCode to
    // build the toString body.
    template.setAttribute("toStringCodeFragment", toStringCode(compositeNode.propertyNodes.toList.map(x => x.name + "," + x.typeName)))
    helper.writeToFile(template.toString)
  }

  def generateShellPage(): Unit = {
    val file = new File(vueModuleNode.fqShellPageName)
    // The shell page is written only when missing, so an edited page is never replaced.
    if (file.notExists) {
      write(file, shellPageContent(vueModuleNode))
    }
  }

  def generateRouterJs(): Unit = {
    val routerJsFile = new File(vueModuleNode.fqRouterJsFileName)
    // The router js is created once. Later route changes are not written into an existing file.
    if (routerJsFile.notExists) {
      write(routerJsFile, routeJsContent(vueModuleNode))
    }
  }

  /**
    * Generate js, html files specified in fragments
    */
  def generateFragmentFiles(): Unit = {
    //Create JS files
    vueModuleRootNode.fragmentList.filter(_.isJs).foreach { fragmentNode =>
      val file = new File(fragmentNode.fqFileName)
      if (file.notExists) {
        // A missing JS fragment is created as an empty file, and an existing one is never changed.
        touch(file)
      }
    }

    //Create Template html files
    vueModuleRootNode.fragmentList.filter(_.isHtml).foreach { fragmentNode =>
      val file = new File(fragmentNode.fqFileName)
      // HTML fragments get template content only on first creation. Renaming the file yields a new
      // template id on the next run.
      if (file.notExists) {

        // Strips only the last extension, so "user-card.html" gives "user-card" and "a.b.html"
        // gives "a.b". A name without a dot is used whole. The result is lowercased to form the
        // template id, so "UserCard.html" gives "usercard".
        val justFileName = if (file.getName.contains('.')) file.getName.substring(0, file.getName.lastIndexOf('.')) else file.getName
        val templateId = justFileName.toLowerCase
        val componentName = fragmentNode.name
        val template = componentTemplateContent(vueModuleRootNode, templateId, componentName)
        write(file, template)
      }
    }
  }

  /**
    * Generate code for scala interface to vuex actions as scalajs facade as well as call objects to call them
    *
    * @param actionsNode vuex actions node
    */
  class VueActionsCodeGenerator(actionsNode: VueActionsNode) {
    def generate(): Unit = {
      generateSrc()
      generateSrcGen()
    }

    /**
      * Generate actions class that facilitates implementation as scalajs facede for typescript code (js package).
      * Do this (write to file) only if the file doesn't exits.
      */
    def generateSrc(): Unit = {
      val helper = new ClassGenHelper(actionsNode.fqCodeClassName, vueModuleNode.srcDir)
      // Files in srcDir are written once and then belong to the user. The matching gen class is
      // rewritten every time.
      if (helper.fileExists) { /** Do Nothing */ } else {
        val template: StringTemplate = getTemplate("vue.txt", "actionsImpl")
        template.setAttribute("helper", helper)
        template.setAttribute("actionsNode", actionsNode)
        helper.writeToFile(template.toString)
      }
    }

    /**
      * Generate actions class that facilitates action calls to vuexstore
      */
    def generateSrcGen(): Unit = {

      // Written to genDir with no existence check, so it is overwritten on every run.
      val helper = new ClassGenHelper(actionsNode.fqClassName, vueModuleNode.genDir)
      val template: StringTemplate = getTemplate("vue.txt", "actionsCall")
      template.setAttribute("helper", helper)
      template.setAttribute("actionsNode", actionsNode)
      helper.writeToFile(template.toString)
    }

  }

  /**
    * Generate the state init class in the source directory, only if it doesn't exist.
    *
    * @param dataNode data(state) node
    */
  class VueStateInitCodeGenerator(dataNode: VueDataNode) {
    def generate(): Unit = {
      val helper = new ClassGenHelper(dataNode.fqInitClassName, vueModuleNode.srcDir)
      // The state init class in srcDir is created once. Only the helper is given to the template,
      // so it does not depend on dataNode contents.
      if (helper.fileExists) { /** Do Nothing */ } else {
        val template: StringTemplate = getTemplate("vue.txt", "stateInit")
        template.setAttribute("helper", helper)
        helper.writeToFile(template.toString)
      }

    }
  }

  /**
    * Generate Enum class
    */
  class VueEnumCodeGenerator(enumNode: VueEnumNode) {
    def generate(): Unit = {
      //Setup name, value map. This is used in the main template to create name/value pair
      val nameValueMap: util.Map[String, String] = new util.LinkedHashMap[String, String]()
      enumNode.enumValueNodes.foreach(x => nameValueMap.put(x.name, x.value))

      val helper = new ClassGenHelper(enumNode.fqClassName, vueModuleNode.genDir)
      val template: StringTemplate = getTemplate("scalajs.txt", "vueEnumMain")
      template.setAttribute("helper", helper)
      template.setAttribute("enumNode", enumNode)
      template.setAttribute("nameValueMap", nameValueMap)
      helper.writeToFile(template.toString)
    }
  }

  class VueDataStateCodeGenerator(dataNode: VueDataNode) {
    def generate(): Unit = {

      // The extension class is generated only for data nodes marked isExtn. The main data class is
      // always regenerated.
      if (dataNode.isExtn) {
        generateExtn()
      }
      generateSrcGen()
    }

    /**
      * Generate extn data classes with methods to manupulate, only if they don't exist.
      */
    def generateExtn(): Unit = {
      val helper = new ClassGenHelper(dataNode.fqExtnClassName, vueModuleNode.srcDir)
      // Skipped when the extension file already exists, so methods added by hand are kept.
      if (helper.fileExists) { /** Do Nothing */ } else {
        val template: StringTemplate = getTemplate("vue.txt", "dataExtn")
        template.setAttribute("helper", helper)
        template.setAttribute("dataNode", dataNode)
        helper.writeToFile(template.toString)
      }
    }

    /**
      * Generate main data class.
      * This will be called on every generate
      */
    def generateSrcGen(): Unit = {
      // The template also receives the module root node, so the data class can refer to
      // module-wide information.
      val helper = new ClassGenHelper(dataNode.fqClassName, vueModuleNode.genDir)
      val template: StringTemplate = getTemplate("vue.txt", "dataMain")
      template.setAttribute("helper", helper)
      template.setAttribute("dataNode", dataNode)
      template.setAttribute("vueModuleRootNode", vueModuleRootNode)
      helper.writeToFile(template.toString)
    }
  }

  /**
    * Generate code for scala interface to vuex getters as well as call objects to call them
    *
    * @param gettersNode vuex getters node
    */
  class VueGettersCodeGenerator(gettersNode: GettersNode) {
    def generate(): Unit = {
      generateSrc()
      generateSrcGen()
    }

    /**
      * Generate getters class that facilitates implementation as scalajs facede for typescript code (js package).
      * Do this (write to file) only if the file doesn't exits.
      */
    def generateSrc(): Unit = {
      val helper = new ClassGenHelper(gettersNode.fqCodeClassName, vueModuleNode.srcDir)
      // The getters implementation is written only when absent, because it is meant to be
      // completed by hand.
      if (helper.fileExists) { /** Do Nothing */ } else {
        val template: StringTemplate = getTemplate("vue.txt", "gettersImpl")
        template.setAttribute("helper", helper)
        template.setAttribute("gettersNode", gettersNode)
        helper.writeToFile(template.toString)
      }
    }

    /**
      * Generate getters class that facilitates getter calls to vuexstore
      */
    def generateSrcGen(): Unit = {
      val helper = new ClassGenHelper(gettersNode.fqClassName, vueModuleNode.genDir)
      val template: StringTemplate = getTemplate("vue.txt", "gettersCall")
      template.setAttribute("helper", helper)
      template.setAttribute("gettersNode", gettersNode)
      helper.writeToFile(template.toString)
    }
  }

  /**
    * Generate code for scala interface to vuex mutations as well as call objects to call them
    *
    * @param mutationsNode vuex mutations node
    */
  class VueMutationsCodeGenerator(mutationsNode: MutationsNode) {
    def generate(): Unit = {
      generateSrc()
      generateSrcGen()
    }

    /**
      * Generate mutations classes as scalajs facade for typescript code (js package).
      * Write to file only if file doesn't exists
      */
    def generateSrc(): Unit = {
      val helper = new ClassGenHelper(mutationsNode.fqCodeClassName, vueModuleNode.srcDir)
      // Like the other srcDir classes, the mutations implementation is created once and not
      // refreshed when mutations change.
      if (helper.fileExists) { /** Do nothing */ } else {
        val template: StringTemplate = getTemplate("vue.txt", "mutationsImpl")
        template.setAttribute("helper", helper)
        template.setAttribute("mutationsNode", mutationsNode)
        helper.writeToFile(template.toString)
      }
    }

    /**
      * Generate mutations class used as the scala caller of vuex mutations
      */
    def generateSrcGen(): Unit = {
      val helper = new ClassGenHelper(mutationsNode.fqClassName, vueModuleNode.genDir)
      val template: StringTemplate = getTemplate("vue.txt", "mutationsCall")
      template.setAttribute("helper", helper)
      template.setAttribute("mutationsNode", mutationsNode)
      helper.writeToFile(template.toString)
    }

  }

  /**
    * Generate code scala interface to vuex store as well as call objects to call them
    *
    * @param storeNode vuex store node
    */
  class VueStoreCodeGenerator(storeNode: StoreNode) {
    /**
      * Generate the store class. It is written on every generate.
      */
    def generateClean(): Unit = {

      // The store class lives in genDir and is regenerated each time.
      val helper = new ClassGenHelper(storeNode.fqClassName, vueModuleNode.genDir)
      val template: StringTemplate = getTemplate("vue.txt", "storeFileMain")
      template.setAttribute("helper", helper)
      template.setAttribute("storeNode", storeNode)
      helper.writeToFile(template.toString)
    }
  }

  /**
    * Generate code for the event bus.
    *
    * @param busNode event bus node
    */
  class VueEventBusCodeGenerator(busNode: BusNode) {
    /**
      * Generate eventbus classes as scalajs facade for typescript code (js package) and the scala caller.
      * It is written on every generate.
      */
    def generateClean(): Unit = {

      // The event bus class is regenerated on every run, so changes to it belong in the template
      // or the bus node.
      val helper = new ClassGenHelper(busNode.fqClassName, vueModuleNode.genDir)
      val template: StringTemplate = getTemplate("vue.txt", "busFileMain")
      template.setAttribute("helper", helper)
      template.setAttribute("busNode", busNode)
      helper.writeToFile(template.toString)
    }
  }

}
