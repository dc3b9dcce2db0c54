package com.veltetro.relax.gen

import java.io.File
import java.net.URLClassLoader

import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend
import org.scalatest.FunSuite

/**
 * The sample works (codegen/works) brings the processor's and the agent's own code, conf and the two runs (WorksRun.scala) in
 * the module's src, conf and test dirs. Each run is a JVM of its own in the project, on the MongoDB stand-in.
 */
class ProcessGenTest extends FunSuite {

  test("a process module generates and compiles; its processor runs an order through its fixture; a server delivers it through RabbitMQ and fires the timer; module commands") {
    val app = GenSupport.generate("works")
    val classes = GenSupport.compile(GenSupport.moduleDirs(app): _*).asInstanceOf[URLClassLoader].getURLs.map(u => new File(u.toURI))
    val cp = classes ++ Seq("feed", "work").map(m => new File(app, s"modules/work/$m/conf"))
    val mongo = new MongoServer(new MemoryBackend)
    mongo.bind("localhost", 0)
    val port = mongo.getLocalAddress.getPort
    def run(main: String, args: String*) = FlowGenTest.java(app, cp, main, args, Seq(s"-Dfeed.conf.store.port=$port", s"-Dsmile.conf.snapshot.port=$port"))
    try {
      assert(run("com.works.work.FixtureRun").contains("fixture: Remind(ordered 5) published"))
      val server = run("com.works.work.ServerRun")
      assert(server.contains("server: Remind(ordered 7), Tick"), server)
      assert(server.contains("agent runner: NightlyJob(2) done"), server)

      val starter = "com.veltetro.smile.command.CommandStarter"
      assert(run(starter, "work/moduleCommands").contains("Available Set of Command(s) for work : reactor"))
      val details = run(starter, "work/reactor", "details", "stats")
      assert(details.contains("stats -> Stable: "), details)
    } finally mongo.shutdownNow()
  }
}
