package stubs

import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend
import de.bwaldvogel.mongo.bson.Document
import io.netty.channel.Channel

import scala.collection.JavaConverters._

/**
 * Stand-in for MongoDB (no Debian package here): mongo-java-server with its in-memory backend,
 * served on localhost at the port given as argument (default 27017) until the process is stopped.
 * Every operation smile uses works except `$where`.
 */
object MongoStandIn {
  def main(args: Array[String]): Unit = {
    val port = args.headOption.map(_.toInt).getOrElse(27017)
    val server = new MongoServer(new MongoStandInBackend)
    server.bind("localhost", port)
    sys.addShutdownHook(server.shutdownNow())
    println(s"MongoDB stand-in listening on localhost:$port")
    Thread.currentThread().join()
  }
}

/**
 * The in-memory backend, but `dropIndexes` with "*" drops the named collection's indexes alone (the library's walks
 * the indexes of every collection of the database): one by one by their key document, matched within the collection.
 */
class MongoStandInBackend extends MemoryBackend {
  override def handleCommand(channel: Channel, databaseName: String, command: String, query: Document): Document =
    if (command == "dropIndexes" && query.get("index") == "*") {
      val collection = query.get("dropIndexes")
      val listed = super.handleCommand(channel, databaseName, "listIndexes", new Document("listIndexes", collection))
      val indexes = listed.get("cursor").asInstanceOf[Document].get("firstBatch").asInstanceOf[java.util.List[Document]].asScala
      indexes.filter(_.get("name") != "_id_").foreach(index =>
        super.handleCommand(channel, databaseName, command, new Document("dropIndexes", collection).append("index", index.get("key"))))
      new Document("nIndexesWas", indexes.size).append("ok", 1.0)
    } else super.handleCommand(channel, databaseName, command, query)
}
