/*
 * Describes a fragment element that names a file under the module's resource directory, and loads
 * its text for inclusion in a page. Files with extension html are returned as they are, and any
 * other extension is treated as JavaScript and wrapped in a script element.
 */
package com.veltetro.relax.reader.vue

import scala.xml._
import scala.collection.JavaConverters._
import com.veltetro.Relax._
import scala.beans.BeanProperty
import java.io.File
import sbt.IO

/*---------------------------------------------------
 *
 *       F R A G M E N T     N O D E 
 *   
 * **************************************************/

class FragmentNode(node: Node, vueModuleRootNode: VueModuleRootNode) {

  val vueModuleNode = vueModuleRootNode.vueModuleNode

  @BeanProperty
  val name = (node \ "@name").text.trim
  @BeanProperty
  val fileName = (node \ "@file-name").text.trim
  @BeanProperty
  val extn = (node \ "@extn").text.trim

  lazy val isHtml = extn == "html"
  lazy val isJs = !isHtml
  /**
   * For example, file-name "menu" with extn "js" gives <resrcDir>/menu.js.
   */
  lazy val fqFileName = vueModuleRootNode.vueModuleNode.resrcDir + "/" + fileName + "." + extn

  /**
   * Reads the file on each call and trims its content before wrapping; a missing file yields an
   * empty string.
   */
  def content = {
    val file = new File(fqFileName)
    if (file.exists) {
      val content = IO.read(file).trim
      if (isJs) """<script>
""" + content + """
</script>"""
      else
        content
    } else
      ""
  }
}
