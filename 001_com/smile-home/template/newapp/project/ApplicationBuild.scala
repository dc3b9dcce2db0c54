import sbt._

object ApplicationBuild {
  val appName = "%PNLC%"
}
