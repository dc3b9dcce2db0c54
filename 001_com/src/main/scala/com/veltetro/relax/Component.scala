/*
 * Answers whether a fully qualified component name is listed in the project's import entries file
 * or installed under the component path, and can fall back to a remote repository lookup. Every
 * query rereads the file or rescans the directories, so results always reflect the current disk
 * state. A component counts as installed when a direct subdirectory of the component path holds an
 * export.conf file.
 */
package com.veltetro.relax

import java.io.File

import scala.io.Source
import sbt.Logger

object Component {
  /**
    * if present in the 'import.entries' file
    */
  def present(fqComponentName: String): Boolean =
    fqComponentNameList.contains(fqComponentName)

  def absent(fqComponentName: String): Boolean = !present(fqComponentName)

  /**
    * If installed under the component path
    */
  def installed(fqComponentName: String): Boolean =
    installedFqComponentNameList.contains(fqComponentName)

  def notInstalled(fqComponentName: String): Boolean = !installed(fqComponentName)

  //-----------------------------------------------------------------------------------------
  // 'import.entries'
  //-----------------------------------------------------------------------------------------
  def fqComponentNameList: List[String] = importComponentEntryList.map(_.fqName)

  def importComponentEntryList: List[ImportComponentEntry] = {
    val importEntryFile: File = new File(ProjectHome.importEntryFileName)

    if (importEntryFile.exists) {
      // Lines are trimmed and blank lines dropped; toList forces the whole read before the finally
      // block closes the source.
      val source = Source.fromFile(importEntryFile)
      try source.getLines()
        .map(_.trim)
        .filter(_.nonEmpty)
        .toList
        .map(x => new ImportComponentEntry(x))
      finally source.close()
    } else
      // With no entries file, present is false for every name.
      Nil
  }

  //-----------------------------------------------------------------------------------------
  // installed components under the component path
  //-----------------------------------------------------------------------------------------
  def installedFqComponentNameList: List[String] =
    installedComponentEntryList.map(_.fqName)

  def installedComponentEntryList: List[InstalledComponentEntry] = {
    val xs = for {
      file <- new File(RelaxHome.componentPath).listFiles
      if file.isDirectory
    } yield {
      // Directories without export.conf yield None, which the flatten below removes.
      file.listFiles.find(_.getName == "export.conf").map(exportFile => new InstalledComponentEntry(exportFile))
    }
    xs.flatten.toList
  }

  //-----------------------------------------------------------------------------------------
  // find component locally or remotely
  //-----------------------------------------------------------------------------------------
  /**
    * First search the installed components, then the remote
    * repository
    */
  def findComponent(fqComponentName: String, logger: Logger): Boolean = {
    // The local check runs first, so the remote repository is only queried for components not
    // installed.
    if (installedFqComponentNameList.contains(fqComponentName)) {
      true
    } else {
      // For example, the name x.y gives the file name x.y-smile-, then RELAX_VERSION, then .zip.
      val componentZipFileName = fqComponentName + "-smile-" + RelaxHome.RELAX_VERSION + ".zip"
      RemoteRepository.filePresent(componentZipFileName, logger)
    }
  }
}
