/*
 * Maps a module::script name to a script class name through the module's MetaData companion,
 * giving None for malformed names or unknown modules or scripts.
 */
package com.veltetro.smile.script

import com.veltetro.smile.{smartCompanion, SmileModule}

object ScriptUtil {

  def fqScriptClassName(fqScriptName: String): Option[String] = {
    if (!fqScriptName.contains("::"))
      return None

    // Without this check, split drops the trailing empty segment and leaves one element, so the
    // pattern below would throw a MatchError.
    if (fqScriptName.endsWith("::"))
      return None

    val Array(moduleName: String, scriptName: String, _*) = fqScriptName.split("::")

    for {
      module <- SmileModule.moduleList.find(m => m.name == moduleName)

      fqMetaDataClassName = s"${module.packageName}.${module.name.capitalize}MetaData"
      metaData = smartCompanion[ScriptMetaData](fqMetaDataClassName)

      fqScriptClassName <- metaData.getFqScriptClassName(scriptName)
    } yield fqScriptClassName

  }

}
