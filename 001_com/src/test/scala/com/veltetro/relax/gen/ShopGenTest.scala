/*
 * Generates the shop sample lazily and builds a loader that first runs create-test-suite twice,
 * then compiles the modules with the check dir. check invokes a named method of check.Check and
 * rethrows its real cause. The second test starts Smile against an in-memory MongoDB, runs Check's
 * stream step and the stream details command, and runs the stopped step after Smile has stopped.
 */
package com.veltetro.relax.gen

import java.io.{ByteArrayOutputStream, File}
import java.net.URLClassLoader

import com.veltetro.Smile
import com.veltetro.smile.command.CommandStarter
import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend
import org.scalatest.FunSuite

/** the shop sample (a data module and a stream module depending on it): generated, compiled with check/Check.scala, run */
class ShopGenTest extends FunSuite {

  private lazy val app = GenSupport.generate("shop")
  private lazy val loader = {
    // The second call must report that the file already exists, which shows the suite is written
    // only once.
    val out = GenSupport.createTestSuite(app, "catalog", "Price") + GenSupport.createTestSuite(app, "catalog", "Price")
    assert(out.contains("file created as:") && out.contains("file already exists:"), out)
    GenSupport.compile(GenSupport.moduleDirs(app) :+ new File(app, "check"): _*)
  }

  private def check(name: String) =
    // Invoked with no receiver, as a static method; unwrapping InvocationTargetException lets the
    // assertion failure inside Check reach the test.
    try loader.loadClass("check.Check").getMethod(name).invoke(null)
    catch { case e: java.lang.reflect.InvocationTargetException => throw e.getCause }

  test("enum, ADT, composites and data tag: values go to a document and to JSON and back; create-test-suite writes a suite once") {
    check("data")
    assert(loader.loadClass("com.acme.catalog.PriceTestSuite").newInstance.isInstanceOf[FunSuite])
  }

  test("Smile started on the project starts both modules; an event written through the generated writer is read back through the resolver and counted by the stream command") {
    val server = new MongoServer(new MemoryBackend())
    server.bind("localhost", 0)
    System.setProperty("events.conf.store.port", server.getLocalAddress.getPort.toString)
    // Smile.appPath is taken from user.dir when Smile is first touched
    val userDir = sys.props("user.dir")
    System.setProperty("user.dir", app.getPath)
    // Touching Smile.appPath while user.dir is the project fixes the app path there; user.dir is
    // then restored.
    try Smile.appPath finally System.setProperty("user.dir", userDir)
    val confDirs = (new File(app, "conf") +: GenSupport.moduleDirs(app).map(d => new File(d.getParentFile, "conf"))).distinct
    // The conf dirs are layered over the compiled loader, so the runtime resolves configuration
    // from the project.
    Smile.start(serverMode = false, actorsInRunningThread = true, classLoader = new URLClassLoader(confDirs.map(_.toURI.toURL).toArray, loader))
    try {
      check("stream")
      val out = new ByteArrayOutputStream
      Console.withOut(out)(CommandStarter.handleModuleCommand("events/stream", List("details")))
      assert(out.toString.contains("No of Events  : 1"), out)
    }
    finally {
      Smile.stop()
      server.shutdownNow()
    }
    check("stopped")
  }
}
