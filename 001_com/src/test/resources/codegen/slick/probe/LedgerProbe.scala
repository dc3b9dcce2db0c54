package com.acme.ledger

import com.acme.kinds.enums.Status
import com.acme.ledger.combi.CustomerOrder
import com.acme.ledger.rows.{CustomerRow, CustomerRowbyName, OrdersRow}
import com.veltetro.Smile
import com.veltetro.smile._
import scalikejdbc._

/** rows written and read through the generated ScalikeJDBC classes of module ledger (default connection pool) */
object LedgerProbe {
  def run(): String = {
    val bob = CustomerRow.create(Some("Bob"), Status.withId("Closed"))
    OrdersRow.create(bob.id, 1, Some(DateTime.from(86400000L)))
    OrdersRow.create(bob.id, 2, None)
    CustomerRow.update(u => u.name.sett("Rob"), q => q.id.is(bob.id))
    Seq(CustomerRow.find().map(c => (c.id, c.name, c.status.id, c.label)),
      CustomerRow.count(q => q.status.is(Status.withId("Closed"))),
      CustomerRow.find(q => q.limit(1)).size,
      CustomerRowbyName(Some("Ann")).find().map(_.id),
      OrdersRow.find(q => q.placed.isNotNull).map(o => (o.lineNo, o.placed.map(_.toTimestamp().getTime))),
      CustomerOrder.find(sqls"c.id = o.customer_id").map(x => (x.who, x.line, x.first)).sorted
    ).mkString("\n")
  }
}

/** the probe with Smile started in the project (the module's pools), then Smile stopped */
object LedgerRun {
  def main(args: Array[String]): Unit = {
    Smile.start(serverMode = false)
    // a failing stop leaves the actor system running: the JVM is ended either way
    try { try println(LedgerProbe.run()) finally Smile.stop(); println("stopped") }
    catch { case e: Throwable => e.printStackTrace(System.out) } finally System.exit(0)
  }
}
