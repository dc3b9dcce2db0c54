/*
 * Generates a search module: the shared CommonModuleCodeGen writes the module object and test
 * file, then generateMeta renders the metaMain template from search.txt with the whole root node.
 */
package com.veltetro.relax.gen.search

import com.veltetro.relax.gen.CommonModuleCodeGen
import com.veltetro.relax.util.ClassGenHelper
import com.veltetro.relax.reader.search.SearchModuleRootNode

class SearchModuleCodeGen(searchModuleRootNode: SearchModuleRootNode, logger: sbt.Logger, clean: Boolean) {
  val searchModuleNode = searchModuleRootNode.searchModuleNode

  def generate() = {
    val common = new CommonModuleCodeGen(searchModuleNode)

    common.generateModuleObject()
    common.generateTestFile()
    generateMeta()
  }

  def generateMeta() = {
    // The meta class is written into genDir on every call, with no check for an existing file.
    val helper = new ClassGenHelper(searchModuleRootNode.metaClassName, searchModuleNode.genDir)

    val st = ClassGenHelper.getTemplate("search.txt", "metaMain")
    st.setAttribute("helper", helper)
    st.setAttribute("searchModuleRootNode", searchModuleRootNode)

    helper.writeToFile(st.toString())
  }
}
