/*
 * Generates Scala sources for one Mongo module by filling named templates from mongo.txt and
 * writing each result through a ClassGenHelper keyed by class name and target directory.
 * generate() drives the run: it writes the common module object and test file, then the gateway
 * and meta class, then a set of files for each data node. Files under genDir are rewritten on
 * every run. The gateway and the extension classes under srcDir are written only when absent, so
 * hand edits there persist. The extension trait in genDir is either written or deleted, according
 * to the node's extn flag.
 */
package com.veltetro.relax.gen.mongo

import com.veltetro.relax.xml.Utils
import com.veltetro.relax.gen.CommonModuleCodeGen
import com.veltetro.relax.util.{ClassGenHelper}
import scala.collection.JavaConverters._
import com.veltetro.relax.reader.mongo.{MongoDataNode, MongoModuleRootNode}

class MongoModuleCodeGen(mongoModuleRootNode: MongoModuleRootNode,
                         logger: sbt.Logger,
                         clean: Boolean) {
  /**
   * Supplies the srcDir and genDir targets that every generator below writes into.
   */
  val mongoModuleNode = mongoModuleRootNode.mongoModuleNode;

  def generate() = {
    // The gateway lives in the source dir and is only written once
    def generateGateway(): Unit = {
      val helper = new ClassGenHelper(mongoModuleRootNode.fqGatewayClassName, mongoModuleNode.srcDir)
      // Returning early leaves an existing gateway untouched, edits included.
      if (helper.fileExists)
        return

      val template = ClassGenHelper.getTemplate("mongo.txt", "gatewayMain")
      template.setAttribute("helper", helper)
      template.setAttribute("mongoModuleRootNode", mongoModuleRootNode)
      helper.writeToFile(template.toString)
    }

    var common = new CommonModuleCodeGen(mongoModuleNode)
    common.generateModuleObject()
    common.generateTestFile()
    generateGateway()
    generateMeta()
    // Each node in allMongoDataNodeList gets its own generator, so an empty list writes no
    // per-node files.
    mongoModuleRootNode.allMongoDataNodeList.foreach(new MongoDataNodeCodeGenerator(_).generate())
  }

  def generateMeta() = {
    // The meta class goes to genDir with no existence check, so it is overwritten on every run.
    val helper = new ClassGenHelper(mongoModuleRootNode.metaClassName, mongoModuleNode.genDir)

    val template = ClassGenHelper.getTemplate("mongo.txt", "metaMain")
    template.setAttribute("helper", helper)
    template.setAttribute("mongoModuleRootNode", mongoModuleRootNode)
    helper.writeToFile(template.toString)
  }

  class MongoDataNodeCodeGenerator(mongoDataNode: MongoDataNode) {
    /**
     * The row and query classes are always rewritten, while the update class is skipped for
     * readOnly nodes.
     */
    def generate() = {
      new MongoRowCodeGenerator(mongoDataNode).generateClean
      new MongoQueryCodeGenerator(mongoDataNode).generateClean
      if (!mongoDataNode.readOnly)
        new MongoUpdateCodeGenerator(mongoDataNode).generateClean

      new MongoRowExtnAbstractFileGenerator(mongoDataNode).generate
      new MongoRowExtnFileGenerator(mongoDataNode).generate
      new MongoRowObjectExtnFileGenerator(mongoDataNode).generate
    }
  }

  class MongoRowCodeGenerator(mongoDataNode: MongoDataNode) {
    def generateClean() = {
      val helper = new ClassGenHelper(mongoDataNode.fqRowClassName, mongoModuleNode.genDir)
      // The rowFileMain template is looked up across both mongo.txt and common.txt.
      val template = ClassGenHelper.getTemplate(List("mongo.txt", "common.txt"), "rowFileMain")
      template.setAttribute("helper", helper)
      template.setAttribute("mongoDataNode", mongoDataNode)
      template.setAttribute("mongoModuleRootNode", mongoModuleRootNode)
      // Each property becomes a "name,type" string; a property with normalizedName age and
      // typeName Int gives "age,Int". The list keeps property order and goes to
      // Utils.toStringCode.
      template.setAttribute("toStringCodeFragment", Utils.toStringCode(mongoDataNode.propertyNodes.asScala.toList.map(x => x.normalizedName + "," + x.typeName)))
      helper.writeToFile(template.toString)
    }
  }

  class MongoQueryCodeGenerator(mongoDataNode: MongoDataNode) {
    def generateClean() = {
      val helper = new ClassGenHelper(mongoDataNode.fqQueryClassName, mongoModuleNode.genDir)
      val template = ClassGenHelper.getTemplate("mongo.txt", "queryFileMain")
      template.setAttribute("helper", helper)
      template.setAttribute("mongoDataNode", mongoDataNode)
      template.setAttribute("mongoModuleRootNode", mongoModuleRootNode)
      helper.writeToFile(template.toString)
    }
  }

  class MongoUpdateCodeGenerator(mongoDataNode: MongoDataNode) {
    def generateClean() = {
      val helper = new ClassGenHelper(mongoDataNode.fqUpdateClassName, mongoModuleNode.genDir)
      val template = ClassGenHelper.getTemplate("mongo.txt", "updateFileMain")
      template.setAttribute("helper", helper)
      // Unlike the row and query templates, this one is given no mongoModuleRootNode attribute.
      template.setAttribute("mongoDataNode", mongoDataNode)
      helper.writeToFile(template.toString)
    }
  }

  class MongoRowExtnAbstractFileGenerator(dataNode: MongoDataNode) {
    /**
     * Built once per generator and shared by generateClean and deleteFile, so both act on the same
     * genDir path: the extension class name plus "Trait".
     */
    val helper = new ClassGenHelper(dataNode.fqDataExtnClassName + "Trait", mongoModuleNode.genDir)

    // Without an extension a previously generated trait is removed
    def generate() = {
      if (dataNode.extn)
        generateClean
      else
        deleteFile
    }

    def deleteFile() = {
      sbt.IO.delete(helper.file)
    }

    def generateClean() = {
      val template = ClassGenHelper.getTemplate("mongo.txt", "rowExtnAbstractMain")
      template.setAttribute("helper", helper)
      template.setAttribute("dataNode", dataNode)
      helper.writeToFile(template.toString)
    }
  }

  class MongoRowExtnFileGenerator(dataNode: MongoDataNode) {
    /**
     * Targets srcDir, so this class is created once and then left for hand editing.
     */
    val helper = new ClassGenHelper(dataNode.fqDataExtnClassName, mongoModuleNode.srcDir);

    def generate() = {
      // Both the flag and a missing file are required. When extn is false, an existing file stays
      // in place, unlike the trait, which is deleted.
      if (dataNode.extn && !helper.fileExists) {
        generateClean
      }
    }

    def generateClean() = {
      val template = ClassGenHelper.getTemplate("mongo.txt", "rowExtnMain")
      template.setAttribute("helper", helper)
      template.setAttribute("dataNode", dataNode)
      helper.writeToFile(template.toString)
    }
  }

  class MongoRowObjectExtnFileGenerator(dataNode: MongoDataNode) {
    val helper = new ClassGenHelper(dataNode.fqObjectDataExtnClassName, mongoModuleNode.srcDir);

    def generate() = {
      // Governed by objectExtn, which is independent of the extn flag used for the row extension.
      if (dataNode.objectExtn && !helper.fileExists) {
        generateClean
      }
    }

    def generateClean() = {
      val template = ClassGenHelper.getTemplate("mongo.txt", "rowObjectExtnMain")
      template.setAttribute("helper", helper)
      template.setAttribute("dataNode", dataNode)
      helper.writeToFile(template.toString)
    }
  }
}
