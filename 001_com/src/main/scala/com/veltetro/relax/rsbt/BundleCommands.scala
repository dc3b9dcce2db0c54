/*
 * Defines sbt commands that package a named bundle into a release zip. `bundle` checks the bundle
 * name against SmileXml's bundle list and checks any sub-bundle directory under the release dir.
 * It then queues compile, bundle-update-route, stage and internal-bundle so sbt runs them in that
 * order. bundle-update-route regenerates the main route file from the bundle's modules before
 * staging. internal-bundle gathers the staged bin and lib plus conf files into a temporary
 * directory, zips it into the release dir, then regenerates the route file again.
 */
package com.veltetro.relax.rsbt

import sbt._
import com.veltetro.relax.reader.SmileXml
import com.veltetro.Relax._
import com.veltetro.relax.ProjectHome

// Bundle layout: target/universal/stage/bin -> ^bin, target/universal/stage/lib -> ^lib,
// module config files -> ^conf
object BundleCommands {

  /**
   * `bundle` queues the other two commands by name, so they must be registered with it.
   */
  lazy val list = List(bundleCommand, bundleUpdateRouteCommand, internalBundleCommand)

  lazy val bundleCommand =
    Command.args("bundle", "<name>") {
      case (state: State, args: Seq[String]) =>

        // With no arguments the model name is the bundle name; "bundle web prod" gives bundleName
        // web and subBundle Some(prod), and any further arguments are ignored.
        val bundleName = if (args.isEmpty) SmileXml.modelName else args.head
        val subBundle = if (args.isEmpty) None else args.tail.headOption

        // With no sub-bundle this short-circuits to true, so subBundle.get is never reached.
        val subBundleDirCheck = subBundle.isEmpty || {
          val f = ProjectHome.releaseDir.asFile / bundleName / subBundle.get
          f.isDirectory
        }

        if (SmileXml.bundleNodeList.exists(_.name == bundleName).not)
        {
          state.log.error(" bundle Name not found: " + bundleName + " : available values : " + SmileXml.bundleNodeList.map(_.name).mkString(","))
          state
        }
        else
        // Returning the unchanged state on either failure queues nothing. internal-bundle gets the
        // raw args so it applies the same model-name default, while bundle-update-route is given
        // bundleName explicitly because it has no default.
        if(subBundleDirCheck.not)
        {
          state.log.error(" sub bundle dir : " + ProjectHome.releaseDir.asFile / bundleName / subBundle.get + " does not exist! ")
          state
        }
        else {
            "compile" ::
            "bundle-update-route " + bundleName ::
              "stage" ::
              "internal-bundle " + args.mkString(" ") ::
              state
        }

    }

  lazy val bundleUpdateRouteCommand =
    Command.args("bundle-update-route", "<name>") {
      case (state: State, args: Seq[String]) =>

        // Unlike the other two commands, this one requires the bundle name as an argument.
        if (args.length < 1) {
          state.log.error("bundle Name expected : <bundle-name>  available values : " + SmileXml.bundleNodeList.map(_.name).mkString(","))
          state
        } else {
          if (SmileXml.bundleNodeList.exists(_.name == args.head).not) {
            state.log.error(" bundle Name not found: " + args.head + " : available values : " + SmileXml.bundleNodeList.map(_.name).mkString(","))
            state
          }
          else {
            // The exists check above guards this lookup.
            val bundleNode = SmileXml.bundleNodeList findMust (_.name == args.head)
            val moduleList = bundleNode.moduleList

            RootProjectTasks.generateMainRouteFile(moduleList)

            state
          }
        }
    }

  lazy val internalBundleCommand =
    Command.args("internal-bundle", "<name>") {
      case (state: State, args: Seq[String]) =>

        val bundleName = if (args.isEmpty) SmileXml.modelName else args.head
        val subBundle = if (args.isEmpty) None else args.tail.headOption

        // internal-bundle reads target/universal/stage under this path, so it relies on stage
        // having run first, as `bundle` arranges.
        val bd = new File(ProjectHome.appPath)

        // No name check here; `bundle` validates the name before queueing this command.
        val bundleNode = SmileXml.bundleNodeList findMust (_.name == bundleName)
        val moduleList = bundleNode.moduleList
        val dirName = bundleNode.fqName

        // The outer finally deletes td whether packaging succeeds or throws.
        val td = IO.createTemporaryDirectory
        try {

        // bin/<model>-i (CommandStarter), which release/<bundle>/<model>-<bundle>.sh runs
        Commands.createSmileStarter()
        // The starter is created before bin is copied so that it lands in the bundle.
        IO.copyDirectory(bd / "target" / "universal" / "stage" / "bin", td / dirName / "bin")

        // server-side modules: copy their conf files except the module xml and routes
        moduleList.filter(_.isServerSideModule).foreach {
          module =>
            val moduleConfDir = new File(module.confDir)

            val confFiles = if (moduleConfDir.exists) moduleConfDir.listFiles.filterNot(_.isDirectory) else Array[File]()

            // For a module named Order this skips Order.xml and order.routes.
            confFiles.filterNot(x => List(module.name + ".xml", module.name.toLowerCase + ".routes").contains(x.getName)).foreach {
              file => IO.copyFileToDir(file, td / dirName / "conf")
            }
        }

        moduleList.filter{x => x.isPlayModule || x.isViewModule}.foreach {
          module =>
            val privilegeFile = new File(ProjectHome.confDir + "/privilege/" + module.name + ".privilege.xml")
            if (privilegeFile.exists)
              IO.copyFileToDir(privilegeFile, td / dirName / "conf" / "privilege")
        }

        // server-side lib modules: copy the original module config file to ^conf
        moduleList.filter{_.isServerSideModule}.filter(_.isLibModule).foreach {
          module =>
            IO.copyFileToDir(new File(module.fqOriginalModuleConfFileName), td / dirName / "conf")

            // process modules also ship their temporal file
            if (module.isProcessModule)
            {
              val temporalFileName = module.remoteConfDirPath.get + "/" + module.name + ".temporal.xml"

                IO.copyFileToDir(new File(temporalFileName), td / dirName / "conf")
            }

            if(module.isPlayModule || module.isViewModule) {
              val privilegeFile =  new File(module.remoteConfDirPath.get + "/privilege/" + module.name + ".privilege.xml")

              if (privilegeFile.exists)
              {
                IO.copyFileToDir(privilegeFile, td / dirName / "conf" / "privilege")
              }
            }

        }

        // Only top-level files are copied, minus quotes.txt and jvmopts; subdirectories are
        // skipped apart from flow below.
        new File (ProjectHome.confDir).listFiles.filterNot(_.isDirectory).
          filterNot(x => List("quotes.txt", "jvmopts").contains(x.getName)).

          foreach {
          file => IO.copyFileToDir(file, td / dirName / "conf")
        }

        // copy everything from the conf/flow dir
        if((ProjectHome.confDir.asFile / "flow").exists)
        {
          IO.copyDirectory(ProjectHome.confDir.asFile / "flow", td / dirName / "conf" / "flow")
        }


        IO.copyDirectory(bd / "target" / "universal" / "stage" / "lib", td / dirName / "lib")

        // Written after the conf copies, so it replaces any smile.xml copied from the project conf
        // dir.
        IO.write(td / dirName / "conf" / "smile.xml", Commands.createSmileXml(bundleNode))

        // A sub-bundle directory replaces the bundle directory rather than adding to it; only its
        // plain files go into the bundle root, not its subdirectories.
        val specificDir = if (subBundle.isDefined) ProjectHome.releaseDir.asFile / bundleNode.name / subBundle.get  else  ProjectHome.releaseDir.asFile / bundleNode.name

        if (specificDir.exists && specificDir.isDirectory) {
          (specificDir).listFiles.filter(_.isFile).foreach {
            file =>
              IO.copyFile(file, td / dirName / file.getName, preserveLastModified = true)
          }
        }

        def filesWithPath(dir: File, relativeTo: File) = {
          // Paths are relative to td, so entries start with dirName, e.g. td/web/bin/x becomes
          // web/bin/x.
          val files = (dir ** "*").get.filter(_ != dir)
          files.map(x => (x, x.relativeTo(relativeTo).get.getPath))

        }
        val allFilesWithPath = filesWithPath(td / dirName, td)

        val zipFile = new File(ProjectHome.releaseDir) / (dirName + ".zip")

        // ProjectHome.releaseDir would contain bundle zip; entries keep the files' unix modes (bin/, the scripts)
        IO.delete(zipFile)
        val zipEnv = new java.util.HashMap[String, String]
        zipEnv.put("create", "true")
        // Lets setPosixFilePermissions below store each file's unix mode in the zip entry.
        zipEnv.put("enablePosixFileAttributes", "true")
        val zipFs = java.nio.file.FileSystems.newFileSystem(zipFile.toPath, zipEnv)
        try allFilesWithPath.foreach { case (f, path) =>
          val entry = zipFs.getPath(path)
          if (f.isDirectory) java.nio.file.Files.createDirectories(entry)
          else {
            // Parent entries are created first because a file may be visited before its directory.
            java.nio.file.Files.createDirectories(entry.getParent)
            java.nio.file.Files.copy(f.toPath, entry)
            java.nio.file.Files.setPosixFilePermissions(entry, java.nio.file.Files.getPosixFilePermissions(f.toPath))
          }
        } finally zipFs.close()

        // Called with no module list, unlike bundle-update-route, after the zip is written.
        RootProjectTasks.generateMainRouteFile()

        state.log.info("release file created at : " + zipFile.getAbsolutePath)

        state
        } finally IO.delete(td)
    }
}
