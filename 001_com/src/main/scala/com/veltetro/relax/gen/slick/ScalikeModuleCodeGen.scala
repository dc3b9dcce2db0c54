/*
 * Writes one ScalikeJDBC case-class file per table node and then one per combination node of a
 * slick module. Both kinds use templates looked up across scalikejdbc.txt and common.txt and
 * receive the whole root node as well as their own node. They are written into genDir on every
 * call.
 */
package com.veltetro.relax.gen.slick

import scala.collection.JavaConverters._
import com.veltetro.relax.util.ClassGenHelper
import com.veltetro.relax.reader.slick.SlickModuleRootNode
import com.veltetro.relax.reader.slick.TableNode
import com.veltetro.relax.reader.slick.CombinationNode

class ScalikeModuleCodeGen(slickModuleRootNode: SlickModuleRootNode, logger: sbt.Logger) {
  val slickModuleNode = slickModuleRootNode.slickModuleNode;

  def generate() = {
    // Tables come before combinations; each node gets a fresh generator, and both lists are Java
    // collections converted with asScala.
    slickModuleRootNode.tableNodeList.asScala.foreach(tableNode => new TableRowFileGenerator(tableNode).generateClean())
    slickModuleRootNode.combinationNodeList.asScala.foreach(combinationNode => new CombinationFileGenerator(combinationNode).generateClean())
  }

  class CombinationFileGenerator(combinationNode: CombinationNode) {
    def generateClean() {
      // The target class name comes from the combination node, and the file goes to the generated
      // directory, never to srcDir.
      val helper = new ClassGenHelper(combinationNode.fqScalikeJdbcCaseClassName, slickModuleNode.genDir)

      val st = ClassGenHelper.getTemplate(List("scalikejdbc.txt", "common.txt"), "combinationFileMain")
      st.setAttribute("helper", helper)
      st.setAttribute("slickModuleRootNode", slickModuleRootNode)
      st.setAttribute("combinationNode", combinationNode)

      helper.writeToFile(st.toString())
    }
  }

  class TableRowFileGenerator(tableNode: TableNode) {
    def generateClean() {
      // Same flow as for combinations, but the template is tableRowMain and the node is bound
      // under the name tableNode.
      val helper = new ClassGenHelper(tableNode.fqScalikeJdbcCaseClassName, slickModuleNode.genDir)

      val st = ClassGenHelper.getTemplate(List("scalikejdbc.txt", "common.txt"), "tableRowMain")
      st.setAttribute("helper", helper)
      st.setAttribute("slickModuleRootNode", slickModuleRootNode)
      st.setAttribute("tableNode", tableNode)

      helper.writeToFile(st.toString())
    }
  }
}
