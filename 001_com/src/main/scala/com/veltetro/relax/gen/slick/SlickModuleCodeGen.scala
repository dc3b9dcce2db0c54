/*
 * Generates a slick module. First the module object, with start and stop code rendered from
 * slick.txt and a shared data-source field. Then a test suite that is written only once, and a
 * migration class. After that the branch on isScalikeJdbc decides the table code:
 * ScalikeModuleCodeGen writes case classes, or else a gateway class plus per-table extension
 * files. Files in genDir are rewritten on each call, while those in srcDir and testDir are written
 * only when absent.
 */
package com.veltetro.relax.gen.slick

import scala.collection.JavaConverters._
import com.veltetro.relax.gen.CommonModuleCodeGen
import com.veltetro.relax.reader.slick.SlickModuleRootNode
import com.veltetro.relax.reader.slick.TableNode
import com.veltetro.relax.util.ClassGenHelper
import sbt.Logger

class SlickModuleCodeGen(slickModuleRootNode: SlickModuleRootNode, logger: Logger, clean: Boolean) {
  val slickModuleNode = slickModuleRootNode.slickModuleNode;

  def generate() = {
    val common = new CommonModuleCodeGen(slickModuleNode)

    // This code is passed as commonObjectCode, so the module object declares dsApi, built from
    // conf and this class's class loader; as a lazy val it is created on first use.
    val commonObjectCode = "lazy val dsApi = new com.veltetro.smile.db.BoneCpDsApi(conf, this.getClass.getClassLoader);"
    // startCodeFragment and stopCodeFragment are evaluated here, each rendering its own template
    // with the root node.
    common.generateModuleObject(startCode = startCodeFragment, stopCode = stopCodeFragment, commonObjectCode = commonObjectCode)

    generateTestFile()
    // The migration class is written before the branch, so it exists in both the ScalikeJDBC and
    // the gateway layout.
    generateMigrationClean()

    // Only one layout is generated per run: the ScalikeJDBC path writes no gateway and no
    // extension files.
    if (slickModuleRootNode.isScalikeJdbc) {
      new ScalikeModuleCodeGen(slickModuleRootNode, logger).generate()
    } else {
      generateGatewayClean()
      slickModuleRootNode.tableNodeList.asScala.foreach(tableNode => new TableRowExtnFileGenerator(tableNode).generate())
    }
  }

  def generateTestFile() = {
    val helper = new ClassGenHelper(slickModuleNode.fqTestSuiteClassName, slickModuleNode.testDir)

    // Write only if file does not exist
    if (!helper.fileExists) {
      val st = ClassGenHelper.getTemplate("slick.txt", "slickModuleTestMain")
      st.setAttribute("helper", helper)
      st.setAttribute("moduleName", slickModuleNode.name)
      // The test template receives the gateway class name even in ScalikeJDBC mode, where no
      // gateway file is generated.
      st.setAttribute("fqGatewayClassName", slickModuleRootNode.fqGatewayClassName)

      helper.writeToFile(st.toString())
    }
  }

  def generateGatewayClean() = {
    val helper = new ClassGenHelper(slickModuleRootNode.fqGatewayClassName, slickModuleNode.genDir)

    // Gathers the column type names of every enum column across all tables, de-duplicated. For
    // example, two tables that each have a column of the same enum type give that name once. The
    // result is turned back into a Java list for the template.
    val enumClassNameList: java.util.List[String] = slickModuleRootNode.tableNodeList.asScala.flatMap(x => x.columnNodes.asScala).
      filter({ x => x.isEnum }).map({ x => x.justFqTypeClassName }).distinct.asJava

    val st = ClassGenHelper.getTemplate("slick.txt", "gatewayMain")
    st.setAttribute("helper", helper)
    st.setAttribute("slickModuleRootNode", slickModuleRootNode)
    st.setAttribute("enumClassNameList", enumClassNameList)

    helper.writeToFile(st.toString())
  }

  def generateMigrationClean() = {
    val helper = new ClassGenHelper(slickModuleRootNode.fqMigrationClassName, slickModuleNode.genDir)

    val st = ClassGenHelper.getTemplate("slick.txt", "migrationMain")
    st.setAttribute("helper", helper)
    st.setAttribute("slickModuleRootNode", slickModuleRootNode)

    helper.writeToFile(st.toString())
  }

  class TableRowExtnFileGenerator(tableNode: TableNode) {
    val helper = new ClassGenHelper(tableNode.fqExtnClassName, slickModuleNode.srcDir)

    def generate() = {
      // Skips tables that need no extension file, and never overwrites one already present in
      // srcDir.
      if (tableNode.isExtnFileNeeded && !helper.fileExists) {
        generateClean()
      }
    }

    private def generateClean() {
      val st = ClassGenHelper.getTemplate("slick.txt", "rowExtnMain")
      st.setAttribute("helper", helper)
      st.setAttribute("tableNode", tableNode)
      st.setAttribute("fqGatewayClassName", slickModuleRootNode.fqGatewayClassName)

      helper.writeToFile(st.toString())
    }
  }

  /**
   * Rendered fresh on each access, since this is a def with no cached value.
   */
  def startCodeFragment: String = {
    val st = ClassGenHelper.getTemplate("slick.txt", "startCodeFragment")
    st.setAttribute("slickModuleRootNode", slickModuleRootNode)
    return st.toString()
  }

  def stopCodeFragment: String = {
    val st = ClassGenHelper.getTemplate("slick.txt", "stopCodeFragment")
    st.setAttribute("slickModuleRootNode", slickModuleRootNode)
    return st.toString()
  }
}
