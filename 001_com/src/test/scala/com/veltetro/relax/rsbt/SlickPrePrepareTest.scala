package com.veltetro.relax.rsbt

import java.io.File
import java.sql.DriverManager

import com.veltetro.relax.ProjectHome
import com.veltetro.relax.reader.{ModuleNode, SlickModuleNode}
import com.veltetro.relax.reader.slick.SlickModuleRootNode
import com.veltetro.relax.util.{ClassGenHelper, XMLUtils}
import com.veltetro.relax.xml.SlickXmlGenerator
import org.scalatest.{BeforeAndAfterAll, FunSuite}
import sbt.IO
import sbt.internal.util.complete.Parser

import scala.collection.JavaConverters._

/**
 * pre-prepare against an in-process H2 database in MySQL mode: the tables it reads are appended to
 * the module's .kslick through the slick.txt langCode template (needs SMILE_HOME), and the
 * appended definitions parse again into the same tables.
 */
class SlickPrePrepareTest extends FunSuite with BeforeAndAfterAll {

  private val node = ModuleNode.get(<module name="ledger" type="SLICK" location="com.acme.ledger" category="server"/>, "prepre")
    .asInstanceOf[SlickModuleNode]
  private val url = "jdbc:h2:mem:ledger;MODE=MySQL;DB_CLOSE_DELAY=-1"

  override def afterAll(): Unit = {
    IO.delete(new File(ProjectHome.modulesDir + "/prepre"))
    IO.delete(new File(ProjectHome.kDir + "/prepre"))
    Seq(ProjectHome.kDir, ProjectHome.modulesDir).map(new File(_)).filter(d => Option(d.list).exists(_.isEmpty)).foreach(_.delete())
  }

  test("pre-prepare appends the database tables as kslick definitions that parse into the same tables") {
    val connection = DriverManager.getConnection(url, "sa", "")
    connection.createStatement().execute("create table shop_user (id bigint auto_increment primary key, name varchar(40))")
    connection.createStatement().execute("create table orders (user_id bigint not null, line_no int not null, placed timestamp, " +
      "primary key (user_id, line_no), foreign key (user_id) references shop_user(id))")
    IO.write(new File(node.fqModuleConfFileName),
      s"""slickDriver="slick.jdbc.H2Profile"
         |prePrepareJdbcDriver="org.h2.Driver"
         |url="$url"
         |username="sa"
         |password=""
         |""".stripMargin)
    IO.write(new File(node.langFileName), node.initLangFileContent)

    SlickTasks.generateCode(node, Models.SModel(SlickTasks.createModel(node)).tableList)

    val appended = IO.read(new File(node.langFileName))
    assert(appended.startsWith("module ledger (ledger)\n" + ClassGenHelper.SMILE_CODE_MARKER))
    IO.write(new File(node.langFileName), appended.replace(ClassGenHelper.SMILE_CODE_MARKER, "").stripSuffix("*/\n"))
    val xml = new SlickXmlGenerator(node.langFileName).toSmile()
    val root = new SlickModuleRootNode(XMLUtils.readXml(xml, "slick-module"), node)
    val tables = root.tableNodeList.asScala.sortBy(_.name)
    assert(tables.map(t => (t.name, t.dbName)) == Seq(("Orders", "ORDERS"), ("ShopUser", "SHOP_USER")))
    assert(tables(1).columnNodes.asScala.map(c => (c.name, c.typeName, c.optional, c.isPk, c.isAutoInc)) == Seq(
      ("id", "Long", false, true, true), ("name", "String", true, false, false)))
    assert(tables(0).columnNodes.asScala.map(c => (c.name, c.dbName, c.typeName, c.optional)) == Seq(
      ("userId", "USER_ID", "Long", false), ("lineNo", "LINE_NO", "Int", false), ("placed", "PLACED", "DateTime", true)))
    assert(tables(0).pkNodes.get(0).pkColumnNameList.asScala == Seq("userId", "lineNo"))
    assert(tables(0).fkNodes.asScala.map(f => (f.fTableName, f.fkColumnNameList.asScala)) == Seq(("ShopUser", Seq(("userId", "id")))))

    // the task, given one table by its database name
    IO.write(new File(node.langFileName), node.initLangFileContent)
    val (key, setting) = SlickTasks.createPrePrepareTaskSetting(node)
    val data = sbt.TaskEngine.make(Seq(setting))
    assert(sbt.TaskEngine.run(Parser.parse(" shop_user", data.get(key.scope, key.key).get.parser(null)).right.get).toEither.isRight)
    val one = IO.read(new File(node.langFileName))
    assert(one.contains("table ^ShopUser (\"SHOP_USER\")") && !one.contains("ORDERS"))
    connection.close()
  }
}
