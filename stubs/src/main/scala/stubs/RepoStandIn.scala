package stubs

import java.io.File
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets.ISO_8859_1
import java.nio.file.Files
import java.util.Base64

import com.sun.net.httpserver.{HttpExchange, HttpServer}

/**
 * Stand-in for the component repository that relax reaches with curl (RemoteRepository), served on localhost:
 * HEAD and GET of `/<repo>/downloads/<file>` answer with the files it holds; a multipart POST to
 * `/<repo>/downloads` with basic auth stores the `files` part there (a wrong user or password gets 401).
 * Arguments: port (0: any free one), user, password, and the folder that holds the files (default: a new
 * temporary one). Point a project at it with `component-repository-base-url = "http://localhost:<port>"`.
 */
object RepoStandIn {

  def start(port: Int, user: String, password: String, dir: File): HttpServer = {
    val auth = "Basic " + Base64.getEncoder.encodeToString(s"$user:$password".getBytes("UTF-8"))
    val server = HttpServer.create(new InetSocketAddress("localhost", port), 0)
    server.createContext("/", (ex: HttpExchange) => {
      val path = ex.getRequestURI.getPath.stripPrefix("/").stripSuffix("/")
      val status =
        if (path.split('/').contains("..")) 400
        else ex.getRequestMethod match {
          case "HEAD" | "GET" =>
            val file = new File(dir, path)
            if (!path.contains("/downloads/") || !file.isFile) 404
            else {
              ex.getResponseHeaders.set("Content-Type", "application/octet-stream")
              if (ex.getRequestMethod == "HEAD") {
                ex.getResponseHeaders.set("Content-Length", file.length.toString)
                ex.sendResponseHeaders(200, -1)
              } else {
                ex.sendResponseHeaders(200, file.length)
                Files.copy(file.toPath, ex.getResponseBody)
              }
              200
            }
          case "POST" if !path.endsWith("/downloads") => 404
          case "POST" if ex.getRequestHeaders.getFirst("Authorization") != auth =>
            ex.getResponseHeaders.set("WWW-Authenticate", "Basic realm=\"repository\"")
            401
          case "POST" =>
            val stored = fileParts(ex).map { case (name, content) =>
              val file = new File(new File(dir, path), new File(name).getName)
              file.getParentFile.mkdirs()
              Files.write(file.toPath, content)
            }
            if (stored.isEmpty) 400 else 201
          case _ => 405
        }
      if (status != 200) ex.sendResponseHeaders(status, -1)
      ex.close()
    })
    server.start()
    server
  }

  /** (file name, content) of each multipart part named "files" */
  private def fileParts(ex: HttpExchange): Seq[(String, Array[Byte])] = {
    val contentType = Option(ex.getRequestHeaders.getFirst("Content-Type")).getOrElse("")
    val boundary = contentType.split(";").map(_.trim).find(_.startsWith("boundary=")).map(_.stripPrefix("boundary=").stripPrefix("\"").stripSuffix("\""))
    val body = new String(readAll(ex), ISO_8859_1) // one char per byte, so parts convert back unchanged
    boundary.toSeq.flatMap(b => body.split(java.util.regex.Pattern.quote("--" + b)).toSeq).flatMap { part =>
      val headerEnd = part.indexOf("\r\n\r\n")
      val headers = if (headerEnd < 0) "" else part.substring(0, headerEnd)
      val FileName = """(?s).*name="files"; filename="([^"]+)".*""".r
      headers match {
        case FileName(name) => Seq(name -> part.substring(headerEnd + 4).stripSuffix("\r\n").getBytes(ISO_8859_1))
        case _ => Nil
      }
    }
  }

  private def readAll(ex: HttpExchange): Array[Byte] = {
    val out = new java.io.ByteArrayOutputStream
    val in = ex.getRequestBody
    val buffer = new Array[Byte](8192)
    Iterator.continually(in.read(buffer)).takeWhile(_ >= 0).foreach(out.write(buffer, 0, _))
    out.toByteArray
  }

  def main(args: Array[String]): Unit = {
    if (args.length < 3) sys.error("arguments: <port> <user> <password> [<folder>]")
    val dir = args.lift(3).map(new File(_)).getOrElse(Files.createTempDirectory("repo-stand-in").toFile)
    val server = start(args(0).toInt, args(1), args(2), dir)
    sys.addShutdownHook(server.stop(0))
    println(s"component repository stand-in listening on localhost:${server.getAddress.getPort}, files in $dir")
  }
}
