/*
 * Command handler for a search module, exposing its name and SearchMeta and offering only
 * moduleCommands.
 */
package com.veltetro.smile.command

import com.veltetro.smile.search.SearchMeta

class SearchCommandHandler(searchModule : com.veltetro.smile.SearchSmileModule) extends SmileCommandHandler {

  val moduleName = searchModule.name

  val meta : SearchMeta = searchModule.meta
  override val newFunctionsAvailable = List("moduleCommands")
}
