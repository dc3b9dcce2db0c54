package stubs

import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend

/**
 * Stand-in for MongoDB (no Debian package here): mongo-java-server with its in-memory backend,
 * served on localhost at the port given as argument (default 27017) until the process is stopped.
 * Every operation smile uses works except `$where`.
 */
object MongoStandIn {
  def main(args: Array[String]): Unit = {
    val port = args.headOption.map(_.toInt).getOrElse(27017)
    val server = new MongoServer(new MemoryBackend())
    server.bind("localhost", port)
    sys.addShutdownHook(server.shutdownNow())
    println(s"MongoDB stand-in listening on localhost:$port")
    Thread.currentThread().join()
  }
}
