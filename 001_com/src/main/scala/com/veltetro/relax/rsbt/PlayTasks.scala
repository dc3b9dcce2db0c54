package com.veltetro.relax.rsbt

import java.io.File

import play.routes.compiler.RoutesCompiler.RoutesCompilerTask
import play.routes.compiler.{InjectedRoutesGenerator, RoutesCompiler}
import sbt.Keys._
import sbt._

/**
 * Play without the Play sbt plugin: routes files compiled with Play's routes compiler (the build
 * classpath has it, see template/playapp/project/plugins.sbt), play module sources in app/, and
 * `run` starting the Play server on the root project.
 */
object PlayTasks {

  val playVersion = "2.6.25"

  /**
   * Writes the router sources of a routes file into outDir (injected routes generator: controllers
   * are classes Guice makes). A file "shop.routes" gives the router shop.Routes, "routes" gives
   * router.Routes.
   */
  def compileRoutes(routesFile: File, outDir: File): Seq[File] = {
    val task = RoutesCompilerTask(routesFile, Nil, forwardsRouter = true, reverseRouter = true, namespaceReverseRouter = false)
    RoutesCompiler.compile(task, InjectedRoutesGenerator, outDir) match {
      case Right(files) => files
      case Left(errors) => sys.error(errors.map(e => e.source + ":" + e.line.getOrElse("") + ": " + e.message).mkString("\n"))
    }
  }

  // the routes files in conf/ (conf/routes, conf/<name>.routes) compile into the project's sources
  private val routesSettings: Seq[Def.Setting[_]] = Seq(
    Compile / sourceGenerators += Def.task {
      val out = (Compile / sourceManaged).value / "routes"
      val routes = FileFunction.cached(streams.value.cacheDirectory / "routes", FilesInfo.hash, FilesInfo.exists) { in =>
        IO.delete(out)
        in.toSeq.flatMap(compileRoutes(_, out)).toSet
      }
      routes((baseDirectory.value / "conf" * ("*.routes" || "routes")).get.toSet).toSeq
    }.taskValue
  )

  def taskList(moduleName: String): Seq[Def.Setting[_]] = routesSettings ++ Seq(
    Compile / unmanagedSourceDirectories += baseDirectory.value / "app"
  )

  /**
   * The root project is the Play application: router from conf/routes, conf/ and public/ on its
   * classpath, and `run` forks the Play server (smile's SmilePlayModule, enabled in
   * conf/application.conf, starts Smile with it). The server listens on localhost:9000 unless
   * -Dhttp.port / -Dplay.server.http.address say otherwise.
   */
  def rootSettings: Seq[Def.Setting[_]] = routesSettings ++ Seq(
    libraryDependencies += "com.typesafe.play" %% "play-akka-http-server" % playVersion,
    Compile / unmanagedResourceDirectories += baseDirectory.value / "conf",
    // Assets serve public/<file> from the classpath
    Compile / resourceGenerators += Def.task {
      val out = (Compile / resourceManaged).value / "public"
      val public = baseDirectory.value / "public"
      IO.delete(out)
      if (public.exists) IO.copyDirectory(public, out)
      (out ** "*").get.filter(_.isFile)
    }.taskValue,
    Compile / run / mainClass := Some("play.core.server.ProdServerStart"),
    run / fork := true,
    run / connectInput := true,
    run / javaOptions ++= Seq(
      // Guice 4.1 (Play 2.6) on JDK 17; Play's Assets reading file: URLs
      "--add-opens=java.base/java.lang=ALL-UNNAMED",
      "--add-exports=java.base/sun.net.www.protocol.file=ALL-UNNAMED",
      "-Dplay.server.pidfile.path=/dev/null",
      "-Dplay.server.http.address=" + sys.props.getOrElse("play.server.http.address", "127.0.0.1"),
      "-Dplay.server.http.port=" + sys.props.getOrElse("http.port", "9000"),
      "-Dplay.http.secret.key=" + sys.props.getOrElse("play.http.secret.key", java.util.UUID.randomUUID.toString)
    )
  )
}
