/*
 * Reads a redirect route entry and renders it as a route object literal, e.g. "{ path: '/',
 * redirect: { name : 'home'}}".
 */
package com.veltetro.relax.reader.view

import scala.beans.BeanProperty
import scala.xml.Node

class RedirectNode(node : Node) {

  // -- properties

  @BeanProperty
  val path = (node \ "@path").text.trim

  @BeanProperty
  val fqPageName = (node \ "@fqPageName").text.trim

  val codeFragment: String = {
    s"""{ path: '${path}', redirect: { name : '${fqPageName}'}}"""
  }

}
