package com.trade.orders

import java.io.File
import java.nio.file.{Files, StandardOpenOption}

import com.trade.deals.dealsWriter
import com.trade.orders.commandset.order.{PlaceCommandFixture, PlaceCommandInput, PlaceCommandTestSuite}
import com.veltetro.Smile
import com.veltetro.smile.command.CommandStarter
import com.veltetro.smile.eventdb.evententry.{EventEntryQuery, EventEntryReader}
import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend

import scala.util.Try

/**
 * Run in the project dir: the orders commands through their queues, the stream store on the MongoDB stand-in, the
 * event handler, the module commands and a generated command test suite.
 */
object OrdersCheck {

  def main(args: Array[String]): Unit = {
    val server = new MongoServer(new MemoryBackend())
    val port = server.bind().getPort
    Files.write(new File("modules/core/deals/conf/deals.conf").toPath,
      s"""store.host = "localhost"\nstore.port = $port\nstore.dbName = "deals"\n""".getBytes)
    Files.write(new File("conf/smile.conf").toPath, s"\nsnapshot.port = $port\n".getBytes, StandardOpenOption.APPEND)
    Smile.start(serverMode = false)
    try {
      println("output: " + PlaceCommandFixture.execute(PlaceCommandInput(amount = 40)).id.getClass.getSimpleName)
      println("refused: " + Try(PlaceCommandFixture.execute(PlaceCommandInput(amount = 0))).failed.get)
      println("stored: " + EventEntryReader("deals").find(EventEntryQuery()).map(_.etype).mkString(", "))
      dealsWriter.updateStableEventNo()
      val audit = ordersMetaData.streamProjectorMap("Audit")
      println("bookmark: " + Try(audit.updateSnapshot(1, audit.lastSeqNumber, 10)))
      CommandStarter.handleModuleCommand("orders/eventHandler", List("details", "Audit"))
      CommandStarter.handleModuleCommand("orders/moduleCommands", Nil)
      new PlaceCommandTestSuite().execute(color = false)
    } finally {
      Smile.stop()
      server.shutdown()
    }
  }
}
