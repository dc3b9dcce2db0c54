/*
 * Reads a Vue module's JavaScript and CSS library entries from js.txt and css.txt and turns them
 * into page tags and a list of files. The entries come from the module's own lib directory or from
 * a shared component bundle directory, chosen by local. The same choice fixes the URL path segment
 * in the generated tags. Entries prefixed with verbatim: are emitted unchanged instead of becoming
 * tags, and they are left out of the file list. The text files are re-read on every call.
 */
package com.veltetro.relax.reader.vue

import scala.collection.JavaConverters._
import com.veltetro.Relax._
import com.veltetro.relax.reader._
import java.io.File
import scala.io.Source
import com.veltetro.relax.RelaxHome
import com.veltetro.relax.ProjectHome

class CssJsLibDetails(vueModuleNode: VueModuleNode, release: Boolean, local: Boolean) {

  val locationDir = local match {
    case true => vueModuleNode.libDir
    // This is the shared bundle directory named after the module's bundle version, e.g. bundle-2.1
    // under RelaxHome.componentPath.
    case false => RelaxHome.componentPath + s"/bundle-${vueModuleNode.bundleMajor}.${vueModuleNode.bundleMinor}"
  }

  val separator = local match {
    case true => "local"
    case false => s"bundle-${vueModuleNode.bundleMajor}.${vueModuleNode.bundleMinor}"
  }

  /**
   * A missing directory or js.txt gives Nil. Lines are trimmed, and blank ones and those starting
   * with // are dropped, so an indented comment line is skipped too.
   */
  private def jsLibEntries: List[String] = {
    val libDir = new File(locationDir)
    if (libDir.notExists) return Nil
    val jsTxtFile = new File(locationDir + s"/js.txt")
    if (jsTxtFile.notExists) return Nil
    val source = Source.fromFile(jsTxtFile)
    try source.getLines.map(_.trim).filter(_.length > 0).filterNot(_.startsWith("//")).toList finally source.close()
  }
  /**
   * The prefix match ignores case, so "Verbatim:" also counts; eatVerbatim removes as many
   * characters as the prefix has and trims the rest.
   */
  private def isVerbatim(entry: String) = entry.toLowerCase.startsWith("verbatim:")
  private def eatVerbatim(entry: String) = entry.substring("verbatim:".length()).trim()
  private def cssLibEntries: List[String] = {
    val libDir = new File(locationDir)
    if (libDir.notExists) return Nil
    val cssTxtFile = new File(locationDir + s"/css.txt")
    if (cssTxtFile.notExists) return Nil
    val source = Source.fromFile(cssTxtFile)
    try source.getLines.map(_.trim).filter(_.length > 0).filterNot(_.startsWith("//")).toList finally source.close()
  }

  /**
   * Keeps only non-verbatim entries whose file exists under locationDir; listed files that are
   * missing are dropped.
   */
  def libFiles = {
    (jsLibEntries ++ cssLibEntries).filterNot(isVerbatim).map(fileName => new File(locationDir + s"/$fileName")).filter(_.exists())
  }

  def jsTagEntryList = jsLibEntries.map(entry => isVerbatim(entry) match {
    case true => eatVerbatim(entry)
    // Example: local entry "vue.js" in module m of group g becomes <script
    // src="/public/<model>/modules/g/m/lib/local/vue.js"></script>, where <model> is
    // ProjectHome.modelName.
    case false => s"""<script src="/public/${ProjectHome.modelName}/modules/${vueModuleNode.groupName}/${vueModuleNode.name}/lib/$separator/$entry"></script>"""
  })

  def cssTagEntryList = cssLibEntries.map(entry => isVerbatim(entry) match {
    case true => eatVerbatim(entry)
    case false => s"""<link rel="stylesheet" href="/public/${ProjectHome.modelName}/modules/${vueModuleNode.groupName}/${vueModuleNode.name}/lib/$separator/$entry"/>"""
  })

}
