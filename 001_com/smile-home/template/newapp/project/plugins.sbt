resolvers += Resolver.mavenLocal

libraryDependencies += "com.veltetro" % "relax" % "4.1.1"
