/*
 * Reads a Vue component of a section and derives its file path, import clause and absolute file
 * name. Views go under "views" and others under "components", with the optional dir-fragment in
 * between, e.g. "section/main/components/forms/Login.vue", or "section/main/views/Home.vue"
 * without one.
 */
package com.veltetro.relax.reader.view

import scala.beans.BeanProperty
import scala.xml.Node

class ViewComponentNode(node : Node, sectionNode: SectionNode) {

  // -- properties

  @BeanProperty
  val name : String = (node \ "@name").text.trim

  @BeanProperty
  val isView: Boolean = (node \ "@isView").text.trim == "true"

  val fqName: String = sectionNode.name + "." + name

  @BeanProperty
  val seed : String = (node \ "@seed").text.trim

  val dirFragment = (node \ "@dir-fragment").text

  val fileName: String = "section/" + sectionNode.name + "/" + (if (isView) "views" else "components") + (if (dirFragment.isEmpty) "/" else s"/${dirFragment}/") + s"${name}"

  val fileNameFragment : String = fileName + ".vue"

  @BeanProperty
  lazy val importPath: String = sectionNode.name + "$" + name + " from '@/" + fileNameFragment + "'"

  val fqFileName = {
    sectionNode.viewModuleRootNode.viewModuleNode.srcDir + "/" + fileNameFragment
  }

}
