/*
 * Models one route element and its nested routes, built recursively from route-element children,
 * each holding its parent. codeFragment renders the element as a route object literal that nests
 * its redirects and children; fqPath joins paths up the parent chain; the remaining members give
 * the layout file path and import for the element's section.
 */
package com.veltetro.relax.reader.view

import scala.beans.BeanProperty
import scala.collection.JavaConverters._
import scala.xml.Node

class RouteElementNode(node : Node, parent: RouteElementNode, viewModuleRootNode: ViewModuleRootNode) {

  @BeanProperty
  val name = (node \ "@name").text

  val fqName = (node \ "@fqName").text

  val sectionName = (node \ "@section").text

  /**
   * Looks the section up by name among the module's sections; .get throws if none matches.
   */
  lazy val sectionNode = viewModuleRootNode.sectionNodeList.asScala.find(_.name == sectionName).get

  val path: String = (node \ "@path").text.trim

  // relative to root
  lazy val fqPath: String = {
    // A root element keeps its path. Parent "/admin" and path "users" give "/admin/users"; parent
    // "/" and path "home" give "/home", since the slash is not doubled.
    if (parent == null) {
      path
    } else {
      if (parent.fqPath.endsWith("/")) {
        parent.fqPath + path
      } else {
        s"${parent.fqPath}/${path}"
      }
    }
  }

  /**
   * Path parameters, e.g. ":id" from "/users/:id".
   */
  lazy val paramInPaths = fqPath.split('/').filter(_.startsWith(":"))

  val isLayout : Boolean = (node \ "@type").text.trim == "layout"

  @BeanProperty
  val metaJsonString: String = (node \ "meta-json").text.trim

  // optional children element
  val componentNodeList: java.util.List[RouteComponentNode] = {
    (node \ "route-component").map(child => new RouteComponentNode(child)).asJava
  }

  val childrenNodeList: java.util.List[RouteElementNode] = {
    (node \ "route-element").map(child => new RouteElementNode(child, this,  viewModuleRootNode)).asJava
  }

  val redirectNodeList: java.util.List[RedirectNode] = {
    (node \ "redirect").map(child => new RedirectNode(child)).asJava
  }

  val componentCodeFragment: String = {
    s"""components : { ${componentNodeList.asScala.map(_.codeFragment).mkString(", ")}}"""
  }

  lazy val childAbsent : Boolean = {
    childrenNodeList.isEmpty && redirectNodeList.isEmpty
  }

  lazy val childrenCodeFragment: String = {
    // Redirects are listed before child routes.
    s"""children : [\n ${(redirectNodeList.asScala.map(_.codeFragment) ++ childrenNodeList.asScala.map(_.codeFragment)).mkString(", ")}\n]"""
  }

  @BeanProperty
  lazy val codeFragment: String =
    // Layout elements leave out the name entry; the children entry is added only when there are
    // children or redirects.
    s"""{ path: '${path}', meta : ${metaJsonString},  ${if (isLayout) "" else s"name: '${fqName}',"} ${componentCodeFragment} ${if (childAbsent) "" else s""",\n\t${childrenCodeFragment}"""} }"""

  lazy val fileNameFragment: String = s"""section/${sectionNode.name}/layouts/${name}Layout.vue"""

  lazy val fqFileName = {
    sectionNode.viewModuleRootNode.viewModuleNode.srcDir + "/" + fileNameFragment
  }

  /**
   * Import clause like "main$AdminLayout from '@/section/main/layouts/AdminLayout.vue'"; $$ in the
   * interpolator emits one literal $.
   */
  @BeanProperty
  lazy val importPath: String =  s"""${sectionName}$$${name}Layout from '@/${fileNameFragment}'"""

  /**
   * This element and all nested children, recursively; redirects are not included.
   */
  def meAndDescendants: Set[RouteElementNode] = {
    Set(this) ++ childrenNodeList.asScala.flatMap(_.meAndDescendants)
  }

  @BeanProperty
  val myDefaultSlotPresent : Boolean = {
    componentNodeList.asScala.map(_.slot).contains("default")
  }

  /**
   * Component slot names other than "default", in element order; duplicates are kept.
   */
  @BeanProperty
  val mySlotKeysOtherThanDefault : java.util.List[String] = {
    componentNodeList.asScala.map(_.slot).filterNot(_ == "default").asJava
  }

}
