/*
 * Generates the depot sample once, writes a handwritten projector handler and a driver source into
 * it, and compiles everything together into one class loader. All tests share that work through
 * the lazy (app, loader) pair, so whichever test first touches it pays for generating and
 * compiling. The tests reach the compiled code in three ways: obj fetches singleton instances by
 * name, withDb opens a short-lived client on the in-memory MongoDB server, and commandStarter runs
 * CommandStarter in a child JVM pointed at the same port. The server is bound lazily through port
 * and shut down in afterAll.
 */
package com.veltetro.relax.gen

import java.io.File
import java.net.URLClassLoader

import com.mongodb.MongoClient
import com.mongodb.client.MongoDatabase
import com.veltetro.smile.JsonReader
import com.veltetro.smile.mongo.MongoMeta
import com.veltetro.smile.query.QueryMetaData
import com.veltetro.smile.script.{ScriptInput, ScriptMetaData}
import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend
import org.scalatest.{BeforeAndAfterAll, FunSuite}
import _root_.play.api.libs.json.Json
import sbt.IO

import scala.collection.JavaConverters._
import scala.sys.process.Process

/**
 * The depot sample (data, stream, query, mongo, search and script modules) generated and compiled with a
 * driver that uses the generated classes: mongo rows on mongo-java-server, the projector on events.
 */
class DepotGenTest extends FunSuite with BeforeAndAfterAll {

  /**
   * In-memory MongoDB server shared by every test; it is bound only when port is first read.
   */
  private val server = new MongoServer(new MemoryBackend())

  /**
   * The driver's three objects extend plain function types, so the test can cast them through obj
   * without compiling against generated types. DriveMongo's result follows its concatenation
   * order: Ann (Bob has no home), update count 1, Closed, b, Rome, Bob (friend of 1), then BobOpen
   * and AnnClosed (descending _id), then the sorted distinct ids 1 and 2. DriveEvents writes
   * entries numbered 1 and 2 and sets the counter to 2, which is what the projector reports as
   * UP-TO-DATE(2).
   */
  private val driver =
    """import com.mongodb.client.MongoDatabase
      |import com.acme.billing.enums.Status
      |import com.acme.store.person._
      |import com.acme.shop.stream.{Paid, Placed}
      |import com.veltetro.smile.DateTime
      |import com.veltetro.smile.eventdb.evententry.{EventEntryRow, EventEntryWriter}
      |
      |object DriveMongo extends (MongoDatabase => List[String]) {
      |  def apply(db: MongoDatabase): List[String] = {
      |    val (open, closed) = (Status.withId("Open"), Status.withId("Closed"))
      |    val (writer, reader) = (new PersonWriter(db, "person"), new PersonReader(db, "person"))
      |    writer.insert(PersonRow(1L, "Ann", open, List("a"), AddressEmbedded("Main", Some("Rome")), None))
      |    writer.insert(PersonRow(2L, "Bob", open, Nil, null, Some(1L)))
      |    val inRome = reader.find(new PersonQuery().status.is(open).home.matches(new AddressQuery().city.is("Rome")))
      |    val changed = writer.updateOne(new PersonQuery()._id.is(1L), new PersonUpdate().status.set(closed).tags.set(List("b")))
      |    val ann = reader.findOne(new PersonQuery()._id.is(1L)).get
      |    inRome.map(_.name) ++ List(changed.toString, ann.status.id, ann.tags.mkString, ann.home.city.get) ++
      |      reader.find(new PersonQuery().friend_oid.is(1L)).map(_.name) ++
      |      reader.findDTO[PersonRowShort](new PersonQuery()._id.desc, "name", "status").map(s => s.name + s.status.id) ++
      |      new PersonQuery()._id.distinct(db).sorted.map(_.toString)
      |  }
      |}
      |
      |object DriveProjector extends (Long => List[Long]) {
      |  def apply(id: Long): List[Long] = {
      |    new com.acme.reports.projector.orders.OrdersProjectorFixture().fire(Seq(Placed(id), Paid(id, 5L)))
      |    com.acme.reports.projector.orders.Seen.ids.toList
      |  }
      |}
      |
      |object DriveEvents extends (MongoDatabase => Unit) {
      |  def apply(db: MongoDatabase): Unit = {
      |    val writer = new EventEntryWriter(db, "shop-event-entry")
      |    List(Placed(7L), Paid(7L, 5L)).zipWithIndex.foreach { case (e, i) => writer.insert(EventEntryRow(i + 1L, e.etype, e.payloadData, None, DateTime.from(0L))) }
      |    db.getCollection("shop-counter").insertOne(new org.bson.Document("_id", "shop-stable").append("currentSeqNo", 2L))
      |  }
      |}
      |""".stripMargin

  // what a developer writes into the handler file of the projection's default group
  private val handler =
    """package com.acme.reports.projector.orders
      |
      |import com.veltetro.smile.stream.EventContext
      |
      |object Seen { val ids = scala.collection.mutable.Buffer[Long]() }
      |
      |class OrdersProjectorCode {
      |  def handle(event: com.acme.shop.stream.Placed, context: EventContext): Boolean = { Seen.ids += event.id; println("seen " + event.id); event.id > 0 }
      |}
      |""".stripMargin

  /**
   * Lazy, so generation and compilation run once for the whole suite. The handler is written
   * before compiling, so its content is what gets compiled at that path, and the drive dir is
   * compiled in the same scalac run.
   */
  private lazy val (app, loader) = {
    val app = GenSupport.generate("depot")
    // The handler returns event.id > 0, so an event with id 0 makes the fixture fail; the
    // projector test relies on this.
    IO.write(new File(app, "modules/core/reports/src/com/acme/reports/projector/orders/OrdersProjectorCode.scala"), handler)
    IO.write(new File(app, "drive/Drive.scala"), driver)
    (app, GenSupport.compile(GenSupport.moduleDirs(app) :+ new File(app, "drive"): _*))
  }

  /**
   * A Scala object compiles to a class whose name ends in $ and whose static MODULE$ field holds
   * the instance, which get(null) reads. Calling this forces the lazy generate-and-compile.
   */
  private def obj[T](name: String): T = loader.loadClass(name + "$").getField("MODULE$").get(null).asInstanceOf[T]

  /**
   * Port 0 lets the OS pick a free port; lazy, so the server is bound at most once.
   */
  private lazy val port = { server.bind("localhost", 0); server.getLocalAddress.getPort }

  /**
   * Each call opens a new client and closes it even when f throws; f's result is returned.
   */
  private def withDb[T](name: String)(f: MongoDatabase => T): T = {
    val client = new MongoClient("localhost", port)
    try f(client.getDatabase(name)) finally client.close()
  }

  /** CommandStarter in a JVM of its own started in the project, on the compiled code and the conf dirs, with the stand-in's port */
  private def commandStarter(args: String*): String = {
    // The project's conf dir plus the conf dir next to each module dir; distinct is needed because
    // a module's src-gen, src and test dirs all share one parent.
    val confDirs = (new File(app, "conf") +: GenSupport.moduleDirs(app).map(d => new File(d.getParentFile, "conf"))).distinct
    // Compiled output dirs first, then the conf dirs, then the test JVM's whole classpath string
    // appended as one element; mkString later joins them with the path separator.
    val cp = loader.asInstanceOf[URLClassLoader].getURLs.map(u => new File(u.toURI)) ++ confDirs :+ sys.props("java.class.path")
    // Each listed property points a store at the in-memory server, and the event store uses the
    // database "events", which is where the test writes through withDb("events").
    val props = Seq("store.conf.port", "shop.conf.store.port", "smile.conf.snapshot.port").map(p => s"-D$p=$port") :+ "-Dshop.conf.store.dbName=events"
    // !! returns the child's standard output and throws if it exits non-zero; the child's working
    // directory is the project.
    Process(Seq("java", "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", cp.mkString(File.pathSeparator)) ++ props ++
      ("com.veltetro.smile.command.CommandStarter" +: args), app).!!
  }

  /**
   * Stops the in-memory MongoDB server after the last test.
   */
  override def afterAll(): Unit = server.shutdownNow()

  test("the query, mongo, search and script modules generate and compile; their metadata names what the runtime looks up") {
    assert(obj[QueryMetaData]("com.acme.reports.reportsMetaData").viewNameList == List("Orders"))
    assert(obj[MongoMeta]("com.acme.store.storeMeta").collectionNameMap == Map("Person" -> "person", "Note" -> "note"))
    assert(obj[AnyRef]("com.acme.finder.finderMeta").isInstanceOf[com.veltetro.smile.search.SearchMeta])
    val scripts = obj[ScriptMetaData]("com.acme.jobs.JobsMetaData")
    assert(scripts.getFqScriptClassName("Cleanup").contains("com.acme.jobs.script.daily.CleanupScript"))
    // Cleanup declares three inputs, and only owner is mandatory.
    assert((scripts.scriptInputMapList("Cleanup"), scripts.mandatoryScriptInputMapList("Cleanup")) == (List("days", "dryRun", "owner"), List("owner")))
    assert(new File(app, "modules/core/store/src/com/acme/store/person/PersonRowExtn.scala").exists)
  }

  test("a script input is read from the command line's strings: defaults fill what is absent, a missing mandatory input fails") {
    val reader = obj[JsonReader[ScriptInput]]("com.acme.jobs.script.daily.CleanupScript$Input")
    // Values arrive as strings and are converted: days is absent and takes its default of 30,
    // "true" becomes Some(true), and owner is kept as given.
    assert(reader.fromJson(Json.obj("owner" -> "ann", "dryRun" -> "true")).get.toString == "Input(30,Some(true),ann)")
    // owner is mandatory and absent here, so reading fails even though days is valid.
    assert(reader.fromJson(Json.obj("days" -> "7")).isError)
  }

  test("a row written through the generated mongo classes is found by a generated query and changed by a generated update; a selection reads part of it") {
    assert(withDb("store")(obj[MongoDatabase => List[String]]("DriveMongo")) == List("Ann", "1", "Closed", "b", "Rome", "Bob", "BobOpen", "AnnClosed", "1", "2"))
  }

  test("the projector's fixture hands each event to the handler of its group; a handler's false fails the fixture") {
    // Placed(3) passes the handler, which records 3 in Seen. Seen lives in the shared loader, so
    // later calls add to the same buffer.
    assert(obj[Long => List[Long]]("DriveProjector")(3L) == List(3L))
    // Id 0 makes the handler return false, and the fixture turns that into a RuntimeException
    // naming the projector.
    assert(intercept[RuntimeException](obj[Long => List[Long]]("DriveProjector")(0L)).getMessage.startsWith("OrdersProjector failed on"))
  }

  test("through CommandStarter: ensureAllIndices creates the mongo indices, `jobs/script run` runs the script's code, `reports/projector update` projects the stream's events") {
    commandStarter("ensureAllIndices")
    // Only indices created by ensureAllIndices are expected: the default _id_ and byName.
    assert(withDb("store")(_.getCollection("person").listIndexes.asScala.map(_.getString("name")).toList) == List("_id_", "byName"))
    assert(commandStarter("jobs/script", "run", "Cleanup", "owner=ann,days=5").contains("Cleanup: Input(5,None,ann)"))
    // The events are stored directly before running update, so the projector has two entries to
    // project.
    withDb("events")(obj[MongoDatabase => Unit]("DriveEvents"))
    val out = commandStarter("reports/projector", "update", "Orders", "2")
    // "seen 7" is printed by the handler inside the child JVM, and UP-TO-DATE(2) matches the
    // counter DriveEvents set.
    assert(out.contains("seen 7") && out.contains("projection Orders:  UP-TO-DATE(2)"), out)
  }
}
