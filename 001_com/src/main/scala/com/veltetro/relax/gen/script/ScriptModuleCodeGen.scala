/*
 * Generates the sources of a script module from its parsed root node, rendering string templates
 * and writing them out through ClassGenHelper. generate first delegates the module object and test
 * file to the shared CommonModuleCodeGen, then writes the metadata class, then handles each script
 * node in turn. Each script node yields two classes: an abstract one in the generated directory,
 * rewritten on every run, and a code class in the source directory, written only when missing.
 */
package com.veltetro.relax.gen.script

import scala.collection.JavaConverters._

import com.veltetro.relax.gen.CommonModuleCodeGen
import com.veltetro.relax.util.ClassGenHelper
import com.veltetro.relax.reader.script.ScriptModuleRootNode
import com.veltetro.relax.reader.script.ScriptNode

class ScriptModuleCodeGen(scriptModuleRootNode: ScriptModuleRootNode, logger: sbt.Logger, clean: Boolean) {
  val scriptModuleNode = scriptModuleRootNode.scriptModuleNode

  /**
   * The order is fixed: common module files, then metadata, then per-script files; the script list
   * is a Java collection, converted with asScala to iterate.
   */
  def generate() = {
    val common = new CommonModuleCodeGen(scriptModuleNode)

    common.generateModuleObject()
    common.generateTestFile()
    generateMetaData()
    scriptModuleRootNode.scriptNodes.asScala.foreach(scriptNode => new ScriptNodeCodeGenerator(scriptNode).generate())
  }

  /**
   * Generate meta data of the script module
   */
  private def generateMetaData(): Unit = {
    // The metadata class goes into genDir and is written on every call, with no existence check.
    val helper = new ClassGenHelper(scriptModuleNode.fqMetaDataClassName, scriptModuleNode.genDir)
    val st = ClassGenHelper.getTemplate("script.txt", "scriptMetaDataMain")
    st.setAttribute("helper", helper)
    st.setAttribute("scriptModuleRootNode", scriptModuleRootNode)

    helper.writeToFile(st.toString())
  }

  class ScriptCodeFileGenerator(scriptNode: ScriptNode) {
    val helper = new ClassGenHelper(scriptNode.fqScriptCodeClassName, scriptModuleNode.srcDir)

    /**
     * Writes only when the target file is absent, so a code class already in srcDir, possibly
     * hand-edited, is kept across runs.
     */
    def generate() = if (!helper.fileExists) generateClean()

    def generateClean() = {
      val st = ClassGenHelper.getTemplate("script.txt", "scriptMain")
      st.setAttribute("helper", helper)
      st.setAttribute("scriptNode", scriptNode)
      helper.writeToFile(st.toString())
    }
  }

  class ScriptFileGenerator(scriptNode: ScriptNode) {
    val helper = new ClassGenHelper(scriptNode.fqScriptClassName, scriptModuleNode.genDir)

    def generateClean() = {
      // The template is looked up across both groups, script.txt and common.txt, unlike the
      // code-class template, which reads only script.txt.
      val st = ClassGenHelper.getTemplate(List("script.txt", "common.txt"), "scriptAbstractMain")
      st.setAttribute("helper", helper)
      st.setAttribute("scriptNode", scriptNode)
      helper.writeToFile(st.toString())
    }
  }

  class ScriptNodeCodeGenerator(scriptNode: ScriptNode) {
    def generate() = {
      // The abstract file is regenerated unconditionally, while the code file goes through
      // generate, which skips an existing file.
      new ScriptFileGenerator(scriptNode).generateClean()
      new ScriptCodeFileGenerator(scriptNode).generate()
    }
  }

}
