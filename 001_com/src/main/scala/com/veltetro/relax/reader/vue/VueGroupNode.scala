/*
 * Represents a group element that names a text file in the public group directory. It builds
 * content from the files of other groups and from fragments of the same module.
 */
package com.veltetro.relax.reader.vue

import scala.xml._
import scala.collection.JavaConverters._
import com.veltetro.Relax._
import scala.beans.BeanProperty
import java.io.File
import sbt.IO

class VueGroupNode(node: Node, vueModuleRootNode: VueModuleRootNode) {

  val vueModuleNode = vueModuleRootNode.vueModuleNode

  @BeanProperty
  val name = (node \ "@name").text.trim
  lazy val fqName = vueModuleRootNode.name + "::" + name
  @BeanProperty
  val groupRefNameList = (node \ "group-ref").map(_ \ "@fqName").map(_.text.trim)
  @BeanProperty
  val fragmentRefNameList = (node \ "fragment-ref").map(_ \ "@name").map(_.text.trim)

  /**
   * Group "Header" maps to <publicGroupDir>/header.txt.
   */
  lazy val fqFileName = vueModuleNode.publicGroupDir + "/" + name.toLowerCase() + ".txt"

  def fileContent = {
    val file = new File(fqFileName)
    if (file.exists)
      IO.read(file)
    else
      ""
  }

  /**
   * Referenced groups contribute only their own file text, not the groups they reference. Group
   * texts are joined by blank lines, fragment texts likewise, and the two parts are then
   * concatenated with no separator. An unknown group fqName or fragment name throws
   * NoSuchElementException.
   */
  def rawContent = {
    val groupContent = groupRefNameList.map(VueModuleReader.getVueGroupNode(_).get).map(_.fileContent).mkString("\n\n")
    val fragmentContent = fragmentRefNameList.map(name => vueModuleRootNode.fragmentList.find(x => x.name == name).get).map(_.content).mkString("\n\n")
    groupContent + fragmentContent
  }

}
