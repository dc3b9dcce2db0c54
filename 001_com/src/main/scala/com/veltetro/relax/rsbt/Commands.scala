/*
 * Defines the sbt console commands that drive a smile project. They regenerate build files from
 * the .ksmile description, package exported components into zips, run configured shell commands,
 * add or remove swagger, list modules and produce docs. Most commands validate their arguments
 * against the shared singletons SmileXml, ProjectHome and RelaxHome, and then either act directly
 * or queue further commands on the sbt State with `::`, so those run next in order. The `smile`
 * command runs initProjectVersion, checkBasics and smileUpdate, then queues `reload`.
 * `export-component` wraps per-module build tasks around `internal-export-component`, which zips,
 * unpacks, edits and re-zips the component.
 */
package com.veltetro.relax.rsbt

import java.io.{File, FileReader}

import org.antlr.stringtemplate.StringTemplateGroup
import com.veltetro.Relax._
import com.veltetro.relax.reader.{BundleNode, ModuleNode}
import sbt._
import com.veltetro.relax.xml.SmileXmlGenerator
import com.veltetro.relax.util.FileGenHelper
import com.veltetro.relax._
import com.veltetro.relax.docgen.{VueHtmlGenerator, HtmlDocGenerator}
import com.veltetro.relax.reader.SmileXml
import jline.console.ConsoleReader
import scala.sys.process.Process
import com.veltetro.relax.Lib
import com.veltetro.relax.PrivatePublicEntry
import com.veltetro.relax.RelaxHome
import com.veltetro.relax.Component
import com.veltetro.relax.ProjectHome

object Commands {
  /**
   * Printed by the `smile` command whenever it gets any argument at all; stripMargin drops
   * everything up to and including each leading `|`.
   */
  val helpMessage =
    """ A) smile commands :
       |
       | smile new <project-name> : to create a new project
       | smile create-lib  <lib-name> : to create a new lib
       | smile export-lib : to export lib
       | smile spile : to reset the project
       | smile --help : shows this text message
       |
       | B) For module specific commands : type 'moduleCommands' to find out more ...
       |
       | C) Important sbt commands:
       |
       | smile : whenever there is a change in k/<project-name>.ksmile project
       | smile --help : shows this text message
       | project-info : shows some basic projection information
       | delete-module <name> : delete a module from the project
       | clear : clear the screen
       |
       |
       | prepare : generate the intermediate xml files from 'k' files for the modules
       | prepareForce : same as 'prepare' even if there is no change in 'k' files
       |
       | generate : generate the code from the intermediate xml file for the modules
       | generateForce : same as 'prepare' even if there is no change in intermediate xml files
       |
       | compile : compile the project
       | clean : clean the class files etc.
       | cleanCompile : clean, prepareForce, generateForce, compile
       |
       | bundle [bundle-name] [sub-bundle] :
       |
       | list-components : shows the lists of components added to the project
       | add-component <fq-component-name>: add the component to the project
       | remove-component <fq-component-name> : remove the component from the project
       | remove-all-components : add all components from the project
       | install-component <fq-component-name> : install the component to smile home
       | export-component <fq-component-name> : export the component
       | upload-component <fq-component-name> : upload the component to the repository
       |
       | list-libs : shows the lists of libraries added to the project
       | add-lib <fq-lib-name> : add the library to the project
       | remove-lib <fq-lib-name> : remove the library from the project
       | install-lib <fq-lib-name> :  install the library to smile home
       |
       | upload-to-repo <upload-file-path> :
       | generate-doc : generate the documentation for the project
       |
       | add-swagger : add swagger to the project
       | remove-swagger : remove swagger from the project
       |
       | steps-to-update-smile : shows the steps to update smile to the current version
       | update-to-current-smile-version : update the project to the installed smile version
       | one-step-smile-upgrade : one step upgrade
     """.stripMargin

  /**
   * The 18 commands meant for registration with sbt. The members are lazy vals, so building this
   * list forces each one on first use rather than reading a field that object initialisation has
   * not reached yet. initChecks is a State function rather than a Command and is not part of it.
   */
  lazy val list = List(projectInfoCommand, clearConsoleCommand, cmdCommand, addSwaggerCommand, removeSwaggerCommand, smileUpdateCommand, compileForceCommand, findComponent,
    smileDelete, moduleList, cleanCompile, uploadComponent, exportComponent, internalExportComponent, deleteUnWantedDirs,
    generateDoc, uploadComponentDoc, generateGraphHtml)

  /**
   * Only the first argument is used; any extra arguments are ignored. The state is returned
   * unchanged in both branches, so a missing name only logs an error.
   */
  lazy val findComponent = Command.args("find-component", "<name>") { (state, args) =>

    if (args.length < 1) {
      state.log.error("expected component-name :  'find-component <component-name>'")
    }
    else {
      val available = Component.findComponent(args.head, state.log)
      state.log.info(s"${args.head} in repository : ${if (available) "Available" else "Not-Available"}")
    }
    state

  }


  lazy val clearConsoleCommand = Command.command("clear") { state =>

    // A fresh jline ConsoleReader is made on every call; flush pushes the clear sequence out to
    // the terminal at once.
    val cr = new ConsoleReader()
    cr.clearScreen()
    cr.flush()
    state
  }

  /**
   * `::` on a State puts a command in front of the pending ones, and the expression associates to
   * the right, so the queue runs clean, prepareForce, generateForce, compile in that order.
   */
  lazy val compileForceCommand = Command.command("compile-force") { state =>
    "clean" ::
      "prepareForce" ::
      "generateForce" ::
      "compile" ::
      state
  }

  /**
   * Runs a shell command kept under the key `cmd-<key>` in PrivatePublicEntry, after filling its
   * `||name||` placeholders from `name=value` arguments. For example, a stored text `run ||x||`
   * called as `cmd k x=5` executes `run 5`.
   */
  lazy val cmdCommand = Command.args("cmd", "<args>") { (state, args) =>
    if (args.length < 1) {
      // The hint lists every configured key with its `cmd-` prefix stripped, sorted, so the user
      // sees what can be passed.
      state.log.error("expected cmd <cmdKey> : cmd-<cmdKey> should be present in public/private.conf : available ones : " + PrivatePublicEntry.keySet.filter(_.startsWith("cmd-")).map(_.substring("cmd-".length)).toList.sorted.mkString(",") + " ")
    }
    else {
      if (PrivatePublicEntry.keySet.contains("cmd-" + args.head.trim).not) {
        state.log.error(s"'${args.head}' not present in repo.conf : available ones : " + PrivatePublicEntry.keySet.filter(_.startsWith("cmd-")).map(_.substring("cmd-".length)).toList.sorted.mkString(",") + " ")
      }
      else {
        var command = PrivatePublicEntry.getString("cmd-" + args.head.trim)
        // Each extra argument is split on '='. `a=b=c` keeps key a and value b and drops the rest,
        // while an argument with no '=' throws and aborts the command. A repeated key keeps the
        // later value.
        val inputMap = args.tail.foldLeft(Map.empty[String, String]) { (map, params) =>
          params.split('=') match {
            case Array(key, value, _*) => map + (key.trim -> value.trim)
            case _ => throw new RuntimeException("wrong format : '" + params + "'   (expected a=b)")
          }
        }

        // Placeholders that no argument names stay in the command text literally.
        inputMap.foreach { keyValue =>
          val (key, value) = keyValue
          command = command.replace(s"||${key}||", value)
        }

        state.log.info(s"executing '${command}' ...")

        // Runs the string as a process, without a shell, in the project's app directory; `!`
        // blocks until it ends and returns the exit code, with output going to the console.
        val x = Process(command, ProjectHome.appPath.asFile).!

        // A non-zero exit only logs an error; the state is returned unchanged either way.
        if (x != 0) {
          state.log.error(s"command failed! see above!")
        }
      }


    }
    state
  }

  /**
   * Copies the swagger template into public/swagger only when that directory is absent, so an
   * existing, possibly edited, copy is never overwritten.
   */
  lazy val addSwaggerCommand = Command.command("add-swagger") { state =>
    val swaggerDir = new File(ProjectHome.publicDir + "/swagger")
    if (swaggerDir.exists()) {
      state.log.info("swagger already added!")
    }
    else {
      val swaggerTemplateDir = new File(RelaxHome.templatePath + "/swagger")
      IO.copyDirectory(swaggerTemplateDir, swaggerDir)
      state.log.info("swagger added!")
    }
    state
  }

  /**
   * IO.delete removes the whole swagger directory tree.
   */
  lazy val removeSwaggerCommand = Command.command("remove-swagger") { state =>
    val swaggerDir = new File(ProjectHome.publicDir + "/swagger")
    if (swaggerDir.notExists) {
      state.log.info("swagger not present!")
    }
    else {
      IO.delete(swaggerDir)
      state.log.info("swagger removed!")
    }
    state
  }

  /**
   * Declared with def, so each access builds a new Command; the lazy `list` captures one instance.
   * It validates that exactly one argument matches an export name.
   */
  def uploadComponent = Command.args("upload-component", "<name>") { (state, args) =>

    if (args.length != 1) {
      state.log.error("export Name expected : <exportName>  : available values : " + SmileXml.exportNodeList.map(_.exportName).mkString(","))
      state
    } else if (SmileXml.exportNodeList.exists(_.exportName == args.head).not) {
      state.log.error(" export Name not found: " + args.head + " : available values : " + SmileXml.exportNodeList.map(_.exportName).mkString(","))
      state
    } else {

      val exportNode = SmileXml.exportNodeList.findMust(_.exportName == args.head)
      val projectExportPath = ProjectHome.componentDir

      // The zip name is the export's fqName plus `-smile-` and the project version; fqName p.q
      // with version 5 gives `p.q-smile-5.zip` in componentDir.
      val componentName = exportNode.fqName + "-smile-" + ProjectHome.relaxVersion
      val releaseFile = new File(s"${projectExportPath}/${componentName}.zip")

      // The zip is expected to exist already, as produced by export-component; if it is present,
      // the upload itself is delegated by queuing `upload-to-repo` with its canonical path.
      if (releaseFile.notExists) {
        state.log.error(s" file to upload not found: ${releaseFile.getCanonicalPath}")
        state
      }
      else {
        s"upload-to-repo ${releaseFile.getCanonicalPath}" :: state
      }
    }
  }

  lazy val exportComponent = Command.args("export-component", "<name>") { (state, args) =>

    if (args.length != 1) {
      state.log.error("export Name expected : <exportName>  : available values : " + SmileXml.exportNodeList.map(_.exportName).mkString(","))
      state
    } else if (SmileXml.exportNodeList.exists(_.exportName == args.head).not) {
      state.log.error(" export Name not found: " + args.head + " : available values : " + SmileXml.exportNodeList.map(_.exportName).mkString(","))
      state
    } else {
      // The exists check just above means this find returns a node.
      val exportNode = SmileXml.exportNodeList.find(_.exportName == args.head).get
      val moduleList = exportNode.exportModuleNodeList
      // Builds the queue: createLib for every non-view module, npmProdBuild for every view module,
      // then the packaging command, then deleteLib for the non-view modules. The lib jars
      // therefore exist while the zip is built and are removed afterwards.
      val taskList = (moduleList.filterNot(_.isViewModule).map(_.name + "/createLib") ++
        moduleList.filter(_.isViewModule).map(_.name + "/npmProdBuild") ++
        List(s"internal-export-component ${exportNode.exportName}") ++
        moduleList.filterNot(_.isViewModule).map(_.name + "/deleteLib")).toList

      // foldRight with `::` prepends from the last element backwards, so the commands run in the
      // list's order.
      taskList.foldRight(state)(_ :: _)
    }
  }

  /**
   * Packages an export as `<fqName>-smile-<version>.zip` in componentDir. Called on its own, it
   * assumes the createLib and npmProdBuild outputs already exist. Errors are only logged and the
   * state is always returned.
   */
  lazy val internalExportComponent = Command.args("internal-export-component", "<name>") { (state, args) =>

    // name with path relative to the directory
    def filesWithPath(dir: File, relativeTo: File): Seq[(File, String)] = {

      // Collects every file below dir, recursively, leaving out dir itself and subdirectories.
      // Each file is paired with its path relative to relativeTo, which becomes its zip entry
      // name, e.g. `k/app.ksmile`. A dir that does not exist gives no entries.
      val files = (singleFileFinder(dir) ** globFilter("*")).get.filter(_ != dir).filter(_.isFile)

      files.map(x => x -> x.relativeTo(relativeTo).get.getPath)
    }

    def fileWithPath(file: File, relativeTo: File): (File, String) = {

      file -> file.relativeTo(relativeTo).get.getPath

    }

    if (args.length != 1) {
      state.log.error("export Name expected : <exportName>")
    } else if (SmileXml.exportNodeList.exists(_.exportName == args.head).not) {
      state.log.error(" export Name not found: " + args.head)
    } else {
      val exportNode = SmileXml.exportNodeList.findMust(_.exportName == args.head)
      val projectExportPath = ProjectHome.componentDir
      val moduleList = exportNode.exportModuleNodeList

      // The current sbt project's base directory; all first-pass entry names are relative to it.
      val extracted: Extracted = sbt.Project.extract(state)
      val bd: File = extracted.currentProject.base

      val componentName = exportNode.fqName + "-smile-" + ProjectHome.relaxVersion

      // The first zip is built in the project base and then copied to componentDir; both copies
      // are deleted again once the staged tree exists.
      val zipFile = bd / (componentName + ".zip")
      val releaseFile = new File(s"${projectExportPath}/${componentName}.zip")

      state.log.info("creating component file : " + releaseFile.getCanonicalPath)

      // Gathers the k directory, .smile without private.conf, the lib and conf directories of each
      // exported module, and, for client-side modules only, their assets under
      // public/<model>/modules/<group>/<name>.
      val allFilesWithPath = filesWithPath(bd / "k", bd) ++
        filesWithPath(bd / ".smile", bd).filterNot(_._1.getName == "private.conf") ++
        moduleList.flatMap(x => filesWithPath(bd / "modules" / x.groupName / x.name / "lib", bd)) ++
        moduleList.flatMap(x => filesWithPath(bd / "modules" / x.groupName / x.name / "conf", bd)) ++
        moduleList.filter(_.isClientSideModule).flatMap { x =>
          filesWithPath(bd / "public" / x.myModelName / "modules" / x.groupName / x.name, bd)
        }

      // Files whose absolute path contains `/k/` are kept only if that path equals one of the
      // modules' langFileName values, or it ends in .ksmile or .project. Every file outside k
      // passes. For example, bd/k/other.lang is dropped unless a module lists it.
      val removedOtherLangFiles = allFilesWithPath.filter { x =>
        val path = x._1.getAbsolutePath

        if (path.contains("/k/")) {
          moduleList.map(_.langFileName).contains(path) || path.endsWith(".ksmile") || path.endsWith((".project"))
        }
        else {
          true
        }
      }

      IO.zip(
        removedOtherLangFiles,
        zipFile
      )
      IO.copyFile(zipFile, releaseFile)

      // Unzipping into componentDir/<fqName> gives an editable copy of the tree; the edits below
      // change it before it is zipped again.
      val exportPath = projectExportPath + "/" + exportNode.fqName
      IO.unzip(releaseFile, new File(exportPath))

      // For view and play modules, a `<name>.privilege.xml` under conf/privilege is copied into
      // the staged privilege folder, but only when it exists.
      moduleList.filter(x => x.isViewModule || x.isPlayModule).filter { m =>
        (bd / "conf" / "privilege" / s"${m.name}.privilege.xml").exists()
      }.foreach { m =>
        IO.copyFile(bd / "conf" / "privilege" / s"${m.name}.privilege.xml", new File(exportPath) / "privilege" / s"${m.name}.privilege.xml")
      }

      // The Eclipse project name in the staged k/.project is changed from the model name to the
      // component name.
      val eclipseProjectFile = new File(exportPath) / "k/.project"
      FileUtils.replaceContent(eclipseProjectFile, s"<name>${ProjectHome.modelName}</name>", s"<name>${componentName}</name>")

      // Component names of lib modules reached transitively from any exported module, with
      // duplicates removed; they become both export.conf data and input to the ksmile header.
      val dependentComponentNameList = moduleList.flatMap { x =>
        x.transitiveDependsOnModuleNodeList.filter(_.isLibModule).map(_.importComponentName)
      }.distinct

      // Each name is quoted with a space on each side and the names are joined by commas, so a and
      // b give ` "a" , "b" ` inside the brackets below; an empty list leaves `[]`.
      val dependentComponentNameListString = if (dependentComponentNameList.isEmpty) "" else dependentComponentNameList.map(x => " \"" + x + "\" ").mkString(",")
      val dependentLibNameListString = if (exportNode.dependsOnLibNameList.isEmpty) "" else exportNode.dependsOnLibNameList.map(x => " \"" + x + "\" ").mkString(",")
      val moduleNameListString = exportNode.exportModuleNames.map(x => " \"" + x + "\" ").mkString(",")

      // Metadata for the component, written as export.conf at the staged root.
      val exportEntryString =
        s"""model-name = "${exportNode.modelName}"
               |export-name = "${exportNode.exportName}"
               |version = "${exportNode.version}"
               |relax-version = "${ProjectHome.relaxVersion}"
               |module-name-list = [${moduleNameListString}]
               |dependent-component-name-list = [${dependentComponentNameListString}]
               |dependent-lib-name-list = [${dependentLibNameListString}]
             """.stripMargin

      val exportEntryFile: File = new File(exportPath + "/export.conf")
      IO.touch(exportEntryFile)
      IO.write(exportEntryFile, exportEntryString)

      //editing .ksmile file

      val exportKfileFirstPart = SmileXml.elephantTuskNode.firstPart(exportNode.exportName, dependentComponentNameList.toSet, exportNode.dependsOnLibNameList.toSet)
      // The module names for the ksmile body are the exported modules plus every source module
      // they depend on transitively, with duplicates removed.
      val exportKfileSecondPart = SmileXml.elephantTuskNode.lastPart((moduleList.map(_.name).toList ++ moduleList.flatMap(_.transitiveDependsOnModuleNodeList.filter(_.isSourceModule)).map(_.name).toList).distinct)
      val exportKfileContent = exportKfileFirstPart + "\n" + exportKfileSecondPart
      // Written under the project's own name in the staged k folder, replacing the copied ksmile
      // of that name.
      val exportKFile: File = new File(exportPath + "/k/" + ProjectHome.projectName + ".ksmile")
      IO.write(exportKFile, exportKfileContent)
      // Both intermediate zips are removed; releaseFile is rebuilt from the edited tree below.
      IO.delete(zipFile)
      IO.delete(releaseFile)

      // copy specific files
      val specificDir = new File(s"${ProjectHome.componentDir}/${exportNode.exportName}")
      // Only the direct children of componentDir/<exportName> are copied, with modification times
      // kept, to the staged root; this directory holds, among other files, the readme that
      // smileUpdate creates.
      if (specificDir.exists() && specificDir.isDirectory()) {
        specificDir.listFiles().foreach { file =>
          IO.copyFile(file, new File(exportPath) / file.getName, true)
        }
      }

      //creating zip again
      val exportEntries = filesWithPath(new File(exportPath), new File(projectExportPath))
      IO.zip(
        exportEntries,
        releaseFile
      )

      // The staged tree is deleted, leaving only the final zip, whose upload command is logged
      // next.
      IO.delete(new File(exportPath))

      state.log.info("upload to repo : 'upload-to-repo " + releaseFile.getCanonicalPath + "'")

    }
    state
  }

  /**
   * Queues quote, clean, prepareForce, generateForce and compile, run in that order because `::`
   * associates to the right.
   */
  lazy val cleanCompile = Command.command("clean-compile") { state =>
    "quote" ::
      "clean" ::
      "prepareForce" ::
      "generateForce" ::
      "compile" ::
      state

  }

  /**
   * Lib modules are logged first, each tagged `(lib)`, then a separator line, then the source
   * modules; a module that is neither is not printed.
   */
  lazy val moduleList = Command.command("moduleList") { state =>

    val moduleList = SmileXml.allSbtModuleNodeList
    moduleList.filter(_.isLibModule).foreach { moduleNode =>

      state.log.info(s"${moduleNode.name}(lib)")
    }
    state.log.info("---------------------")
    moduleList.filter(_.isSourceModule).foreach { moduleNode =>

      state.log.info(s"${moduleNode.name}")
    }

    state
  }

  lazy val generateDoc = Command.command("generate-doc") { state =>

    // Nothing is checked or passed; the generator works from state it reads itself.
    new VueHtmlGenerator().generateHtml()
    state
  }

  /**
   * Validates the export name just as upload-component does, then hands the matching node to the
   * doc uploader; the state is returned unchanged.
   */
  lazy val uploadComponentDoc = Command.args("upload-component-doc", "<name>") { (state, args) =>

    if (args.length != 1) {
      state.log.error("export Name expected : <exportName>  : available values : " + SmileXml.exportNodeList.map(_.exportName).mkString(","))
    } else if (SmileXml.exportNodeList.exists(_.exportName == args.head).not) {
      state.log.error(" export Name not found: " + args.head + " : available values : " + SmileXml.exportNodeList.map(_.exportName).mkString(","))
    } else {
      val exportNode = SmileXml.exportNodeList.findMust(_.exportName == args.head)

      new VueHtmlGenerator().uploadComponentDoc(exportNode)
    }
    state
  }

  lazy val generateGraphHtml = Command.command("generate-graph-html") { state =>

    new HtmlDocGenerator().generateGraphHtml()
    state
  }


  /**
   * Deletes the module through its node, but the .ksmile and smile entries are left as they are,
   * which is why the user is told to remove the entry and run smile.
   */
  lazy val smileDelete = Command.args("delete-module", "<name>") { (state, args) =>
    if (args.length != 1) {
      state.log.error("expected module Name: <moduleName>")
      state
    }
    else {
      SmileXml.findModuleNode(args.head) match {
        case Some(moduleNode) => {
          moduleNode.deleteModule(state.log)
          state.log.info("deleted module : " + args.head)
          state.log.info("remove the entry from .ksmile file and smile")
          state
        }
        case None => {
          state.log.error("not able to find module : " + args.head)
          state
        }
      }

    }
  }

  /**
   * Any argument at all, not only --help, just prints the help text. Without arguments, the
   * project version file is ensured, checkBasics gates the run, the build is regenerated, stray
   * module directories are reported and `reload` is queued so sbt loads the newly written build
   * files.
   */
  lazy val smileUpdateCommand = Command.args("smile", "smile") { (state, args) =>
    if (args.nonEmpty) {
      println(helpMessage)
      state
    } else {
      initProjectVersion()
      if (checkBasics(state.log)) {
        state.log.info("smile build")
        smileUpdate(state.log)
        checkExtraModules(state.log)
        state.log.info("reloading ...")
        "reload" :: state

      }
      else state
    }
  }

  /**
   * Writes the installed version into the project's version file only when the file is missing, so
   * an existing project keeps its recorded version. The smile command runs this before
   * checkBasics.
   */
  private def initProjectVersion() = {
    //create relax version file
    val versionFile = ProjectHome.versionFileName.asFile
    if (versionFile.notExists) {
      IO.write(versionFile, RelaxHome.RELAX_VERSION)
    }
  }

  /**
   * Returns true only if the installed and project versions are equal and every required lib and
   * component is installed or can be installed. Versions are compared as strings with
   * String.compareTo, and a positive result means the installation is ahead of the project.
   */
  def checkBasics(log: Logger): Boolean = {

    if (RelaxHome.RELAX_VERSION.compareTo(ProjectHome.relaxVersion) > 0) {
      log.error(s"Smile version mismatch(${RelaxHome.RELAX_VERSION}) : Project Smile version: ${ProjectHome.relaxVersion}. Either" +
        " run 'steps-to-update-smile' to follow the steps to update the project to current smile version OR" +
        " run 'one-step-smile-upgrade' to do it automatically or  Exit!")
      return false
    }

    if (RelaxHome.RELAX_VERSION.compareTo(ProjectHome.relaxVersion) < 0) {
      log.error(s"Smile version mismatch(${RelaxHome.RELAX_VERSION}) : Project Smile version: ${ProjectHome.relaxVersion}." +
        s" Exit and upgrade Smile to the version ${ProjectHome.relaxVersion}")
      return false
    }

    // Libraries the project names that are missing from the installed entries; each is installed
    // in turn.
    val LibDiffList = Lib.libNameList.filterNot(Lib.installedLibEntryList.map(_.name).contains(_))
    if (LibDiffList.nonEmpty) {
      log.info(s"the following lib(s) are to be installed before proceeding : ${LibDiffList.mkString(",")}")
      LibDiffList.foreach { libName =>
        log.info(s"installing ${libName} ...")
        // The first failed install stops the check at once with false; later libraries are not
        // tried.
        if (LibCommands.installLib(libName, log).not) {
          log.warn(s"not able to install ${libName}")
          return false
        }
      }
    }

    // Same procedure for components: missing ones are installed in turn and the first failure
    // returns false.
    val componentDiffList = Component.fqComponentNameList.filterNot(Component.installedFqComponentNameList.contains(_))
    if (componentDiffList.nonEmpty) {
      log.info(s"the following component(s) are to be installed before proceeding : ${componentDiffList.mkString(",")}")
      componentDiffList.foreach { componentName =>
        log.info(s"installing ${componentName} ...")
        if (ComponentCommands.installComponent(componentName, log).not) {
          log.warn(s"not able to install ${componentName}")
          return false
        }
      }
    }

    true
  }

  /**
   * Startup hook: the boolean from checkBasics is ignored here, so a failed check only logs. Each
   * aliasMap entry becomes a queued `alias key = value` command, e.g. key b and value compile give
   * `alias b = compile`, in the map's iteration order.
   */
  lazy val initChecks = { state: State =>

    checkBasics(state.log)

    val aliasList = PrivatePublicEntry.aliasMap.map { keyvalue =>
      val (key, value) = keyvalue
      s"alias ${key} = ${value}"
    }

    aliasList.foldRight(state)(_ :: _)

  }

  lazy val deleteUnWantedDirs = Command.command("delete-unwanted-dirs") { state =>
    // Same scan as the smile command runs, but with deletion switched on.
    checkExtraModules(state.log, deleteThem = true)
    state
  }

  /**
   * Module directories are laid out as modules/<group>/<module>, so the second-level entries are
   * compared by name with the module names. Java's listFiles returns null for a plain file or an
   * unreadable directory, hence the Option wrappers that turn such cases into nothing.
   */
  def checkExtraModules(log: Logger, deleteThem: Boolean = false) {
    val moduleNames = SmileXml.allSbtModuleNodeList.map(_.name)
    val modulesDir = ProjectHome.modulesDir
    val dir = new File(modulesDir)
    val existingModuleNamesDir = if (dir.exists()) {
      Option(dir.listFiles()).getOrElse(Array[File]()).flatMap(f => Option(f.listFiles()).getOrElse(Array[File]()))
    } else {
      Array[File]()
    }

    val diffDirs = existingModuleNamesDir.filterNot(x => moduleNames.contains(x.getName))
    if (diffDirs.length > 0) {
      log.warn(s"Following dir/module(s) should NOT be there:\n${diffDirs.map(_.getAbsolutePath).mkString("\n")}")
      if (deleteThem) {
        // IO.delete removes each listed entry with everything below it.
        diffDirs.foreach { f => IO.delete(f) }
        log.info("They are deleted!\n")
      } else {
        log.warn(" 'delete-unwanted-dirs' to remove them permanently.")

      }
    }
  }

  /**
   * Needs a staged distribution; it throws if the Unix start script under
   * target/universal/stage/bin is missing. It clones the start scripts as `<model>-i` launchers
   * that start CommandStarter instead of the server, then copies lib module conf files into the
   * stage conf folder.
   */
  def createSmileStarter() {
    // Reads the whole file, replaces every occurrence of token and writes it back.
    def replace(file: File, token: String, replacedToken: String) {
      val content = IO.read(file);

      val newContent = content.replace(token, replacedToken);
      IO.write(file, newContent)

    }

    //1. create smile starter file in stage dir

    val startFile = new File(ProjectHome.appPath) / "target" / "universal" / "stage" / "bin" / ProjectHome.modelName
    if (!startFile.exists()) {
      throw new Exception("file:" + startFile.getAbsolutePath + " does not exist!")
    }
    val smileFile = startFile.getParentFile / (ProjectHome.modelName + "-i")
    // The third argument keeps the modification time of the original script.
    IO.copyFile(startFile, smileFile, true)

    replace(smileFile, "play.core.server.ProdServerStart", "com.veltetro.smile.command.CommandStarter")
    replace(smileFile, "com.veltetro.smile.SmileServer", "com.veltetro.smile.command.CommandStarter")
    // The false flag makes the script executable for all users, not only the owner.
    smileFile.setExecutable(true, false)

    val startBatchFile = new File(ProjectHome.appPath) / "target" / "universal" / "stage" / "bin" / (ProjectHome.modelName + ".bat")
    val smileBatchFile = startBatchFile.getParentFile / (ProjectHome.modelName + "-i.bat")
    IO.copyFile(startBatchFile, smileBatchFile, true)

    replace(smileBatchFile, "play.core.server.ProdServerStart", "com.veltetro.smile.command.CommandStarter")
    replace(smileBatchFile, "com.veltetro.smile.SmileServer", "com.veltetro.smile.command.CommandStarter")
    smileBatchFile.setExecutable(true, false)

    val confDir = new File(ProjectHome.appPath) / "target" / "universal" / "stage" / "conf"
    SmileXml.allModuleNodeList.filter(_.isLibModule).foreach { moduleNode =>
      // For root R, group g and module Auth, this reads R/modules/g/Auth/conf/auth.conf and copies
      // it to stage/conf/auth.conf; modules without such a file are skipped.
      val confFile = moduleNode.importComponentRootPath.get + "/modules/" + moduleNode.groupName + "/" + moduleNode.name + "/conf/" + moduleNode.name.toLowerCase() + ".conf"
      val destConfFile = confDir + "/" + moduleNode.name.toLowerCase() + ".conf"
      if (new File(confFile).exists()) {
        IO.copyFile(new File(confFile), new File(destConfFile))
      }

    }
    //2. create .conf file for imported modules
  }

  def smileUpdate(log: Logger) {

    // SmileXml is reloaded before the ksmile file is turned into the smile XML and written. It is
    // reloaded again afterwards so that every later step reads the freshly written content.
    SmileXml.reload(true)
    val gen = new SmileXmlGenerator(ProjectHome.kSmileFileName, log)
    val smileContent = gen.toSmile
    IO.write(new File(ProjectHome.smileXmlFileName), smileContent)

    SmileXml.reload(false)

    // Both build files are generated from the reloaded module list, and the `reload` the smile
    // command queues makes sbt pick them up.
    updatePlaySmileBuildFile()
    updateBuildSbt()

    //2.create module if does not exist.
    log.info("updating modules ...")
    // Only modules that do not exist yet are created; existing module directories are left alone.
    SmileXml.allSbtModuleNodeList.filterNot(_.moduleAlreadyExist).foreach(_.createModule(log))

    //3.create component/* directories with readme.txt

    SmileXml.exportNodeList.map(x => new File(ProjectHome.componentDir) / x.exportName).filterNot(_.exists()).foreach { dir =>
      // Runs only for export names whose directory under componentDir is missing, so an existing
      // readme is never overwritten.
      val readmeTxt = "write your component usage etc. etc."
      log.info(s"creating ${(dir / "readme.txt").getAbsolutePath} ")
      IO.write((dir / "readme.txt"), readmeTxt)
    }

    // bundles start
    updateBundle(log)
  }

  /**
   * Sets up a release directory for each bundle that lacks one under releaseDir; existing bundle
   * directories, including any edited scripts, are left unchanged.
   */
  private def updateBundle(log: Logger) {
    SmileXml.bundleNodeList.map(x => new File(ProjectHome.releaseDir) / x.name).filterNot(_.exists()).foreach { bundleDir =>
      val readmeTxt = "write your bundle usage etc. etc."
      log.info(s"creating ${(bundleDir / "readme.txt").getAbsolutePath} ")
      IO.write((bundleDir / "readme.txt"), readmeTxt)

      // Starts the server in the background on port 9000, writing its pid to play.pid, which
      // stop-server.sh then reads to kill it.
      val startServerString = s"""nohup ./bin/${ProjectHome.modelName} -Dhttp.port=9000 -Dpidfile.path=play.pid & """
      IO.write((bundleDir / "start-server.sh"), startServerString)
      (bundleDir / "start-server.sh").setExecutable(true, false)

      val stopServerString = s"""kill `cat ./play.pid` """
      IO.write((bundleDir / "stop-server.sh"), stopServerString)
      (bundleDir / "stop-server.sh").setExecutable(true, false)

      // `$$` in the s-interpolator gives a literal `$`, so the script forwards all its arguments
      // via "$@" to the `<model>-i` launcher that createSmileStarter makes; model m and bundle b
      // give `m-b.sh`.
      val scriptString = s"""./bin/${ProjectHome.modelName}-i "$$@" """
      IO.write((bundleDir / s"${ProjectHome.modelName}-${bundleDir.name}.sh"), scriptString)
      (bundleDir / s"${ProjectHome.modelName}-${bundleDir.name}.sh").setExecutable(true, false)

    }
  }

  def updatePlaySmileBuildFile() {
    //4. create project/ApplicationBuild.scala from template

    import collection.JavaConverters._
    // StringTemplate works with Java collections, so the Scala lists are converted before they are
    // set as attributes.
    val moduleNodeList = SmileXml.allSbtModuleNodeList.asJava
    val importLibEntryList = SmileXml.importLibEntryList.flatMap(_.libList).distinct.asJava

    val allButViewModuleNodeList = moduleNodeList.asScala.filterNot(_.isViewModule).asJava

    val scalaReader = new FileReader(RelaxHome.buildTemplatePath + "/2.play.application.build.scala.txt")
    // The template group is parsed inside try and the reader is closed in finally, whether or not
    // parsing fails.
    val stg: StringTemplateGroup = try new StringTemplateGroup(scalaReader) finally scalaReader.close();
    val st = stg.getInstanceOf("main")
    st.setAttribute("importLibEntryList", importLibEntryList)
    st.setAttribute("allButViewModuleNodeList", allButViewModuleNodeList)

    val s = st.toString()
    // The generated text replaces project/ApplicationBuild.scala outright on every smile run.
    IO.write(file(ProjectHome.appPath) / "project/ApplicationBuild.scala", s)

  }

  def updateBuildSbt() {
    //5. create build.sbt from template

    import collection.JavaConverters._
    val moduleNodeList = SmileXml.allSbtModuleNodeList.asJava
    // The module list is split into the groups the build.sbt template takes, each converted to a
    // Java list.
    val allButViewModuleNodeList: java.util.List[ModuleNode] = moduleNodeList.asScala.filterNot(_.isViewModule).asJava
    val allSrcModuleNodeList = moduleNodeList.asScala.filter(_.isSourceModule).asJava
    // The sbt project names are the module name plus `Project`, e.g. auth gives authProject.
    val allProjectNameList = moduleNodeList.asScala.map(_.name + "Project").asJava
    val playModuleNodeList = moduleNodeList.asScala.filter(_.isPlayModule).asJava
    // Modules that are neither play nor view modules.
    val otherModuleNodeList = moduleNodeList.asScala.filterNot(_.isPlayModule).filterNot(_.isViewModule).asJava
    val viewModuleList = moduleNodeList.asScala.filter(_.isViewModule).asJava

    val sbtReader = new FileReader(RelaxHome.buildTemplatePath + "/2.play.application.build.sbt.txt")
    val stg: StringTemplateGroup = try new StringTemplateGroup(sbtReader) finally sbtReader.close();
    val st = stg.getInstanceOf("main")
    st.setAttribute("appName", SmileXml.projectName)
    st.setAttribute("allButViewModuleNodeList", allButViewModuleNodeList)
    st.setAttribute("allSrcModuleNodeList", allSrcModuleNodeList)
    st.setAttribute("allProjectNameList", allProjectNameList)
    st.setAttribute("playModuleNodeList", playModuleNodeList)
    st.setAttribute("otherModuleNodeList", otherModuleNodeList)
    st.setAttribute("viewModuleList", viewModuleList)

    val newContent = st.toString()

    //6. update build.sbt
    val helper = new FileGenHelper(ProjectHome.appPath + "/build.sbt", "// smile - dont edit anything below.")

    helper.appendToFile(newContent)
  }

  /**
   * Builds a smile XML document for a bundle: a header carrying the project's names, the installed
   * version and the bundle's name and version, then one group element per groupName holding each
   * module's own XML, then the closing tag.
   */
  def createSmileXml(bundleNode: BundleNode) = {

    val initContent =
      s"""<?xml version="1.0" encoding="UTF-8"?>
            <!DOCTYPE smile SYSTEM "smile.dtd">
            <smile name="${SmileXml.projectName}" good-name="${SmileXml.goodName}" smile-version="${RelaxHome.RELAX_VERSION}" model-name="${SmileXml.modelName}" release-name="${bundleNode.name}" version="${bundleNode.version}">
                      """

    // groupBy yields a Map, so the groups come out in the map's iteration order, not in module
    // list order.
    val content = bundleNode.moduleList.groupBy(_.groupName).map { keyValue =>
      val (groupName, moduleNodeList) = keyValue
      s"""<group name="${groupName}">
           |  ${moduleNodeList.map(_.xmlRepresentation).mkString("\n")}
           |</group>
           |
             """.stripMargin
    }.mkString("\n")

    val endContent =
      s"""</smile>"""

    initContent + "\n" + content + "\n" + endContent + "\n"

  }

  /**
   * moduleList is read once, when this lazy val is first forced, so later runs show the module
   * names from that moment. infoString is a def, so the other values are read each time the
   * command runs.
   */
  lazy val projectInfoCommand = {

    val moduleList = SmileXml.allModuleNodeList

    def infoString: String = {
      s""" Smile Version : ${RelaxHome.RELAX_VERSION}
         | Project : ${ProjectHome.projectName}
         | Modules : ${moduleList.filter(_.isSourceModule).map(_.name).mkString(", ")}
         | Imported Modules : ${if (!moduleList.exists(_.isLibModule)) "None" else moduleList.filter(_.isLibModule).map(_.name).mkString(", ")}
         | Extended Modules : ${if (!moduleList.exists(x => x.isLibModule && x.isSbtModule)) "None" else moduleList.filter(x => (x.isLibModule && x.isSbtModule)).map(_.name).mkString(", ")}
         | Added Components : ${if (Component.fqComponentNameList.isEmpty) "None" else Component.fqComponentNameList.mkString(", ")}
         | Added Lib : ${if(Lib.libNameList.isEmpty) "None" else Lib.libNameList.mkString(", ")}
         | Smile Home : ${new File(RelaxHome.relaxDir).getCanonicalPath}
         | Installed Components : ${Component.installedFqComponentNameList.sorted.mkString(",")}
         | Installed Libs : ${Lib.installedLibEntryList.map(_.name).sorted.mkString(",")}
          """.stripMargin
    }

    Command.command("project-info") { state =>
      println(infoString)
      state
    }

  }

}
