/*
 * Splits a dash-separated component name into three parts and describes it with its installed
 * dependencies, or flags it as not installed.
 */
package com.veltetro.relax

case class ImportComponentEntry(fqName: String) {
  /**
   * Throws a MatchError unless the name has exactly three dash-separated parts, so a-b-1 matches
   * but a-b-1-rc does not.
   */
  val Array(projectName, componentName, version) = fqName.split('-')
  def installedEntry : Option[InstalledComponentEntry] =
    Component.installedComponentEntryList.find(_.fqName == fqName)
  val desc =
    s"""$fqName${
      installedEntry match {
        case Some(installEntry) =>
          val dependentNames = installEntry.dependentComponentList ++ installEntry.dependentLibNameList
          if(dependentNames.isEmpty) "" else s"""(${dependentNames.mkString(",")})"""
        case None =>
          "(Not yet installed!)"
      }
    }"""
}
