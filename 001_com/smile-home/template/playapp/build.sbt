name := "%PNLC%"

version := "0.1"

scalaVersion := "2.12.20"

// smile - dont edit anything below.

// %CPN%: written by the sbt command 'smile' (SMILE_HOME/template/build/2.play.application.build.sbt.txt).

lazy val root = (project in file("."))
  .enablePlugins(JavaAppPackaging)
  .settings(ApplicationBuild.rootSettings: _*)
  .aggregate()
  .dependsOn()

Global / onLoad := (Global / onLoad).value andThen ApplicationBuild.initChecks

