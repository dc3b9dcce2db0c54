package com.veltetro.relax.rsbt

import java.io.File

import com.veltetro.relax.reader.SmileXml
import com.veltetro.relax.util.FileGenHelper
import com.veltetro.relax.{ModuleType, ProjectHome}
import sbt.Def.Setting
import sbt.Keys._
import sbt._

object RootProjectTasks {

  //TODO check why a Task must return result, if its output is not used.
  def taskList(prepareTasKey: TaskKey[Unit], generateTasKey: TaskKey[Unit]): Seq[Setting[_]] = compileTaskList(prepareTasKey, generateTasKey) ++ runTaskList()

  def compileTaskList(prepareTasKey: TaskKey[Unit], generateTasKey: TaskKey[Unit]): Seq[Setting[_]] = {

    val updateRouteSetting = createUpdateMainRouteSetting(generateTasKey)

    Seq(
      updateRouteSetting,
      // route generation runs before every compile
      compile in Compile := (compile in Compile).dependsOn(generateTasKey).value
    )
  }

  def runTaskList(): Seq[Setting[_]] = {
    // Only library modules that are not sbt modules get run tasks; module types without a branch
    // below add none.
    SmileXml.allModuleNodeList.filter(_.isLibModule).filterNot(_.isSbtModule).flatMap { moduleNode =>
      moduleNode.moduleTypeEnum match {
        case ModuleType.STREAM => StreamTasks.runTaskList(moduleNode.name)
        case ModuleType.MONGO => MongoTasks.runTaskList(moduleNode.name)
        case ModuleType.DOMAIN => DomainTasks.runTaskList(moduleNode.name)
        case ModuleType.PROCESS => ProcessTasks.runTaskList(moduleNode.name)
        case ModuleType.QUERY => QueryTasks.runTaskList(moduleNode.name)
        case ModuleType.SCRIPT => ScriptTasks.runTaskList(moduleNode.name)
        case ModuleType.SEARCH => SearchTasks.runTaskList(moduleNode.name) //TODO have various search module types
        case _ => Seq()
      }
    } ++
      TaskCreator.createSimpleCommandTask("aboutProject", "aboutProject") ++ //TODO move to a the base module, which will still need to be generated.
      TaskCreator.createSimpleCommandTask("ensureAllIndices", "ensure all indices ...") ++ //TODO create bulk version
      TaskCreator.createSimpleCommandTask("dropAllIndices", "drop all indices ...") ++
      TaskCreator.createSimpleCommandTask("quote", "this is quote")
  }

  def createUpdateMainRouteSetting(generateTasKey : TaskKey[Unit]): Setting[Task[Unit]] = {

    // Binds the generate key, which compile depends on, so this runs before every compile.
    val setting = generateTasKey := {
      val file = target.value

      // The cache state lives under target, so cleaning target forces the route file to be
      // regenerated.
      val cacheDir = file / ProjectHome.modelName / "update-route"

      // regenerates the main route file only when one of the xml sources changed
      val cachedFun = FileFunction.cached(cacheDir, FilesInfo.lastModified, FilesInfo.exists) { _ =>
        generateMainRouteFile()

        //TODO delete the file if should not exist
        //TODO return only changed/created files
        Set(new File(ProjectHome.mainRouteFile))
      }

      //TODO should use sources and pass it
      val fileNames = Seq(ProjectHome.smileXmlFileName) ++ SmileXml.playModuleNodes.map(_.xmlFileName) ++ SmileXml.viewModuleNodes.map(_.xmlFileName) ++
        SmileXml.processModuleNodes.map(_.xmlFileName)

      cachedFun(fileNames.map(name => new File(name)).toSet)
    }

    setting
  }

  /**
   * Routes are written only for modules whose names appear in moduleList; the default covers all
   * modules.
   */
  def generateMainRouteFile(moduleList: Seq[com.veltetro.relax.reader.ModuleNode] = SmileXml.allModuleNodeList) = {

    val helper = new FileGenHelper(ProjectHome.mainRouteFile, "#smile - dont edit anything below.")

    val moduleNameList = moduleList.map(_.name)

    val viewRouteEntryList = {

      import com.veltetro.relax.reader.view.ViewModuleReader._

      // View modules without a route are skipped, so they get no asset entry.
      val filteredViewModuleNodes = SmileXml.viewModuleNodes.filter(x => moduleNameList.contains(x.name)).filter(x ⇒ getViewModuleRootNode(x.name).routePresent)

      filteredViewModuleNodes.map(viewModuleNode => {
        //TODO move getViewModuleRootNode out
        val routeFragment = getViewModuleRootNode(viewModuleNode.name).routeFragment
        // For example, routeFragment "admin" yields GET /admin
        // controllers.Assets.at(path="/<publicDir>", file ="<page>").
        s"""GET /${routeFragment} controllers.Assets.at(path="/${viewModuleNode.publicDirFragment}", file ="${viewModuleNode.publicFacingPageName}")"""
      })
    }

    val playRouterEntryList = {

      import com.veltetro.relax.reader.play.PlayModuleReader._

      val playModuleNodes = SmileXml.playModuleNodes.filter(x ⇒ moduleNameList.contains(x.name))

      playModuleNodes.map(x ⇒ getPlayModuleRootNode(x.name)).map {
        playModuleRootNode ⇒
          // For example, module "Users" with fragment "api" yields "-> /api users.Routes".
          s"""-> /${playModuleRootNode.routeFragment} ${playModuleRootNode.name.toLowerCase}.Routes"""
      }
    }

    //TODO fix tabs / code indentation to be the same or be explicit order of generation
    val initContent =

      """
        |GET  /swagger controllers.Assets.at(path="/public/swagger", file ="index.html")
        |GET  /public/*file   controllers.Assets.at(path="/public", file)
        |""".stripMargin;

    // Fixed asset routes, then view entries, then play entries, separated by blank lines that
    // remain even when a list is empty.
    val newContent = initContent + "\n\n" + viewRouteEntryList.mkString("\n") + "\n\n" + playRouterEntryList.mkString("\n")

    helper.appendToFile(newContent)
  }
}
