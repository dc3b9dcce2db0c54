/*
 * Generates the flows sample, compiles its modules, and runs the result in separate JVMs through
 * FlowGenTest.java. FlowStartMain starts Smile in the project and prints a one-line summary of the
 * flow. GraphMain writes a net's .gv and .png files, and the plugin command generate-graph-html
 * renders HTML. FlowGenTest.java collects all the child process's output and throws with that
 * output on a non-zero exit.
 */
package com.veltetro.relax.gen

import java.io.File
import java.net.URLClassLoader

import com.quamevex.spec.FlowSpecApi
import com.veltetro.Smile
import com.veltetro.relax.docgen.DocGenerator
import com.veltetro.smile.flow.{Flow, FlowService}
import org.scalatest.FunSuite
import _root_.play.api.libs.json.Json
import sbt.IO

import scala.sys.process.Process

class FlowGenTest extends FunSuite {

  test("a flow module generates and compiles; Smile started in the project starts the flow from its json; graph .gv/.png and html") {
    val app = GenSupport.generate("flows")
    assert(new File(app, "conf/flow/approval/Review-flow.json").isFile)
    val classes = GenSupport.compile(GenSupport.moduleDirs(app): _*).asInstanceOf[URLClassLoader].getURLs.map(u => new File(u.toURI))
    // The module's conf dir is appended so the started runtime finds the flow's configuration.
    val started = FlowGenTest.java(app, classes :+ new File(app, "modules/work/approval/conf"), FlowStartMain)
    assert(started.contains("started: approval::Review nets main,quick; tasks check,approve,fan,later,pick,sub; c1 to approve"), started)

    // No extra entries are needed: GraphMain is already on the test classpath.
    FlowGenTest.java(app, Nil, GraphMain, Seq("Review", "main"))
    assert(IO.read(new File(app, "target/pdf/Review_main.gv")).contains("c1 -> approve [label=default ]"))
    assert(new File(app, "target/pdf/Review_main.png").length > 0)
    GenSupport.commands(app, "generate-graph-html")
    assert(IO.read(new File(app, "target/pdf/Review_quick.html")).contains("START ->fan"))
  }
}

object FlowGenTest {
  /** main in a JVM of its own started in dir with system properties props, on the test classpath (the runtime logs through logback) plus more */
  def java(dir: File, more: Seq[File], main: AnyRef, args: Seq[String] = Nil, props: Seq[String] = Nil): String = {
    // Accepts either a class name or a Scala object; for an object, the trailing $ is stripped to
    // get the class that carries the static main.
    val mainClass = main match {
      case name: String => name
      case obj => obj.getClass.getName.stripSuffix("$")
    }
    val out = new StringBuilder
    // The log4j-slf4j jar is dropped from the classpath so the child logs through logback.
    val testCp = sys.props("java.class.path").split(File.pathSeparator).filterNot(_.contains("log4j-slf4j"))
    val cp = (testCp ++ more.map(_.getPath)).mkString(File.pathSeparator)
    val rc = Process(Seq("java", "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-DSMILE_HOME=" + sys.props("SMILE_HOME")) ++ props ++
      Seq("-cp", cp, mainClass) ++ args, dir).!(scala.sys.process.ProcessLogger(l => out.append(l).append('\n')))
    if (rc != 0) throw new RuntimeException(s"$mainClass failed in $dir:\n$out")
    out.toString
  }
}

/** starts Smile as a server in the project dir: the flow module's lifecycle starts its flow service */
object FlowStartMain {
  def main(args: Array[String]): Unit = {
    Smile.start(serverMode = true)
    try {
      // Looked up by name because the generated service class is only on the child's classpath,
      // not the test's compile classpath.
      val service = Smile.grab(Class.forName("com.works.approval.flow.review.ReviewFlowService").asInstanceOf[Class[FlowService]])
      // The summary is printed only when spec is defined, so a missing spec makes the test's
      // assertion fail.
      val spec = service.getClass.getMethod("spec").invoke(service).asInstanceOf[Option[_]]
      val flow = Flow.findFlow("approval::Review").get
      val c1 = flow.getConnector("main", "c1")
      // Fires connector c1 with amount 11 and joins the names of the outbound targets; the test
      // expects "approve".
      val next = c1.firingOutBoundList(null, flow.jsonToDocumentData(Json.obj("amount" -> 11)).asInstanceOf[c1.DD]).map(_.name).mkString
      if (spec.isDefined) println(s"started: ${flow.fqName} nets ${FlowSpecApi.getNetNameList(flow.fqName).mkString(",")}; " +
        s"tasks ${flow.taskList.map(_.name).mkString(",")}; c1 to $next")
    } finally Smile.stop()
  }
}

object GraphMain {
  def main(args: Array[String]): Unit = new DocGenerator().generateGraph(args(0), args(1))
}
