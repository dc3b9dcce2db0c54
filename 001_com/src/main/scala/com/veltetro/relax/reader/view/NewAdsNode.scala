/*
 * Describes an ads file to be created: fqFileName places "<name>.kviewads" under the module name
 * and dir-fragment, next to the module's lang file, and code gives its header line, e.g. "module
 * Cart (shop)".
 */
package com.veltetro.relax.reader.view

import com.veltetro.Relax.RichString

import scala.xml.Node

class NewAdsNode(node : Node, viewModuleRootNode: ViewModuleRootNode) {

  // -- fields

  private val name = (node \ "@name").text.trim

  private val dirFragment = (node \ "@dir-fragment").text.trim

  lazy val fqFileName : String = {
    val fileName: String = s"$name.kviewads"
    val actualDirFragment = viewModuleRootNode.name + "/" + dirFragment
    viewModuleRootNode.viewModuleNode.langFileName.asFile.getParentFile.getCanonicalPath + "/" + actualDirFragment + "/" + fileName
  }

  // -- other methods

  def code: String = {
    s"""module $name (${viewModuleRootNode.name})"""
  }

}
