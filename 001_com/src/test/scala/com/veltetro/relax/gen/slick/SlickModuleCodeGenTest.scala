package com.veltetro.relax.gen.slick

import java.io.File
import java.net.URLClassLoader

import com.veltetro.relax.gen.{FlowGenTest, GenSupport}
import com.veltetro.relax.reader.{ModuleNode, SlickModuleNode}
import com.veltetro.relax.reader.slick.SlickModuleRootNode
import com.veltetro.relax.util.{ClassGenHelper, XMLUtils}
import org.scalatest.FunSuite
import sbt.IO

/**
 * The codegen/slick sample (module shop in Slick mode, ledger in ScalikeJDBC mode: two tables, a
 * foreign key, an enum column) prepared, generated and compiled; then ledger's schema-init and
 * schema-migrate mains on H2 in MySQL mode: the baseline leaves both migrations (SQL and Scala) to
 * apply, and the generated row classes write and read rows (probe/LedgerProbe.scala) with Smile started in the project,
 * which then stops cleanly.
 */
class SlickModuleCodeGenTest extends FunSuite {

  private lazy val app = GenSupport.generate("slick")
  private def ledger = new File(app, "modules/core/ledger")

  test("both modes generate code that compiles: gateway, rows, combination, migration mains, extension") {
    GenSupport.compile(GenSupport.moduleDirs(app): _*)
    assert(new File(app, "modules/core/shop/src/com/acme/shop/extn/CustomerRowExtn.scala").exists)
    assert(!new File(ledger, "src-gen/com/acme/ledger/ledgerGateway.scala").exists)
  }

  test("schema-init, then the schema-migrate main applies the SQL and Scala migrations; the row classes write and read rows; Smile stops") {
    val url = s"jdbc:h2:${IO.createTemporaryDirectory}/ledgergen;MODE=MySQL"
    IO.write(new File(ledger, "conf/ledger.conf"), s"""jdbcDriver="org.h2.Driver"\nurl="$url"\nusername="sa"\npassword=""\n""")
    IO.write(new File(ledger, "conf/migration/ledger/V1__add_tables.sql"),
      "create table customer (id bigint auto_increment primary key, full_name varchar(40), status varchar(10) not null);\n" +
        "create table orders (customer_id bigint not null, line_no int not null, placed timestamp, primary key (customer_id, line_no), " +
        "foreign key (customer_id) references customer(id));\n")
    val node = ModuleNode.get(<module name="ledger" type="SLICK" location="com.acme.ledger" category="server"/>, "core").asInstanceOf[SlickModuleNode]
    val root = new SlickModuleRootNode(XMLUtils.readXml(new File(ledger, "conf/ledger.xml"), "slick-module"), node)
    val helper = new ClassGenHelper("migration.ledger.V2__fill_customers", ledger + "/src")
    val st = ClassGenHelper.getTemplate("slick.txt", "createMigrationScala")
    st.setAttribute("helper", helper)
    st.setAttribute("slickModuleRootNode", root)
    helper.writeToFile(st.toString.replace("implicit session =>",
      """implicit session => sql"insert into customer (full_name, status) values (${"Ann"}, ${"Open"})".update.apply()"""))

    val loader = GenSupport.compile(GenSupport.moduleDirs(app) ++ Seq(new File(app, "probe")): _*)
    val urls = loader.asInstanceOf[URLClassLoader].getURLs
    IO.copyDirectory(new File(ledger, "conf"), new File(urls.head.toURI))
    // each main as in a JVM of its own: a fresh class loader (the mains close the module's pool)
    def main(name: String) = new URLClassLoader(urls, getClass.getClassLoader).loadClass("com.acme.ledger.migration." + name)
      .getMethod("main", classOf[Array[String]]).invoke(null, Array[String]())
    main("ledgerSchemaInit")
    main("ledgerSchemaGo")

    // in a JVM of its own started in the project (Smile reads conf/smile.xml there): the module's start adds its pools
    val run = FlowGenTest.java(app, urls.map(u => new File(u.toURI)) :+ new File(app, "modules/core/shop/conf"), "com.acme.ledger.LedgerRun")
    assert(run.contains(
      """List((1,Some(Ann),Open,Ann), (2,Some(Rob),Closed,Rob))
        |1
        |1
        |List(1)
        |List((1,Some(86400000)))
        |List((Some(Rob),1,true), (Some(Rob),2,false))""".stripMargin) && run.endsWith("stopped\n"), run)
  }
}
