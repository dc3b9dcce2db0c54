package com.veltetro.relax.gen.domain

import java.io.File
import java.net.URLClassLoader

import com.veltetro.relax.gen.GenSupport
import org.scalatest.FunSuite
import sbt.IO

import scala.sys.process.Process

/**
 * The sample codegen/domain (a data, a stream and a domain module with a command set of two commands, a default
 * and a named command queue, a domain logic and an event handler): prepare -> generate, the output compiled;
 * then commands run through their generated queues against the MongoDB stand-in.
 */
class DomainModuleCodeGenTest extends FunSuite {

  private lazy val app = GenSupport.generate("domain")

  private def orders(path: String) = new File(app, "modules/core/orders/" + path)

  private def sample(name: String) = IO.read(new File(getClass.getResource("/codegen/domain-run/" + name).toURI))

  test("a domain module generates code that compiles with its data and stream modules") {
    val written = Seq("src-gen/com/trade/orders/ordersMetaData.scala", "src-gen/com/trade/orders/queue/ordersCommandQueueCode.scala",
      "src-gen/com/trade/orders/queue/ordersCommandQueueConfig.scala", "src/com/trade/orders/queue/FastCommandQueueCode.scala",
      "src/com/trade/orders/queue/FastCommandQueueConfig.scala", "src/com/trade/orders/commandset/order/OrderCommandSetCode.scala",
      "src-gen/com/trade/orders/commandset/order/PlaceCommandFixture.scala", "test/com/trade/orders/commandset/order/PayCommandTestSuite.scala",
      "src/com/trade/orders/domainlogic/PricingDomainLogicCode.scala", "src/com/trade/orders/eventhandler/audit/paymentsAuditEventHandlerCode.scala")
    assert(written.filterNot(orders(_).exists) == Nil)
    assert(IO.read(orders("src-gen/com/trade/orders/queue/FastCommandQueue.scala")).contains("def pay("))
    GenSupport.compile(GenSupport.moduleDirs(app): _*)
  }

  test("commands through their generated queues store their events in the stream (a failed require none); the event handler, module commands and a command test suite run") {
    IO.write(orders("src/com/trade/orders/commandset/order/OrderCommandSetCode.scala"), sample("OrderCommandSetCode.scala"))
    IO.write(orders("src/com/trade/orders/eventhandler/audit/AuditEventHandlerCode.scala"), sample("AuditEventHandlerCode.scala"))
    IO.write(orders("test/com/trade/orders/OrdersCheck.scala"), sample("OrdersCheck.scala"))
    val out = GenSupport.compile(GenSupport.moduleDirs(app): _*).asInstanceOf[URLClassLoader].getURLs.map(u => new File(u.toURI))
    // the runtime logs through logback: sbt's log4j binding stays off the child's classpath
    val testCp = sys.props("java.class.path").split(File.pathSeparator).filterNot(_.contains("log4j-slf4j"))
    val cp = (out.map(_.getPath) ++ Seq(new File(app, "modules/core/deals/conf").getPath) ++ testCp).mkString(File.pathSeparator)
    // PWD: the runtime's log dir (application.home) is the project's
    val log = Process(Seq("java", "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", cp, "com.trade.orders.OrdersCheck"), app, "PWD" -> app.getPath).!!
    assert(log.contains("output: ObjectId\n"))
    assert(log.contains("refused: CommandRequireException(orders::Order.place Map(positive -> must be positive))\n"))
    assert(log.contains("stored: Placed\n"))
    assert(log.contains("handled: Placed 76 at 1\n") && log.contains("bookmark: Success(1)\n"))
    assert(log.contains("Audit -> Stable: 1, Bookmarked: 1  -> UP-TO-DATE\n") && log.contains("Available Set of Command(s) for orders : eventHandler\n"))
    assert(log.contains("PlaceCommandTestSuite:\n- place (pending)\n"))
  }
}
