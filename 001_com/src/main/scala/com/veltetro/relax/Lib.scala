/*
 * Mirrors the component checks for libraries. Listed names come from the lib import entries file
 * as plain trimmed strings, and installed libraries are component-path subdirectories holding
 * lib.txt. Reverse dependents are found by scanning installed components' declared library lists.
 */
package com.veltetro.relax

import java.io.File

import scala.io.Source

object Lib {
  def present(libName: String): Boolean = libNameList.contains(libName)

  def absent(libName: String): Boolean = !present(libName)

  /**
   * Returns the names of installed components that declare this library. An empty result means no
   * installed component depends on it.
   */
  def reverseDependentList(libName: String): List[String] = {
    Component.installedComponentEntryList
      .filter(entry => entry.dependentLibNameList.contains(libName))
      .map(_.fqName)
  }

  def installed(libName: String): Boolean =
    installedLibEntryList.map(_.name).contains(libName)

  def notInstalled(libName: String): Boolean = !installed(libName)

  //-----------------------------------------------------------------------------------------
  // installed libs (directories holding a 'lib.txt') under the component path
  //-----------------------------------------------------------------------------------------
  def installedLibEntryList: List[LibEntry] = {
    val xs = for {
      file <- new File(RelaxHome.componentPath).listFiles
      if file.isDirectory
    } yield {
      // Directories without lib.txt yield None, dropped by flatten below.
      file.listFiles.find(_.getName == "lib.txt").map(libTxtFile => new LibEntry(libTxtFile))
    }
    xs.flatten.toList
  }

  def libNameList: List[String] = {
    val importEntryFile: File = new File(ProjectHome.libImportEntryFileName)

    if (importEntryFile.exists) {
      val source = Source.fromFile(importEntryFile)
      // toList reads every line before the source is closed. A missing file gives Nil.
      try {
        source.getLines()
          .map(_.trim)
          .filter(_.nonEmpty)
          .toList
      } finally source.close()
    } else
      Nil
  }

}
