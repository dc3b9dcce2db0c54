/*
 * Reads a library list file, named after its parent directory, and drops lines starting with //.
 */
package com.veltetro.relax

import java.io.File

import scala.beans.BeanProperty
import collection.JavaConverters._

class LibEntry(libTxtFile: File) {
  assert(libTxtFile.exists && libTxtFile.isFile, s"file not found :${libTxtFile.getAbsolutePath}")

  @BeanProperty val name = libTxtFile.getParentFile.getName

  /**
   * Blank lines stay as empty strings, since only trimmed lines starting with // are filtered.
   */
  val libList: List[String] = {
    val source = scala.io.Source.fromFile(libTxtFile)
    try source.
      getLines().toList.
      map(_.trim).
      filterNot(_.startsWith("//"))
    finally source.close()
  }

  @BeanProperty val libListAsJava = libList.asJava

 }
