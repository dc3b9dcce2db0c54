/*
 * Turns a parsed data module tree into Scala source by filling named string templates and writing
 * each result through a ClassGenHelper. generate first emits the module object and test file
 * through CommonModuleCodeGen, then hands every enum, ADT, standalone composite and data tag to a
 * generator for its kind. Main class files go to the module's genDir and are written on every run.
 * Extension files go to srcDir and are written only when the node asks for one and no file exists
 * at that path yet, so an existing extension file is left as it is.
 */
package com.veltetro.relax.gen.data

import com.veltetro.relax.reader.data._
import sbt.Logger
import com.veltetro.relax.xml.Utils

import scala.collection.JavaConverters._
import com.veltetro.relax.util.ClassGenHelper
import com.veltetro.relax.gen.CommonModuleCodeGen

class DataModuleCodeGen(
  dataModuleRootNode: DataModuleRootNode,
  logger: Logger,
  clean: Boolean) {

  /**
   * Shared by every inner generator, which reads genDir and srcDir from it to decide where each
   * file lands.
   */
  val dataModuleNode = dataModuleRootNode.dataModuleNode

  def generate {

    val common = new CommonModuleCodeGen(dataModuleNode)
    common.generateModuleObject()
    common.generateTestFile

    dataModuleRootNode.enumNodes.foreach(new EnumNodeCodeGenerator(_).generate)
    dataModuleRootNode.adtNodes.foreach(new AdtNodeCodeGenerator(_).generate)
    // Composites not marked standalone get no file of their own here; an ADT's children are
    // written into the ADT's file by AdtFileGenerator.
    dataModuleRootNode.compositeNodes.filter(_.standalone).foreach(new CompositeNodeCodeGenerator(_).generate)
    dataModuleRootNode.dataTagNodes.foreach(new DataTagNodeCodeGenerator(_).generateClean)
  }

  /*
   * Enum
   */
  class EnumNodeCodeGenerator(enumNode: EnumNode) {
    def generate {
      new EnumFileGenerator(enumNode).generateClean
      new EnumExtnFileGenerator(enumNode).generate
      new EnumObjectExtnFileGenerator(enumNode).generate
    }
  }

  class EnumFileGenerator(enumNode: EnumNode) {
    def generateClean {

      val helper = new ClassGenHelper(enumNode.fqClassName, dataModuleNode.genDir)

      // LinkedHashMap keeps the values in declaration order for the template; a repeated name
      // keeps its first position but ends up with the later value and doclet.
      val nameValueMap = new java.util.LinkedHashMap[String, Any]()
      val nameDocMap = new java.util.LinkedHashMap[String, String]()
      enumNode.enumValueNodes.foreach(x => {
        nameValueMap.put(x.name, x.value)
        nameDocMap.put(x.name, x.doclet)
      })

      val template = ClassGenHelper.getTemplate("data.txt", "enumMain")
      template.setAttribute("helper", helper)
      template.setAttribute("enumNode", enumNode)
      template.setAttribute("nameValueMap", nameValueMap)
      template.setAttribute("nameDocMap", nameDocMap)

      helper.writeToFile(template.toString)
    }
  }

  class EnumExtnFileGenerator(enumNode: EnumNode) {
    /**
     * Built at construction, so fileExists checks the extension class's path under srcDir, not
     * genDir.
     */
    val helper = new ClassGenHelper(enumNode.fqExtnClassName, dataModuleNode.srcDir)
    def generate {
      // Both conditions must hold: with extn false nothing is written, and once the file exists
      // later runs leave it alone.
      if (enumNode.extn && !helper.fileExists) generateClean
    }

    private def generateClean {
      val template = ClassGenHelper.getTemplate("data.txt", "enumExtnMain")
      template.setAttribute("helper", helper)
      template.setAttribute("enumNode", enumNode)
      helper.writeToFile(template.toString)
    }
  }

  class EnumObjectExtnFileGenerator(enumNode: EnumNode) {
    val helper = new ClassGenHelper(enumNode.fqObjectExtnClassName, dataModuleNode.srcDir)
    def generate {
      if (enumNode.objectExtn && !helper.fileExists) generateClean
    }

    private def generateClean {
      val template = ClassGenHelper.getTemplate("data.txt", "enumObjectExtnMain")
      template.setAttribute("helper", helper)
      template.setAttribute("enumNode", enumNode)
      helper.writeToFile(template.toString)
    }
  }

  /*
   * ADT
   */
  class AdtNodeCodeGenerator(adtNode: AdtNode) {
    def generate {
      new AdtFileGenerator(adtNode).generateClean
      new AdtExtnFileGenerator(adtNode).generate
      new AdtObjectExtnFileGenerator(adtNode).generate
      // The child composites' own classes live inside the ADT's file, so only their extension
      // files are generated separately here.
      adtNode.childCompositeNodes.asScala.foreach(cn => {
        new CompositeExtnFileGenerator(cn).generate
        new CompositeObjectExtnFileGenerator(cn).generate
      })
    }
  }

  class AdtFileGenerator(adtNode: AdtNode) {

    def generateClean {

      val helper = new ClassGenHelper(adtNode.fqClassName, dataModuleNode.genDir)

      // Looks up adtFileMain with adt.txt and common.txt loaded together, unlike the extension
      // templates, which use a single file.
      val template = ClassGenHelper.getTemplate(List("adt.txt", "common.txt"), "adtFileMain")
      template.setAttribute("helper", helper)
      template.setAttribute("adtNode", adtNode)

      val mainCode = template.toString

      // Each child gets its own helper naming its class, but that helper is only passed to the
      // template; the whole output is written once through the ADT's helper.
      val childrenCode = adtNode.childCompositeNodes.asScala.map(compositeNode => {
        val helper = new ClassGenHelper(compositeNode.fqClassName, dataModuleNode.genDir)

        val template = ClassGenHelper.getTemplate(List("composite.txt", "common.txt"), "compositeFileMain")
        template.setAttribute("helper", helper)
        template.setAttribute("compositeNode", compositeNode)
        // Each property becomes a "name,typeName" string, so a property id of type Int yields
        // "id,Int" for Utils.toStringCode.
        template.setAttribute(
          "toStringCodeFragment",
          Utils.toStringCode(compositeNode.propertyNodes.asScala.toList.map(x => x.name + "," + x.typeName)))
        // false marks the composite as nested inside the ADT file; CompositeFileGenerator passes
        // true for a file of its own.
        template.setAttribute("standalone", false)

        template.toString
      }).mkString("\n\n\n")

      // Parts are separated by two blank lines; with no child composites, childrenCode is empty
      // and the file ends with those three newlines after the ADT code.
      val totalCode = mainCode + "\n\n\n" + childrenCode
      helper.writeToFile(totalCode)
    }
  }

  class AdtExtnFileGenerator(adtNode: AdtNode) {
    val helper = new ClassGenHelper(adtNode.fqExtnClassName, dataModuleNode.srcDir)
    def generate {
      if (adtNode.extn && !helper.fileExists) generateClean
    }

    private def generateClean {
      val template = ClassGenHelper.getTemplate("adt.txt", "adtExtnMain")
      template.setAttribute("helper", helper)
      template.setAttribute("adtNode", adtNode)

      val mainCode = template.toString
      helper.writeToFile(mainCode)
    }
  }

  class AdtObjectExtnFileGenerator(adtNode: AdtNode) {
    val helper = new ClassGenHelper(adtNode.fqObjectExtnClassName, dataModuleNode.srcDir)
    def generate {
      if (adtNode.objectExtn && !helper.fileExists) generateClean
    }

    private def generateClean {
      val template = ClassGenHelper.getTemplate("adt.txt", "adtObjectExtnMain")
      template.setAttribute("helper", helper)
      template.setAttribute("adtNode", adtNode)

      val mainCode = template.toString
      helper.writeToFile(mainCode)
    }
  }

  /*
   * Composite
   */
  class CompositeNodeCodeGenerator(compositeNode: CompositeNode) {
    def generate {
      new CompositeFileGenerator(compositeNode).generateClean
      new CompositeExtnFileGenerator(compositeNode).generate
      new CompositeObjectExtnFileGenerator(compositeNode).generate
    }
  }

  class CompositeFileGenerator(compositeNode: CompositeNode) {
    def generateClean {

      // Written under genDir from the same composite template the ADT uses for its children, so a
      // standalone composite and an ADT child share one layout.
      val helper = new ClassGenHelper(compositeNode.fqClassName, dataModuleNode.genDir)

      val template = ClassGenHelper.getTemplate(List("composite.txt", "common.txt"), "compositeFileMain")
      template.setAttribute("helper", helper)
      template.setAttribute("compositeNode", compositeNode)
      template.setAttribute(
        "toStringCodeFragment",
        Utils.toStringCode(compositeNode.propertyNodes.asScala.toList.map(x => x.name + "," + x.typeName)))
      template.setAttribute("standalone", true)

      helper.writeToFile(template.toString)
    }
  }

  class CompositeExtnFileGenerator(compositeNode: CompositeNode) {
    /**
     * Same guard pattern as the enum and ADT extension generators: extn must be set and no file
     * may exist yet at the srcDir path.
     */
    val helper = new ClassGenHelper(compositeNode.fqExtnClassName, dataModuleNode.srcDir)
    def generate {
      if (compositeNode.extn && !helper.fileExists) generateClean
    }

    private def generateClean {
      val template = ClassGenHelper.getTemplate("composite.txt", "compositeExtnMain")
      template.setAttribute("helper", helper)
      template.setAttribute("compositeNode", compositeNode)
      helper.writeToFile(template.toString)
    }
  }

  class CompositeObjectExtnFileGenerator(compositeNode: CompositeNode) {
    val helper = new ClassGenHelper(compositeNode.fqObjectExtnClassName, dataModuleNode.srcDir)
    def generate {
      if (compositeNode.objectExtn && !helper.fileExists) generateClean
    }

    private def generateClean {
      val template = ClassGenHelper.getTemplate("composite.txt", "compositeObjectExtnMain")
      template.setAttribute("helper", helper)
      template.setAttribute("compositeNode", compositeNode)
      helper.writeToFile(template.toString)
    }
  }

  /*
   * DataTag
   */
  class DataTagNodeCodeGenerator(dataTagNode: DataTagNode) {
    def generateClean {
      val helper = new ClassGenHelper(dataTagNode.fqClassName, dataModuleNode.genDir)

      // Uses only adt.txt, and a data tag gets no extension or object extension files, just this
      // one class under genDir.
      val template = ClassGenHelper.getTemplate(List("adt.txt"), "dataTagFileMain")
      template.setAttribute("helper", helper)
      template.setAttribute("dataTagNode", dataTagNode)
      // Built from dataTagPropertyNodes rather than propertyNodes, in the same "name,typeName"
      // form as the composites.
      template.setAttribute(
        "toStringCodeFragment",
        Utils.toStringCode(dataTagNode.dataTagPropertyNodes.asScala.toList.map(x => x.name + "," + x.typeName)))

      helper.writeToFile(template.toString)
    }
  }

}
