// the relax jar (the smile sbt plugin) from the local Maven repository ('mvn install'; -Dmaven.repo.local=<dir> for
// another one), its dependencies from Maven Central: sbt reads a repository that links to the local repository's
// com/veltetro alone, as coursier would take other modules whose poms Maven stored without their jars from there too
resolvers += "local-maven" at {
  val repo = target.value / "local-maven"
  val link = (repo / "com" / "veltetro").toPath
  IO.createDirectory(link.toFile.getParentFile)
  java.nio.file.Files.deleteIfExists(link)
  java.nio.file.Files.createSymbolicLink(link, file(sys.props.getOrElse("maven.repo.local", sys.props("user.home") + "/.m2/repository")).toPath.resolve("com/veltetro"))
  repo.toURI.toString
}

libraryDependencies += "com.veltetro" % "relax" % "4.1.1"

// Play's routes compiler: the build compiles conf/routes and the play modules' routes (rsbt.PlayTasks)
libraryDependencies += "com.typesafe.play" %% "routes-compiler" % "2.6.25"
