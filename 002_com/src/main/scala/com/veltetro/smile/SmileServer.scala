/*
 * Starts Smile in server mode as a standalone process and registers a JVM shutdown hook that stops
 * it when the process exits.
 */
package com.veltetro.smile

import com.veltetro.Smile

object SmileServer {
  def main(args: Array[String]) {

    Runtime.getRuntime.addShutdownHook(new DownHook())
    Smile.start(serverMode = true)
    smileLogger.info("Smile  started.(" + Smile.currentEnv.envName + ") at " + Smile.appPath)
  }

  class DownHook extends Thread {
    override def run() {
      smileLogger.info("Smile shutdown...")
      Smile.stop()
    }
  }
}
