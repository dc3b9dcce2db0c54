package com.veltetro.relax.rsbt

import java.io.File
import java.nio.file.Files

import com.veltetro.relax.reader.SmileXml
import org.scalatest.FunSuite
import sbt.IO

import scala.sys.process.Process
import scala.tools.nsc.reporters.StoreReporter
import scala.tools.nsc.{Global, Settings}

/**
 * A project made by `smile new` with the play module of test resources codegen/play: `smile`
 * creates the module and prepare and generate run on it (in JVMs started in the project
 * directory); its routes and the root conf/routes go through Play's routes compiler and all is
 * compiled with scalac against smile's classpath (002_com/target/test.classpath, written by the
 * 002_com build). The compiled app then answers through Play's test helpers in a JVM on that
 * classpath (relax's Xtext needs another Guice than Play), Smile started by the Play module that
 * conf/application.conf enables.
 */
class PlayModuleTest extends FunSuite {

  private val parent = Files.createTempDirectory("play-module").toFile
  private val app = new File(parent, "shop")
  private val module = new File(app, "modules/api/web")
  private val classes = new File(parent, "classes")
  private val smileTarget = new File(sys.props("SMILE_HOME"), "../../002_com/target").getCanonicalFile
  private lazy val smileClasspath = new File(smileTarget, "classes") + File.pathSeparator + IO.read(new File(smileTarget, "test.classpath")).trim

  // SMILE_HOME, with a module.txt that writes empty module object files and an empty common.txt where the home has none yet
  private val home = new File(parent, "home")
  IO.copyDirectory(new File(sys.props("SMILE_HOME")), home)
  private val codegen = new File(home, "template/codegen")
  if (!new File(codegen, "module.txt").exists) IO.copyFile(new File(getClass.getResource("/codegen/play/module.txt").toURI), new File(codegen, "module.txt"))
  if (!new File(codegen, "common.txt").exists) IO.touch(new File(codegen, "common.txt"))

  private def run(dir: File, classpath: String, main: String, args: String*): String =
    Process(Seq("java", "--add-opens=java.base/java.lang=ALL-UNNAMED", "-Dsbt.log.noformat=true", "-DSMILE_HOME=" + home, "-cp", classpath,
      main.stripSuffix("$")) ++ args, dir).!!

  private def compiled(files: Seq[File]): Seq[String] = {
    val settings = new Settings()
    settings.classpath.value = smileClasspath
    IO.createDirectory(classes)
    settings.outdir.value = classes.getPath
    val reporter = new StoreReporter
    val global = new Global(settings, reporter)
    new global.Run().compile(files.map(_.getPath).toList)
    reporter.infos.filter(_.severity == reporter.ERROR).map(i => i.pos.source.file.name + ":" + i.pos.line + ": " + i.msg).toSeq
  }

  test("smile, prepare and generate give a play module whose routes compile with the routes compiler and whose code compiles") {
    assume(new File(smileTarget, "test.classpath").exists, "build 002_com first")
    run(parent, sys.props("java.class.path"), SmileBuildMain.getClass.getName, "new", "Shop")
    val k = new File(getClass.getResource("/codegen/play/k").toURI)
    IO.copyFile(new File(k, "Shop.ksmile"), new File(app, "k/Shop.ksmile"))
    run(app, sys.props("java.class.path"), SmileBuildMain.getClass.getName, "smile")
    assert(new File(module, "app/com/shop/web/controllers/Application.scala").exists)
    IO.copyFile(new File(k, "api/web.kplay"), new File(app, "k/api/web.kplay"))
    run(app, sys.props("java.class.path"), PlayGenerateMain.getClass.getName)

    assert(IO.read(new File(app, "conf/routes")).contains("-> /web web.Routes"))
    assert(IO.read(new File(module, "conf/web.routes")).replaceAll("[ \t]+", " ").contains(
      """GET / com.shop.web.controllers.Application.index
        |
        |
        |#smile - dont edit anything below.
        |
        |GET /all com.shop.web.swagger.webSwaggerSpec.all
        |POST /orders/create com.shop.web.writer.orders.OrdersWebWriterCode.createAction
        |POST /orders/:sku com.shop.web.writer.orders.OrdersWebWriterCode.cancelAction(sku)
        |GET /catalog/:sku com.shop.web.reader.catalog.CatalogWebReaderCode.itemView(sku)""".stripMargin))
    assert(IO.read(new File(app, "conf/privilege/web.privilege.xml")).contains("""<role name="ADMIN"/>"""))

    // the view's code, as a user writes it in the file that generate wrote once
    val reader = new File(module, "app/com/shop/web/reader/catalog/CatalogWebReaderCode.scala")
    IO.write(reader, IO.read(reader).replace("???", "ItemView.Output(request.body.input.sku, 3)"))

    val routes = new File(parent, "routes")
    val sources = PlayTasks.compileRoutes(new File(app, "conf/routes"), routes) ++ PlayTasks.compileRoutes(new File(module, "conf/web.routes"), routes) ++
      Seq("app", "src-gen").flatMap(dir => sbt.PathFinder(new File(module, dir)).allPaths.get.filter(_.getName.endsWith(".scala"))) :+
      new File(getClass.getResource("/codegen/play/PlayRequests.scala").toURI)
    assert(compiled(sources) == Nil && new File(classes, "web/Routes.class").exists)
  }

  test("the generated actions answer on the module routes: input read and checked, view output, swagger spec") {
    assume(new File(classes, "router/Routes.class").exists, "the module compiled")
    val out = run(app, Seq(classes.getPath, new File(app, "conf").getPath, smileClasspath).mkString(File.pathSeparator), "PlayRequests")
      .linesIterator.filter(_.startsWith("=> ")).toList
    assert(out == List(
      """=> 200 received input : Pre(Input(a1,2))""",
      """=> 400 [{"field":"qty","message":"error.path.missing"}]""",
      """=> 412 [{"require":"positive","message":"qty must be positive"}]""",
      """=> 200 {"name":"b2","price":3}""",
      """=> localhost /web/orders/create /web/orders/{sku} /web/catalog/{sku}"""))
  }
}

/** prepare and generate of every module of the project in the working directory, then the root conf/routes */
object PlayGenerateMain {
  def main(args: Array[String]): Unit = {
    SmileXml.allModuleNodeList.foreach(_.prepare(sbt.util.Logger.Null, false))
    SmileXml.allModuleNodeList.foreach(_.generate(sbt.util.Logger.Null, false))
    RootProjectTasks.generateMainRouteFile()
  }
}
