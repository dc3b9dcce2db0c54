/*
 * Generates the TypeScript front-end sources of one view module from a parsed ViewModuleRootNode,
 * inside an sbt build. generate() runs a fixed sequence: privilege XML, view and component stubs,
 * layouts, router, data files, getters and mutations, stores, service groups, actions and new ADS
 * stubs, then a scan for stray files. Files under genDir are rebuilt from view.txt string
 * templates on every run. Files under srcDir and seed-based stubs are written only when absent, so
 * hand edits to them survive. The nested generators read viewModuleRootNode and viewModuleNode
 * from the enclosing instance instead of taking them as parameters.
 */
package com.veltetro.relax.gen.view

import java.io.File

import com.veltetro.Relax._
import com.veltetro.relax.{FileUtils, ProjectHome}
import com.veltetro.relax.reader.ViewModuleNode
import com.veltetro.relax.reader.view._
import com.veltetro.relax.util.ClassGenHelper
import sbt.IO
import sbt.Logger

import scala.collection.JavaConverters._

/**
 * The logger is used only by checkExtraFiles to report stray files.
 */
class ViewModuleCodeGen(viewModuleRootNode: ViewModuleRootNode, logger: Logger, clean: Boolean) {

  /**
   * Supplies srcDir (kept, hand-editable output) and genDir (rewritten output) to every generator
   * below.
   */
  private val viewModuleNode: ViewModuleNode = viewModuleRootNode.viewModuleNode

  /**
   * Each step writes its own files; stubs created here are still on disk when checkExtraFiles runs
   * at the end.
   */
  def generate(): Unit = {
    generatePrivilegeXml()

    //code for every view added under the scope of the view module
    viewModuleRootNode.componentNodeList.asScala.foreach(x => generateViewComponentFile(x))

    // Layout related code
    viewModuleRootNode.mainLayoutNodeList.asScala.flatMap(x => x.meAndDescendants).filter(x => x.isLayout).foreach(x => new ViewLayoutCodeGenerator(x).generate())

    // Router related code
    ViewRouterCodeGenerator.generate()

    //data.ts with all presentation level data and enums
    new ViewDataEnumCodeGenerator().generate()

    //getters and mutations files live under src and are never overwritten:
    //they are generated only when they do not exist yet
    viewModuleRootNode.adsNodeList.asScala.flatMap(x => x.storeNodeList.asScala).foreach(x => new ViewGetterCodeGenerator(x).generateOnce())

    viewModuleRootNode.adsNodeList.asScala.flatMap(x => x.storeNodeList.asScala).foreach(x => new ViewMutationCodeGenerator(x).generateOnce())

    //store/{name}-store.ts and store/{name}-store-support.ts for every ADS node
    viewModuleRootNode.adsNodeList.asScala.foreach(x => generateSpecificStoreNodeCode(x)) //-store.ts

    viewModuleRootNode.adsNodeList.asScala.foreach(x => generateStoreSupportCode(x)) //-store-support.ts

    generateMainStore()

    //server-data.ts with all backend data and enums
    new ViewBackendDataEnumCodeGenerator().generate()

    //one file per service group
    viewModuleRootNode.serviceGroupList.asScala.foreach(x => new ViewBackendServiceGroupCodeGenerator(x).generate())

    // One action file per ADS node under genDir; generateActionExports below then lists all of
    // them in action.ts.
    viewModuleRootNode.adsNodeList.asScala.foreach(x => new ViewActionCodeGenerator(x).generate())

    //action.ts exporting every action file
    generateActionExports()

    // New ADS nodes carry their own code and file path; see generateNewAdsFile.
    viewModuleRootNode.newAdsNodeList.asScala.foreach(x => generateNewAdsFile(x))

    //warn about files which are not backed by any node of the view module
    checkExtraFiles()
  }

  /**
   * Writes newAdsNode.code verbatim; an existing file is left untouched, even if the node's code
   * has changed.
   */
  private def generateNewAdsFile(newAdsNode: NewAdsNode): Unit = {
    val file = new File(newAdsNode.fqFileName)
    //Only when this ADS file does not exist, we create a stub for it
    if (file.notExists) {
      IO.write(file, newAdsNode.code)
    }
  }

  /**
   * Only warns and never deletes. For each of views, layouts and components it compares canonical
   * paths of expected files with regular files on disk. Hidden files and any path containing
   * "/custom/" in any letter case are skipped. For example, srcDir/views/old/Foo.vue with no
   * matching view node is reported, but srcDir/views/Custom/Foo.vue is not.
   */
  private def checkExtraFiles(): Unit = {
    // Canonical paths make "..", relative segments and symlinks compare equal to the listed files;
    // component nodes with isView are expected under views, the others under components.
    val expectedViewFiles = viewModuleRootNode.componentNodeList.asScala.filter(x => x.isView).map(x => x.fqFileName.asFile.getCanonicalPath)
    val existingViewsFiles = (viewModuleNode.srcDir + "/views").asFile.recursiveListFiles.filter(x => x.isFile).filterNot(x => x.isHidden).map(x => x.getCanonicalPath).filterNot(x => x.toLowerCase.contains("/custom/"))
    val extraViewFiles = existingViewsFiles.filterNot(x => expectedViewFiles.contains(x))
    if (extraViewFiles.nonEmpty) {
      logger.warn(
        s"""Extra files present under views:
           |${extraViewFiles.mkString("\n")}
        """.stripMargin)
    }

    val expectedLayoutFiles = viewModuleRootNode.mainLayoutNodeList.asScala.flatMap(x => x.meAndDescendants).filter(x => x.isLayout).map(x => x.fqFileName.asFile.getCanonicalPath)
    val existingLayoutFiles = (viewModuleNode.srcDir + "/layouts").asFile.recursiveListFiles.filter(x => x.isFile).filterNot(x => x.isHidden).map(x => x.getCanonicalPath).filterNot(x => x.toLowerCase.contains("/custom/"))
    val extraLayoutFiles = existingLayoutFiles.filterNot(x => expectedLayoutFiles.contains(x))
    if (extraLayoutFiles.nonEmpty) {
      logger.warn(
        s"""Extra files present under layouts:
           |${extraLayoutFiles.mkString("\n")}
        """.stripMargin)
    }

    val expectedComponentFiles = viewModuleRootNode.componentNodeList.asScala.filterNot(x => x.isView).map(x => x.fqFileName.asFile.getCanonicalPath)
    val existingComponentFiles = (viewModuleNode.srcDir + "/components").asFile.recursiveListFiles.filter(x => x.isFile).filterNot(x => x.isHidden).map(x => x.getCanonicalPath).filterNot(x => x.toLowerCase.contains("/custom/"))
    val extraComponentFiles = existingComponentFiles.filterNot(x => expectedComponentFiles.contains(x))
    if (extraComponentFiles.nonEmpty) {
      logger.warn(
        s"""Extra files present under components:
           |${extraComponentFiles.mkString("\n")}
        """.stripMargin)
    }
  }

  /**
   * Writes nothing when no roles are declared, so a privilege file from an earlier run stays as it
   * was. The app id comes from getName while the file name uses name.
   */
  def generatePrivilegeXml(): Unit = {

    if (!viewModuleRootNode.roleNameList.isEmpty) { //only when roles are declared
      val ret =
        s"""
         |<app id="${viewModuleRootNode.getName}" client="true">
         | ${viewModuleRootNode.roleNameList.map(name => s"""<role name="${name}"/>""").mkString("\n")}
         |</app>
    """.stripMargin
      // RichString from Relax._ supplies asFile and write for the path string.
      RichString(s"${ProjectHome.confDir}/privilege/${viewModuleRootNode.name}.privilege.xml").asFile.write(ret)
    }
  }

  /**
   * Chooses the seed at seedDir/view/<seed>.txt, or DefaultView.txt for views and
   * DefaultComponent.txt for other components when that file is missing. For example, seed "Grid"
   * with no Grid.txt on a view falls back to DefaultView.txt. Existing files are never
   * overwritten.
   */
  private def generateViewComponentFile(viewComponentNode: ViewComponentNode): Unit = {
    val file = new File(viewComponentNode.fqFileName)

    //Only when this file does not exist, we create a stub for it
    if (file.notExists) {

      val seedFile = s"${ProjectHome.seedDir}/view/${viewComponentNode.seed}.txt".asFile
      val theSeedFile = if (seedFile.exists()) {
        seedFile
      } else {
        val defaultSeed = if (viewComponentNode.isView) {
          "DefaultView.txt"
        } else {
          "DefaultComponent.txt"
        }
        s"${ProjectHome.seedDir}/view/${defaultSeed}".asFile
      }
      // String.replace substitutes every "||name||" occurrence, not just the first.
      val content = FileUtils.getContent(theSeedFile).replace("||name||", viewComponentNode.name)
      IO.write(file, content)
    }
  }

  /**
   * Rewrites genDir/data.ts on every run from all ADS nodes.
   */
  class ViewDataEnumCodeGenerator {
    def generate(): Unit = {

      //Step 1: generate data.ts
      val fqFileName = viewModuleNode.genDir + "/data.ts"

      val file = new File(fqFileName)
      val template = ClassGenHelper.getTemplate("view.txt", "adsDataMain")
      template.setAttribute("adsNodeList", viewModuleRootNode.adsNodeList)

      IO.write(file, template.toString)
    }
  }

  class ViewBackendDataEnumCodeGenerator {
    def generate(): Unit = {

      // A composite referenced by several service groups appears once: groupBy fqName keeps the
      // head of each group. For example, two groups both referring to a.B yield one entry. Order
      // follows the resulting Map, not the service group order, and each composite is replaced by
      // its clientDataNode.
      val dataNodeList = viewModuleRootNode.serviceGroupList.asScala.flatMap(x => x.referringCompositeNodeList.asScala).groupBy(_.fqName).map(x => x._2.head).toList.map(x => x.clientDataNode).asJava
      // Enums are deduplicated by fqName the same way, but passed as-is.
      val enumNodeList = viewModuleRootNode.serviceGroupList.asScala.flatMap(x => x.referringEnumNodeList.asScala).groupBy(_.fqName).map(x => x._2.head).toList.asJava

      //Step 1: generate server-data.ts
      val fqFileName = viewModuleNode.genDir + "/server-data.ts"

      val file = new File(fqFileName)
      val template = ClassGenHelper.getTemplate("view.txt", "serverDataMain")
      template.setAttribute("dataNodeList", dataNodeList)
      template.setAttribute("enumNodeList", enumNodeList)
      template.setAttribute("serviceGroupList", viewModuleRootNode.serviceGroupList)

      IO.write(file, template.toString)
    }
  }

  /**
   * Output name comes from tsFileNameFragment under genDir and is overwritten each run.
   */
  class ViewBackendServiceGroupCodeGenerator(serviceGroup: ServiceGroup) {
    def generate(): Unit = {

      //Step 1: generate the service group file
      val fqFileName = viewModuleNode.genDir + "/" + serviceGroup.tsFileNameFragment

      val file = new File(fqFileName)
      val template = ClassGenHelper.getTemplate("view.txt", "serviceGroupMain")
      template.setAttribute("serviceGroup", serviceGroup)

      IO.write(file, template.toString)
    }
  }

  class ViewActionCodeGenerator(adsNode: ADSNode) {
    def generate(): Unit = {

      //Step 1: generate the action file of the ADS node
      val fqFileName = viewModuleNode.genDir + "/" + adsNode.tsActionFileNameFragment

      val file = new File(fqFileName)
      val template = ClassGenHelper.getTemplate("view.txt", "actionSetMain")
      template.setAttribute("adsNode", adsNode)

      IO.write(file, template.toString)
    }
  }

  class ViewGetterCodeGenerator(storeNode: StoreNode) {
    /**
     * Unlike the genDir generators, this writes under srcDir and only when the file is missing, so
     * edited getters are kept.
     */
    def generateOnce() {

      //Step 1: generate getters.ts only once, if not present
      val fqFileName = viewModuleNode.srcDir + "/" + storeNode.gettersFileNameFragment

      val file = new File(fqFileName)
      if (!file.exists()) {
        val template = ClassGenHelper.getTemplate("view.txt", "gettersFileMain")
        template.setAttribute("storeNode", storeNode)

        IO.write(file, template.toString)
      }
    }
  }

  class ViewMutationCodeGenerator(storeNode: StoreNode) {
    /**
     * Same only-once rule as the getters generator, for the mutations file.
     */
    def generateOnce() {

      //Step 1: generate mutations.ts only once, if not present
      val fqFileName = viewModuleNode.srcDir + "/" + storeNode.mutationsFileNameFragment

      val file = new File(fqFileName)
      if (!file.exists()) {
        val template = ClassGenHelper.getTemplate("view.txt", "mutationsFileMain")
        template.setAttribute("storeNode", storeNode)

        IO.write(file, template.toString)
      }
    }
  }

  /**
   * A nested object is initialized on first access, in generate() here, so importPathList is
   * computed once per ViewModuleCodeGen instance.
   */
  object ViewRouterCodeGenerator {
    //import paths of all layouts followed by those of all distinct routed views
    val importPathList: java.util.List[String] = {

      val allNodes = viewModuleRootNode.mainLayoutNodeList.asScala.flatMap(x => x.meAndDescendants)
      val layoutNodes = allNodes.filter(x => x.isLayout)

      val layoutImportPathList = layoutNodes.map(x => x.importPath)

      // A view routed from several layouts yields one import; references are matched by their
      // value.
      val viewFqNames = allNodes.flatMap(x => x.componentNodeList.asScala).filter(x => x.isView).map(x => x.value).distinct

      // Looks up each referenced value against the fqName of view component nodes; .get throws
      // NoSuchElementException when a route names a view that is not declared.
      val viewImportPathList = viewFqNames.map(fqName => viewModuleRootNode.componentNodeList.asScala.filter(x => x.isView).find(x => x.fqName == fqName).get.importPath)

      (layoutImportPathList ++ viewImportPathList).asJava
    }

    /**
     * Rewritten every run; the template receives the root node plus the layout and view import
     * paths.
     */
    def generate(): Unit = {

      //Step 1: generate smile-router.ts
      val fqFileName = s"${viewModuleNode.genDir}/smile-router.ts"

      val file = new File(fqFileName)
      val template = ClassGenHelper.getTemplate("view.txt", "routerMain")
      template.setAttribute("viewModuleRootNode", viewModuleRootNode)
      template.setAttribute("importPathList", importPathList)

      IO.write(file, template.toString)
    }
  }

  class ViewLayoutCodeGenerator(routeElementNode: RouteElementNode) {
    /**
     * Layout stubs live under srcDir, so an edited layout file is never replaced.
     */
    def generate() {
      val fqFileName = viewModuleNode.srcDir + "/" + routeElementNode.fileNameFragment

      //Only when this layout file (under src) does not exist, we create a stub for it
      val file = new File(fqFileName)
      if (!file.exists()) {
        val template = ClassGenHelper.getTemplate("view.txt", "layoutMain")
        template.setAttribute("routeElementNode", routeElementNode)

        IO.write(file, template.toString)
      }
    }
  }

  private def generateSpecificStoreNodeCode(adsNode: ADSNode): Unit = {
    // The lazy val is forced immediately on the next line, so it behaves like a plain val.
    lazy val fqFileName = viewModuleNode.genDir + "/store/" + adsNode.nameLower + "-store.ts"

    val file = new File(fqFileName)
    val template = ClassGenHelper.getTemplate("view.txt", "specificStoreMain")
    template.setAttribute("adsNode", adsNode)

    IO.write(file, template.toString)
  }

  private def generateStoreSupportCode(adsNode: ADSNode): Unit = {
    // Companion of the -store.ts file, also rewritten every run under genDir/store.
    lazy val fqFileName = viewModuleNode.genDir + "/store/" + adsNode.nameLower + "-store-support.ts"

    val file = new File(fqFileName)
    val template = ClassGenHelper.getTemplate("view.txt", "storeSupportMain")
    template.setAttribute("adsNode", adsNode)

    IO.write(file, template.toString)
  }

  private def generateActionExports(): Unit = {
    /*
    * generate the { action } exports file
    * */
    lazy val fqFileName = viewModuleNode.genDir + "/action.ts"

    // The template knows the ADS nodes under the name tsActionSetNodeList.
    val tsActionSetNodeList = viewModuleRootNode.adsNodeList
    val file = new File(fqFileName)
    val template = ClassGenHelper.getTemplate("view.txt", "actionExportMain")
    template.setAttribute("tsActionSetNodeList", tsActionSetNodeList)

    IO.write(file, template.toString)
  }

  /**
   * store.ts is built from every ADS node, alongside the per-node store files written earlier.
   */
  private def generateMainStore(): Unit = {
    /*
    * generate the { store } file
    * */
    lazy val fqFileName = viewModuleNode.genDir + "/store.ts"

    val file = new File(fqFileName)
    val template = ClassGenHelper.getTemplate("view.txt", "storeMain")
    template.setAttribute("adsNodeList", viewModuleRootNode.adsNodeList)

    IO.write(file, template.toString)
  }
}
