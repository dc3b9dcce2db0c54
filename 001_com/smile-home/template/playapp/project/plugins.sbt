// the relax jar (the smile sbt plugin) and its dependencies from the local Maven repository ('mvn install');
// a plain Maven repository, as Resolver.mavenLocal fails on poms that Maven stored without their jars
resolvers += "local-maven" at file(sys.props.getOrElse("maven.repo.local", sys.props("user.home") + "/.m2/repository")).toURI.toString

libraryDependencies += "com.veltetro" % "relax" % "4.1.1"

// Play's routes compiler: the build compiles conf/routes and the play modules' routes (rsbt.PlayTasks)
libraryDependencies += "com.typesafe.play" %% "routes-compiler" % "2.6.25"
