/*
 * Generates a module's source files from named templates in "module.txt". Each generator pairs a
 * ClassGenHelper, built from a class name and a target directory, with one template whose
 * attributes come from the ModuleNode. The abstract module class in the gen directory is rewritten
 * on every call. The concrete module class, the life-cycle class and the test suite are written
 * only when their file is absent, so edits made to them are kept. generateModuleObject runs the
 * three module generators in order, and generateTestFile is called on its own.
 */
package com.veltetro.relax.gen

import com.veltetro.relax.reader.ModuleNode
import com.veltetro.relax.util.ClassGenHelper

class CommonModuleCodeGen(moduleNode: ModuleNode) {

  /**
   * The empty-string defaults let callers pass only the fragments they have. startCode, stopCode,
   * abstractLifeCycleCode and commonObjectCode go only to the abstract class, and lifeCycleCode
   * goes only to the life-cycle class.
   */
  def generateModuleObject(abstractLifeCycleCode: String = "", startCode: String = "",
                           stopCode: String = "", lifeCycleCode: String = "", commonObjectCode: String = ""): Unit = {
    new ModuleObjectAbstractFileGenerator(moduleNode).generateClean(startCode, stopCode, abstractLifeCycleCode, commonObjectCode)
    new ModuleObjectFileGenerator(moduleNode).generateOnce()
    new ModuleLifeCycleFileGenerator(moduleNode).generateOnce(lifeCycleCode)
  }

  def generateTestFile(): Unit = {
    val helper = new ClassGenHelper(moduleNode.fqTestSuiteClassName, moduleNode.testDir)
    // Returning early when the suite exists keeps any hand-written tests in it.
    if (helper.fileExists) return

    val template = ClassGenHelper.getTemplate("module.txt", "moduleTestMain")
    template.setAttribute("helper", helper)
    template.setAttribute("moduleName", moduleNode.name)

    helper.writeToFile(template.toString)
  }
}

class ModuleObjectAbstractFileGenerator(moduleNode: ModuleNode) {
  val helper = new ClassGenHelper(moduleNode.fqAbstractModuleClassName, moduleNode.genDir)

  def generateClean(startCode: String, stopCode: String, abstractLifeCycleCode: String, commonObjectCode: String): Unit = {
    val template = ClassGenHelper.getTemplate("module.txt", "moduleObjectAbstractMain")
    template.setAttribute("helper", helper)
    template.setAttribute("moduleNode", moduleNode)
    template.setAttribute("abstractLifeCycleCode", abstractLifeCycleCode)
    template.setAttribute("startCode", startCode)
    template.setAttribute("stopCode", stopCode)
    template.setAttribute("commonObjectCode", commonObjectCode)

    // Unlike the other generators, this one has no existence check, so the output is produced
    // again on each call.
    helper.writeToFile(template.toString)
  }
}

class ModuleObjectFileGenerator(moduleNode: ModuleNode) {
  val helper = new ClassGenHelper(moduleNode.fqModuleClassName, moduleNode.srcDir)

  def generateOnce(): Unit = {
    if (helper.fileExists) return

    val template = ClassGenHelper.getTemplate("module.txt", "moduleObjectMain")
    template.setAttribute("helper", helper)
    template.setAttribute("moduleNode", moduleNode)

    helper.writeToFile(template.toString)
  }
}

class ModuleLifeCycleFileGenerator(moduleNode: ModuleNode) {
  val helper = new ClassGenHelper(moduleNode.fqLifeCycleClassName, moduleNode.srcDir)

  def generateOnce(lifeCycleCode: String): Unit = {
    if (helper.fileExists) return

    val template = ClassGenHelper.getTemplate("module.txt", "moduleLifeCycleMain")
    template.setAttribute("helper", helper)
    template.setAttribute("moduleNode", moduleNode)
    template.setAttribute("lifeCycleCode", lifeCycleCode)

    helper.writeToFile(template.toString)
  }
}
