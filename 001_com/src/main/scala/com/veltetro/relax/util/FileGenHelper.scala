package com.veltetro.relax.util

import sbt._
import java.io.File

/** helper class for generating code */
class FileGenHelper(fileName: String, marker: String) {

  /**
   * A def, so it reads file at call time, after the val below is set.
   */
  def fileExists = file.exists

  val file = new File(fileName)
  /**
   * The marker is matched only at a line start, so a marker on the file's first line is not found.
   */
  val markerLine = "\n" + marker

  /** appends new content to the file past the marker, which is then appended.
   * If the marker is not there (e.g. on first run or by removal of marker by user), then the marker and new content are added to the end of the file.
  *  */
  def appendToFile(newContent: String): Unit = {
    // A missing file is treated as empty and is created on write.
    val existingContent = if (file.exists) IO.read(file) else ""
    val smileMarkerIndex = existingContent.indexOf(markerLine)

    val smileMarkerAbsent = (smileMarkerIndex == -1)
    if (smileMarkerAbsent && newContent.trim.length == 0)
      return
    val oldContent = if (!smileMarkerAbsent)
      existingContent.substring(0, smileMarkerIndex)
    else
      existingContent
    val fullContent = oldContent + (if (newContent.trim.length > 0) markerLine + "\n\n" + newContent + "\n" else "")
    IO.write(file, fullContent)
  }
}
