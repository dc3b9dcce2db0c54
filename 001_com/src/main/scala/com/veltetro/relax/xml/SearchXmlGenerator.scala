/*
 * Loads a search module from a language file when constructed, and toSmile renders its name and
 * normalized doclet as an XML document.
 */
package com.veltetro.relax.xml

import com.veltetro.ksearch.ksearch.SearchModule
import com.veltetro.ksearch.KsearchStandaloneSetup
import com.veltetro.ksmile.KsmileStandaloneSetup
import com.veltetro.relax.KdataStandaloneSetup
import org.eclipse.emf.common.util.URI
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl

class SearchXmlGenerator(langFile : String) {
  // These setups run before the module field is initialized, so they are done before the file is
  // loaded.
  KsmileStandaloneSetup.doSetup();
  KdataStandaloneSetup.doSetup();
  KsearchStandaloneSetup.doSetup();

  // Loads the search module from the given language file
  private val module = {
    val rs = new ResourceSetImpl()
    val resource = rs.getResource(URI.createURI("file:/"+langFile), true);
    // Only the first root object is used, and the cast throws ClassCastException if it is not a
    // SearchModule.
    resource.getContents().get(0).asInstanceOf[SearchModule]
  }

  def toSmile : String = {
    var fragment = """<?xml version="1.0" encoding="UTF-8"?>
        <!DOCTYPE search-module SYSTEM "smile-search.dtd">
        <search-module name="""" + module.getName() + "\">"
    fragment += " \n\t<doc>" +
      (if (module.getDoclet == null) ""
      else Utils.normalize(module.getDoclet)) + "</doc>"
    fragment += "\n</search-module>"

    fragment
  }
}
