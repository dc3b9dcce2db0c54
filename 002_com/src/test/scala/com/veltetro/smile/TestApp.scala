package com.veltetro.smile

import java.io.File

import com.veltetro.Smile
import org.scalatest.FunSuite

/**
 * The app dir of the suites that start Smile: test resources app/ (conf/smile.xml, env.properties naming env
 * "qa", smile.conf layers, conf/flow). Smile.appPath is fixed when object Smile first initialises, so user.dir
 * points there only for that moment; every suite that starts Smile touches this first, whatever the order.
 */
object TestApp {
  lazy val path: String = {
    val dir = new File(getClass.getResource("/app/conf/smile.xml").toURI).getParentFile.getParent
    val userDir = System.getProperty("user.dir")
    System.setProperty("user.dir", dir)
    try Smile.appPath finally System.setProperty("user.dir", userDir)
  }
}

trait SmileTestApp extends SmilePerSuite { this: FunSuite =>
  TestApp.path
}
