/*
 * Adds implicit helpers to sbt.IO and java.io.File for copying a file into a directory, recursive
 * listing, deleting, and reading or writing whole files as text.
 */
package com.veltetro.relax.predef

import java.io.File

import com.veltetro.relax.FileUtils
import sbt.fileToRichFile

trait IOPredef {

  implicit class RichIO(io: sbt.IO.type) {
    def copyFileToDir(sourceFile : File , toDir : File, preserveLastModified : Boolean = false ) {
      val sourceFileName = sourceFile.getName
      val targetFile = toDir / sourceFileName
      io.copyFile(sourceFile,targetFile,preserveLastModified)
    }
  }

  implicit class RichFile(file: File) {
    def notExists = !file.exists

    def recursiveListFiles: List[File] = {
      val these = file.listFiles
      // listFiles gives null for a non-directory or on an I/O error, which yields Nil. Direct
      // children come first, then the descendants of each subdirectory.
      if (these == null) Nil else these.toList ++ these.filter(_.isDirectory).flatMap(RichFile(_).recursiveListFiles)
    }

    def deleteIfExists(): Unit = if(file.exists) sbt.IO.delete(file)

    def content = FileUtils.getContent(file)

    def write(content: String) = sbt.IO.write(file,content)

    /**
     * Lines are joined with "\n", so the file has no trailing newline.
     */
    def writeLines(lines:List[String]) = sbt.IO.write(file,lines.mkString("\n"))
  }
}
