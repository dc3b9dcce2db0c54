package com.veltetro.relax.util

import sbt._
import java.io.{File, StringReader, FileReader}
import com.veltetro.relax.RelaxHome
import org.antlr.stringtemplate.StringTemplateGroup
import org.antlr.stringtemplate.StringTemplate
import java.lang.reflect.Method
import java.lang.annotation.Annotation

/** helper class for generating code in classes */
class ClassGenHelper(@scala.beans.BeanProperty val fqClassName: String, rootDir: String) {
  /**
   * A name without dots gives one part, so packageName is empty and fileName contains "//".
   */
  private val parts = fqClassName.split("\\.").toList

  /** e.g. java.lang */
  @scala.beans.BeanProperty
  lazy val packageName = parts.init.mkString(".")

  /** e.g. Integer */
  @scala.beans.BeanProperty
  lazy val justClassName = parts.last

  /** e.g. Integer.scala
   * also supports inner classes by using the part before the $ as the file and class name
   * */
  def justFileName = if (justClassName.contains("$")) //inner class, use outer class to derive file name
    // For "com.a.Outer$Inner", packageName is "com.a" and this gives "Outer.scala".
    justClassName.substring(0, justClassName.indexOf("$")) + ".scala"
  else
    justClassName + ".scala"

  /** Full path to open file. */
  def fileName = rootDir + "/" + packageName.replace('.', '/') + "/" + justFileName

  def writeToFile(content: String) = {
    IO.write(file, content)
  }

  /**
   * Only ClassNotFoundException becomes None; other loading or initialization errors propagate.
   * Class.forName also initializes the class.
   */
  def clazz = try {
    Some(Class.forName(fqClassName))
  }
  catch {
    case e: ClassNotFoundException => None
  }

  def classExists = clazz.isDefined

  def fileExists = file.exists

  def file = new File(fileName)

  def getAnnotatedMethodList(annotationClass: Class[_ <: Annotation]): List[Method] = {
    clazz match {
      case None => Nil
      // getMethods returns only public methods, inherited ones included.
      case Some(theClass) => List(theClass.getMethods.filter(_.isAnnotationPresent(annotationClass)): _*)
    }
  }
}

object ClassGenHelper {
  val SMILE_XML_MARKER = "<!--smile todo " //signature is that they dont end with -->
  val SMILE_CODE_MARKER = "/* smile todo " //signature is that they dont end with */
  val SMILE_SINGLE_LINE_CODE_MARKER = "//smile todo "

  def getContentTillMarker(fileName: String): String = {
    val existingContent = IO.read(new File(fileName))
    // Only the code marker is searched, never the XML or single-line markers.
    val smileMarkerIndex = existingContent.indexOf(SMILE_CODE_MARKER)

    val smileMarkerAbsent = (smileMarkerIndex == -1)
    if (!smileMarkerAbsent)
      existingContent.substring(0, smileMarkerIndex)
    else
      existingContent
  }

  /** appends new content to the file past the smile code marker, which is then appended.
   * If the marker is not there (e.g. by first run or by user removal), then the marker and new content are added to the end of the file.
   * The marker content is enclosed in a /* */ block. **/
  def appendToFile(fileName: String, newContent: String): Unit = {
    val file = new File(fileName)
    val existingContent = IO.read(file)
    val smileMarkerIndex = existingContent.indexOf(SMILE_CODE_MARKER)

    val smileMarkerAbsent = (smileMarkerIndex == -1)
    // With no marker and blank new content the file is left untouched. With a marker and blank
    // content, the old marker block is removed.
    if (smileMarkerAbsent && newContent.trim.length == 0)
      return
    val oldContent = if (!smileMarkerAbsent)
      existingContent.substring(0, smileMarkerIndex)
    else
      existingContent
    // Everything from the marker to the end of the file is replaced, so text a user put after the
    // marker is lost.
    val fullContent = oldContent + (if (newContent.trim.length > 0) "\n" + SMILE_CODE_MARKER + " " + newContent + "\n*/\n" else "")
    IO.write(file, fullContent)
  }

  /** fileName must be relative to RelaxHome.codeGenTemplatePath **/
  def getTemplate(fileName: String, templateName: String): StringTemplate = {
    val reader = new FileReader(RelaxHome.codeGenTemplatePath + "/" + fileName)
    try new StringTemplateGroup(reader)
      .getInstanceOf(templateName) finally reader.close()
  }

  /** fileNames must be relative to RelaxHome.codeGenTemplatePath **/
  def getTemplate(fileNameList: List[String], templateName: String): StringTemplate = {
    // Files are joined with newlines so the end of one file does not run into the next.
    val contents = fileNameList map {
      fileName: String =>
        val source = scala.io.Source.fromFile(new File(RelaxHome.codeGenTemplatePath + "/" + fileName))
        try source.mkString finally source.close()
    } mkString ("\n")
    new StringTemplateGroup(new StringReader(contents))
      .getInstanceOf(templateName)
  }
}
