/*
 * Generates the Play-side files for one module from its parsed root node. generate runs every
 * step: the shared module object, the route entries, an optional custom auth class, the metadata
 * and swagger classes, the privilege XML, then files per global interceptor, per controller and
 * per action. Most steps build a ClassGenHelper for a class name and directory, fill a named
 * template from play.txt with the helper and a node, and write the rendered text. "Clean" writers
 * rewrite their file on each run, while "once" writers return early when the file already exists,
 * so hand edits to those files survive.
 */
package com.veltetro.relax.gen.play

import com.veltetro.relax.reader.play.{ActionNode, ControllerNode, GlobalInterceptorNode, PlayModuleRootNode}
import com.veltetro.relax.util.{FileGenHelper, ClassGenHelper}
import com.veltetro.relax.ProjectHome

import com.veltetro.Relax._

import sbt.Logger
import scala.collection.JavaConverters._

import com.veltetro.relax.gen.CommonModuleCodeGen

class PlayModuleCodeGen(playModuleRootNode: PlayModuleRootNode,
                        logger: Logger,
                        clean: Boolean) {
  /**
   * The module node inside the root node; the nested generator classes read its genDir, srcDir and
   * testDir.
   */
  val playModuleNode = playModuleRootNode.playModuleNode

  def generate(): Unit = {

    (new CommonModuleCodeGen(playModuleNode)).generateModuleObject()

    // Routes are regenerated from the controller and swagger nodes before any class files are
    // written.
    generateRouteFile

    // The custom auth class is generated only when the root node asks for it, and only if it does
    // not yet exist in srcDir.
    if (playModuleRootNode.customAuth) {
      generateCustomAuthFile
    }

    generateMetaData

    generateSwagger

    generatePrivilegeXml

    // Interceptors come first, then controllers, then every action of every controller, flattened
    // in controller order.
    playModuleRootNode.globalInterceptorNodes.asScala.foreach { node =>
      (new GlobalInterceptorNodeCodeGenerator(node)).generate
    }

    playModuleRootNode.controllerNodes.asScala.foreach { node =>
      (new ControllerNodeCodeGenerator(node)).generate
    }

    playModuleRootNode.controllerNodes.asScala.flatMap(_.actionNodes.asScala).foreach { node =>
      (new ActionNodeCodeGenerator(node)).generateClean
    }

  }

  def generatePrivilegeXml(): Unit = {

    // With no role names the method returns without writing a privilege file.
    if (playModuleRootNode.roleNameList.isEmpty)
      return
    // For module name m and roles a and b this renders an app element with id m and client false,
    // containing one role element per name, joined by newlines.
    val ret = s"""
         |<app id="${playModuleNode.getName}" client="false">
         | ${playModuleRootNode.roleNameList.map { name =>
      s"""<role name="${name}"/>"""
    }.mkString("\n")}
         |</app>
    """.stripMargin
    (ProjectHome.confDir + "/privilege/" + playModuleRootNode.name + ".privilege.xml").asFile.write(ret)
  }

  def generateSwagger(): Unit = {
    val helper = new ClassGenHelper(playModuleRootNode.swaggerClassName,
      playModuleNode.genDir)

    val template = ClassGenHelper.getTemplate("play.txt", "swagger")

    template.setAttribute("helper", helper)
    template.setAttribute("playModuleRootNode", playModuleRootNode)

    helper.writeToFile(template.toString)
  }

  def generateMetaData(): Unit = {
    val helper = new ClassGenHelper(playModuleRootNode.metadataClassName,
      playModuleNode.genDir)

    val template = ClassGenHelper.getTemplate("play.txt", "metadataMain")

    template.setAttribute("helper", helper)
    template.setAttribute("playModuleRootNode", playModuleRootNode)

    helper.writeToFile(template.toString)
  }

  def generateRouteFile(): Unit = {

    // The marker and the route file path go to FileGenHelper, and appendToFile receives only the
    // generated lines.
    val marker = s"#smile - dont edit anything below."
    val helper = new FileGenHelper(playModuleNode.fqRouteFileName,
      marker)

    // Each action contributes exactly one route line, its own routeEntry string.
    val routerEntryList = playModuleRootNode.controllerNodes.asScala.flatMap { controllerNode =>
      controllerNode.actionNodes.asScala.map { actionNode =>
        actionNode.routeEntry
      }
    }

    val swaggerEntryList = playModuleRootNode.swaggerNodes.asScala.map {swaggerNode =>
      // With nameLowerCase docs and swagger class S, this yields "GET     /docs          S.docs",
      // mapping the path to the method of the same name.
      s"GET     /${swaggerNode.nameLowerCase}          ${playModuleRootNode.swaggerClassName}.${swaggerNode.nameLowerCase}"
    }

    // Swagger routes come before action routes; with no nodes at all the content is an empty
    // string.
    val newContent = (swaggerEntryList ++ routerEntryList).mkString("\n")

    helper.appendToFile(newContent)

  }

  def generateCustomAuthFile(): Unit = {
    val helper = new ClassGenHelper(playModuleRootNode.customAuthClassName,
      playModuleNode.srcDir)

    if (helper.fileExists) {
      return
    }

    val template = ClassGenHelper.getTemplate("play.txt", "customAuthMain")

    template.setAttribute("helper", helper)
    template.setAttribute("playModuleRootNode", playModuleRootNode)

    helper.writeToFile(template.toString)
  }

  class ControllerNodeCodeGenerator(controllerNode: ControllerNode) {
    def generate(): Unit = {
      (new ControllerAbstractFileGenerator(controllerNode)).generateClean

      (new ControllerFileGenerator(controllerNode)).generateOnce

      (new ControllerTestSuiteFileGenerator(controllerNode)).generateOnce

      // Only contextual actions get a role resolver, as a rewritten trait plus an implementation
      // that is written once.
      controllerNode.actionNodes.asScala.filter(_.contextual).foreach { actionNode =>
        (new RoleResolverCodeGenerator(actionNode)).generate
      }

    }
  }

  class GlobalInterceptorNodeCodeGenerator(globalInterceptorNode: GlobalInterceptorNode) {
    def generate(): Unit = {
      // The generated base is rewritten first; the implementation in srcDir is created only on the
      // first run.
      generateClean

      generateOnce
    }

    private def generateClean(): Unit = {
      val helper = new ClassGenHelper(globalInterceptorNode.fqClassName,
        playModuleNode.genDir)

      val template = ClassGenHelper.getTemplate("play.txt", "globalInterceptorFileMain")

      template.setAttribute("helper", helper)
      template.setAttribute("interceptorNode", globalInterceptorNode)

      helper.writeToFile(template.toString)
    }

    private def generateOnce(): Unit = {
      val helper = new ClassGenHelper(globalInterceptorNode.fqImplClassName,
        playModuleNode.srcDir)

      if (helper.fileExists) {
        return
      }

      val template = ClassGenHelper.getTemplate("play.txt", "globalInterceptorImplFileMain")

      template.setAttribute("helper", helper)
      template.setAttribute("interceptorNode", globalInterceptorNode)

      helper.writeToFile(template.toString)
    }
  }

  class ControllerAbstractFileGenerator(controllerNode: ControllerNode) {
    def generateClean(): Unit = {
      val helper = new ClassGenHelper(controllerNode.fqAbstractClassName,
        playModuleNode.genDir)

      val template = ClassGenHelper.getTemplate("play.txt", "controllerAbstractFileMain")

      template.setAttribute("helper", helper)
      template.setAttribute("controllerNode", controllerNode)

      helper.writeToFile(template.toString)
    }
  }

  class ControllerFileGenerator(controllerNode: ControllerNode) {
    /**
     * With at least one ordinary action, the controller implementation goes to srcDir as an
     * editable once-file; otherwise it is placed in genDir.
     */
    val dir = if (controllerNode.isOrdinaryActionPresent) {
      playModuleNode.srcDir
    } else playModuleNode.genDir

    /**
     * The helper is built when the generator is constructed, so the directory choice is fixed at
     * that point.
     */
    val helper = new ClassGenHelper(controllerNode.fqImplClassName,
      dir)

    def generateOnce(): Unit = {
      if (helper.fileExists) {
        return
      }

      val template = ClassGenHelper.getTemplate("play.txt", "controllerFileMain")

      template.setAttribute("helper", helper)
      template.setAttribute("controllerNode", controllerNode)

      helper.writeToFile(template.toString)
    }
  }

  class ControllerTestSuiteFileGenerator(controllerNode: ControllerNode) {
    /**
     * The test suite lives in testDir and, like other once-files, is never overwritten.
     */
    val helper = new ClassGenHelper(controllerNode.fqTestClassName,
      playModuleNode.testDir)

    def generateOnce(): Unit = {
      if (helper.fileExists) {
        return
      }

      val template = ClassGenHelper.getTemplate("play.txt", "controllerTestFileMain")

      template.setAttribute("helper", helper)
      template.setAttribute("controllerNode", controllerNode)

      helper.writeToFile(template.toString)
    }
  }

  class ActionNodeCodeGenerator(actionNode: ActionNode) {
    def generateClean(): Unit = {
      val helper = new ClassGenHelper(actionNode.fqClassName,
        playModuleNode.genDir)

      // Action files draw on both play.txt and common.txt, so actionFileMain can use templates
      // from either group.
      val template = ClassGenHelper.getTemplate(List("play.txt", "common.txt"), "actionFileMain")

      template.setAttribute("helper", helper)
      template.setAttribute("actionNode", actionNode)

      helper.writeToFile(template.toString)
    }
  }

  class RoleResolverCodeGenerator(actionNode: ActionNode) {
    def generate(): Unit = {
      (new RoleResolverAbstractFileGenerator(actionNode)).generateClean
      (new RoleResolverFileGenerator(actionNode)).generateOnce
    }
  }

  class RoleResolverAbstractFileGenerator(actionNode: ActionNode) {
    def generateClean(): Unit = {
      // The trait name appends "Trait" to the resolver's class name, so x.FooRole gives
      // x.FooRoleTrait in genDir, while x.FooRole itself goes to srcDir.
      val helper = new ClassGenHelper(actionNode.contextualRoleFqClassName + "Trait",
        playModuleNode.genDir)

      val template = ClassGenHelper.getTemplate("play.txt", "roleResolverAbstractFileMain")

      template.setAttribute("helper", helper)
      template.setAttribute("actionNode", actionNode)

      helper.writeToFile(template.toString)
    }
  }

  class RoleResolverFileGenerator(actionNode: ActionNode) {
    val helper = new ClassGenHelper(actionNode.contextualRoleFqClassName,
      playModuleNode.srcDir)

    def generateOnce(): Unit = {
      // An existing resolver implementation is left untouched, even when the action or its roles
      // change.
      if (helper.fileExists) {
        return
      }

      val template = ClassGenHelper.getTemplate("play.txt", "roleResolverFileMain")

      template.setAttribute("helper", helper)
      template.setAttribute("actionNode", actionNode)

      helper.writeToFile(template.toString)
    }
  }

}
