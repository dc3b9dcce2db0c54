/*
 * Builds the sbt settings for one view module, whose node is read from smile.xml and shared by
 * every task defined here. The entry point wires prepare, generate, an npm dev build and compile
 * into one chain, and caches each of the first three steps by file timestamps under
 * target/<module>/<step>. "-force" variants run prepare or generate without a cache. A prod npm
 * build runs after compile. Two input tasks move one section of the view in or out as a zip:
 * export writes sources, language files and a text fragment, and import unpacks that same layout.
 */
package com.veltetro.relax.rsbt

import com.veltetro.relax.reader.{ConfigReader, ModuleNode, PlayModuleNode, SmileXml, ViewModuleNode}

import _root_.sbt.Keys.{compile, _}
import _root_.sbt._
import com.veltetro.Relax._
import com.veltetro.relax.reader.view.ViewModuleReader
import com.veltetro.relax.util.ClassGenHelper
import com.veltetro.relax.xml.ViewXmlGenerator
import com.veltetro.relax.{FileUtils, PrivatePublicEntry, ProjectHome}

import scala.collection.JavaConverters._
import scala.sys.process.Process

object ViewTasks {
  val npmDevBuildKey = TaskKey[Unit]("npm-dev-build", "npm build in dev mode")
  val npmProdBuildKey = TaskKey[Unit]("npm-prod-build", "npm build in prod mode")

  def compileTaskList(moduleName: String, prepareTasKey: TaskKey[Unit], generateTasKey: TaskKey[Unit]): Seq[Def.Setting[_]] = {
    // The cast sits inside the try, so a module that is not a ViewModuleNode is also reported as a
    // smile.xml read failure.
    val moduleNode: ViewModuleNode = try {
      SmileXml.getModuleNode(moduleName).asInstanceOf[ViewModuleNode]
    } catch {
      case t: Throwable => {
        throw new RuntimeException("not able to read/parse smile.xml ", t)
      }
    }

    lazy val prepareTaskSetting = createPrepareTaskSetting(prepareTasKey, moduleNode)
    lazy val generateTaskSetting = createGenerateTaskSetting(generateTasKey, moduleNode)
    lazy val npmBuildTaskSetting = createNpmDevBuildTaskSetting(moduleNode)

    lazy val (generateForceTaskKey, generateForceTaskSettings) = createGenerateForceTaskSetting(moduleNode)

    val (exportSectionKey, exportSectionTaskSetting) = exportSection(moduleNode)
    val importSectionTaskSetting = importSection(moduleNode)
    // With these dependsOn links, compile runs prepare, then generate, then the npm dev build,
    // then itself. npm-prod-build and export-section each run that whole chain first, because they
    // depend on compile.
    Seq(createPrepareForceTaskSetting(moduleNode), generateForceTaskSettings, prepareTaskSetting, generateTaskSetting, npmBuildTaskSetting, exportSectionTaskSetting, importSectionTaskSetting,
      (compile in Compile) := (compile in Compile).dependsOn(npmDevBuildKey).value // run the npm dev build before compiling
      , npmDevBuildKey := npmDevBuildKey.dependsOn(generateTasKey).value,
      generateTasKey := generateTasKey.dependsOn(prepareTasKey).value
      , createNpmProdBuildTaskSetting(moduleNode)
      , npmProdBuildKey := npmProdBuildKey.dependsOn(compile in Compile).value,
      exportSectionKey := exportSectionKey.dependsOn(compile in Compile).evaluated
      , generateForceTaskKey := {
        // This redefines generate-force from its own earlier value. That value is the setting from
        // createGenerateForceTaskSetting, which is placed earlier in this Seq. If the order were
        // swapped, that setting would replace this one.
        val stream = streams.value
        generateForceTaskKey.value
        checkUnwantedFiles(stream.log)
      }
    )
  }

  private def checkUnwantedFiles(log: Logger): Unit = {
    //TODO check any unwanted files/dir in src-gen
  }

  private def createNpmProdBuildTaskSetting(moduleNode: ModuleNode): Setting[Task[Unit]] = {
    npmProdBuildKey := {
      val env = ConfigReader.readEnvName
      // The env name "default" maps to the "playprod" mode, and any other env name is passed to
      // build-vue.sh unchanged.
      val vueMode = if (env == "default") "playprod" else env
      val command = "sh build-vue.sh " + vueMode
      val stream = streams.value
      // `!` blocks until the script exits and returns its exit code. The script's output goes to
      // the console, which is why the error message says "see above".
      val x = Process(command, new File(moduleNode.mainModuleDir)).!
      // A non-zero exit is logged and fails the task.
      if (x != 0) {
        stream.log.error("not able to run '" + command + "'; see above")
        throw new RuntimeException("not able to run '" + command + "'")
      }
    }
  }

  private def createNpmDevBuildTaskSetting(moduleNode: ViewModuleNode): Setting[Task[Unit]] = {
    npmDevBuildKey := {
      val file = target.value
      val stream = streams.value
      // When viewToBeBuild is false, the task does nothing and compile goes ahead without an npm
      // build.
      if (PrivatePublicEntry.viewToBeBuild) {
        val cacheDir = file / moduleNode.name / "npm"
        // The build reruns only when an input file's timestamp changes or index.html is missing.
        // A failed build throws, so the cache does not count that run as done.
        val cachedFun = FileFunction.cached(cacheDir, FilesInfo.lastModified, FilesInfo.exists) {
          (inFiles: Set[File]) => {
            val env = ConfigReader.readEnvName
            // This is the dev counterpart of the prod mapping: "default" becomes "playdev".
            val vueMode = if (env == "default") "playdev" else env
            val command = "sh build-vue.sh " + vueMode
            val x = Process(command, new File(moduleNode.mainModuleDir)).!
            if (x != 0) {
              stream.log.error("not able to run '" + command + "'; see above")
              throw new RuntimeException("not able to run '" + command + "'")
            } else {
              stream.log.info("*** if you dont want to build it, write 'view-modules-build=false' in .smile/private.conf ")
            }
            Set(new File(moduleNode.publicDirFragment + "/index.html"))
          }
        }
        // The inputs include every regular file under genDir, which the generate step writes into.
        // A regeneration that changes a file there therefore triggers a new npm build.
        val files = moduleNode.srcDependencyFiles ++ FileUtils.recursiveListFiles(new File(moduleNode.genDir)).asScala.filter(_.isFile)
        cachedFun(files)
      }
    }
  }

  private def createPrepareTaskSetting(prepareTaskKey: TaskKey[Unit], moduleNode: ViewModuleNode): Setting[Task[Unit]] = {
    prepareTaskKey := {
      val file = target.value
      val stream = streams.value
      val cacheDir = file / moduleNode.name / "prepare"
      // prepare runs with force=false only when a dependency file or a file under adsRootKDir
      // changes, or when the xml file is missing. Each module and step gets its own cache
      // directory, so the steps never share cache state.
      val cachedFun = FileFunction.cached(cacheDir, FilesInfo.lastModified, FilesInfo.exists) {
        (inFiles: Set[File]) => {
          moduleNode.prepare(stream.log, false)
          Set(new File(moduleNode.xmlFileName))
        }
      }
      val files = moduleNode.prepareDependencyFiles ++ FileUtils.recursiveListFiles(new File(moduleNode.adsRootKDir)).asScala.filter(_.isFile)
      cachedFun(files)
    }
  }

  private def createGenerateTaskSetting(generateTaskKey: TaskKey[Unit], moduleNode: ModuleNode): Setting[Task[Unit]] = {
    generateTaskKey := {
      val file = target.value
      val stream = streams.value
      val cacheDir = file / moduleNode.name / "generate"
      val cachedFun = FileFunction.cached(cacheDir, FilesInfo.lastModified, FilesInfo.exists) {
        (inFiles: Set[File]) => {
          moduleNode.generate(stream.log, false)
          val abstractModuleClassFile = new ClassGenHelper(moduleNode.fqAbstractModuleClassName, moduleNode.genDir).file
          // PlayModuleNode is matched first. A view module's only cached output is store.ts, so
          // deleting store.ts forces a regeneration.
          moduleNode match {
            case playModuleNode: PlayModuleNode => Set(new File(playModuleNode.fqRouteFileName), abstractModuleClassFile)
            case viewModuleNode: ViewModuleNode => Set(new File(viewModuleNode.genDir + "/store.ts"))
            case _ => Set(abstractModuleClassFile)
          }
        }
      }
      // Only the declared dependency files are watched here. Unlike prepare and the npm build, no
      // directory contents are added.
      val files = moduleNode.generateDependencyFiles
      cachedFun(files)
    }
  }

  private def createPrepareForceTaskSetting(moduleNode: ModuleNode): Setting[Task[Unit]] = {
    // This key is created anew on each call with a fixed name. It runs prepare with force=true on
    // every invocation, with no cache.
    val prepareTaskKey = TaskKey[Unit]("prepare-force", "Prepares the xml file even if it does not change")
    prepareTaskKey := {
      val stream = streams.value
      stream.log.info("prepareForce : " + moduleNode.name)
      moduleNode.prepare(stream.log, true)
    }
  }

  private def createGenerateForceTaskSetting(moduleNode: ModuleNode): (TaskKey[Unit], Setting[Task[Unit]]) = {
    val generateTaskKey = TaskKey[Unit]("generate-force", "Generate the src-gen file")
    val setting = generateTaskKey := {
      val stream = streams.value
      stream.log.info("generateForce : " + moduleNode.name)
      moduleNode.generate(stream.log, true)
    }
    (generateTaskKey) -> setting
  }

  private def exportSection(moduleNode: ViewModuleNode): (InputKey[Unit], Setting[InputTask[Unit]]) = {
    val key = InputKey[Unit]("export-section", "create the sql file")
    val setting = key := {
      // Only the first space-separated argument is used by the overload below.
      val args: Seq[String] = Def.spaceDelimited("<arg>").parsed
      exportSection(moduleNode, args, streams.value.log)
    }
    (key) -> setting
  }

  /**
   * Bad input is only logged, so the task still succeeds. Example: with sections "home" and
   * "cart", the argument "about" logs "invalid section 'about' : available values : home, cart".
   */
  private[rsbt] def exportSection(moduleNode: ViewModuleNode, args: Seq[String], log: Logger): Unit = {
    val sectionNameList = ViewModuleReader.getViewModuleRootNode(moduleNode.name).sectionNodeList.asScala.map(_.name)

    if (args.size < 1) {
      log.error("expected : export-section <section-name>")
    } else if (sectionNameList.contains(args.head).not) {
      log.error("invalid section '" + args.head + "' : available values : " + sectionNameList.mkString(", "))
    } else {
      val sectionName = args.head
      log.info("exporting section - " + sectionName)
      createExportSectionZip(moduleNode, sectionName)
    }
  }

  private def createExportSectionZip(viewModuleNode: ViewModuleNode, sectionName: String): Unit = {
    // The zip layout is <section>/ for sources, k/ for language files and kfragment.txt at the
    // root. importSection reads back exactly these three names.
    val relativeTo: File = IO.createTemporaryDirectory / "section"

    IO.copyDirectory(viewModuleNode.srcDir.asFile / "section" / sectionName, relativeTo / sectionName)

    val xg = new ViewXmlGenerator(viewModuleNode.langFileName)
    val (adsNameList, sectionContent) = xg.getAdsNameList(sectionName) -> xg.getSectionContent(sectionName)

    // The language files are taken from <langFile's dir>/<module>/<section>. importSection writes
    // them back to the same place.
    IO.copyDirectory(viewModuleNode.langFileName.asFile.getParentFile / viewModuleNode.name / sectionName, relativeTo / "k")
    IO.write(relativeTo / "kfragment.txt", sectionContent)

    // every file below dir, paired with its path relative to relativeTo
    def filesWithPath(dir: File, relativeTo: File): Seq[(File, String)] = {
      // `dir ** "*"` includes dir itself, so it is filtered out to avoid an empty root entry.
      val files: Seq[File] = (dir ** "*").get.filter(_ != dir)
      // Paths are made relative so the entries start at the zip root. For section "cart", the
      // entries look like "cart/...", "k/..." and "kfragment.txt".
      files.map(file => (file, file.relativeTo(relativeTo).get.getPath))
    }

    val allFilesWithPath: Seq[(File, String)] = filesWithPath(relativeTo, relativeTo)

    // The zip goes to <appPath>/target/cart/cart.zip for section "cart".
    val zipFile: File = new File(ProjectHome.appPath) / "target" / sectionName / (sectionName + ".zip")

    IO.zip(allFilesWithPath, zipFile)
    // This deletes the parent of "section", which is the whole temporary directory.
    IO.delete(relativeTo.getParentFile)
    println("created " + zipFile.getAbsolutePath)
  }

  private def importSection(viewModuleNode: ViewModuleNode): Setting[InputTask[Unit]] = {
    val key = InputKey[Unit]("import-section", "create the sql file")
    key := {
      val args: Seq[String] = Def.spaceDelimited("<arg>").parsed
      importSection(viewModuleNode, args, streams.value.log)
    }
  }

  private[rsbt] def importSection(viewModuleNode: ViewModuleNode, args: Seq[String], log: Logger): Unit = {
    if (args.size < 1) {
      log.error("expected : import-section <section-name>")
    } else if (args.head.asFile.exists().not) {
      log.error("file does not exist '" + args.head + "' ")
    } else if (!(args.head.asFile.ext == "zip")) {
      log.error("expecting a zip file '" + args.head + "' ")
    } else {
      val file = args.head.asFile
      // The section name comes from the zip's base name, so "/tmp/cart.zip" imports section
      // "cart". The exported zip keeps that name unless it is renamed.
      val sectionName = file.base
      log.info("section to be imported - " + sectionName)

      val td = IO.createTemporaryDirectory / "section"
      IO.unzip(file, td)

      val srcSectionDir = viewModuleNode.srcDir.asFile / "section" / sectionName
      IO.copyDirectory(td / sectionName, srcSectionDir)

      val kSectionDir = viewModuleNode.langFileName.asFile.getParentFile / viewModuleNode.name / sectionName
      IO.copyDirectory(td / "k", kSectionDir)
      // an ads file names its view module in its header: module <ads> (<view module>)
      (kSectionDir ** "*.kviewads").get.foreach { f =>
        // Only the first header match is rewritten. For example, "module cartAds (oldView)"
        // becomes "module cartAds (myView)" when importing into myView.
        IO.write(f, IO.read(f).replaceFirst("""(module\s+\S+\s*\()[^)]*\)""", "$1" + viewModuleNode.name + ")"))
      }

      // The fragment must be read before the temporary directory is deleted on the next line.
      val sectionContent = IO.read(td / "kfragment.txt")
      IO.delete(td.getParentFile)

      // TODO detect the remote-api-point(s) automatically
      val content =
        // The fragment is not merged into the language file. It is printed with manual steps for
        // the user to follow instead.
        s"""
         |1. copy the following content to file : ${viewModuleNode.langFileName}
         |
         | ${sectionContent}
         |
         |2. make sure the remote-api-point(s) configured.
       """.stripMargin
      println(content)

    }
  }

}
