package com.veltetro.smile.log

import java.io._
import java.util.logging.{ Level => JulLevel }

import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.joran._
import ch.qos.logback.classic.pattern.ClassicConverter
import ch.qos.logback.classic.spi._
import ch.qos.logback.core.util._
import com.veltetro.Smile
import com.veltetro.smile.Env
import play.utils.Colors
import org.slf4j.{LoggerFactory => Slf4jLoggerFactory}
import org.slf4j.bridge.SLF4JBridgeHandler

import scala.util.control.NonFatal

object FMLogger{
  lazy val logger = new Logger("file.mover")
}

class Logger(name:String) {
  private lazy val logger = Slf4jLoggerFactory.getLogger(name)
  private lazy val verbose = com.veltetro.Smile.conf.getBoolean("verbose").getOrElse(false)
  def isTraceEnabled = logger.isTraceEnabled
  def isDebugEnabled = logger.isDebugEnabled
  def isInfoEnabled = logger.isInfoEnabled
  def isWarnEnabled = logger.isWarnEnabled
  def isErrorEnabled = logger.isErrorEnabled

  /**
   * The message is by-name, so it is only built when the level is enabled.
   */
  def trace(message: => String) {
    if (logger.isTraceEnabled) {
      logger.trace(message)
    }
  }
  def trace(message: => String, error: => Throwable) {
    if (logger.isTraceEnabled) {
      logger.trace(message, error)
    }
  }

  def debug(message: => String) {
    if (logger.isDebugEnabled) {
      logger.debug(message)
    }
  }
  def debug(message: => String, error: => Throwable) {
    if (logger.isDebugEnabled) {
      logger.debug(message, error)
    }
  }

  def info(message: => String) {
    if (logger.isInfoEnabled) {
      logger.info(message)
    }
  }
  def info(message: => String, error: => Throwable) {
    if (logger.isInfoEnabled) {
      logger.info(message, error)
    }
  }

  def warn(message: => String) {
    if (logger.isWarnEnabled) {
      logger.warn(message)
    }
  }
  def warn(message: => String, error: => Throwable) {
    if (logger.isWarnEnabled) {
      logger.warn(message, error)
    }
  }

  def error(message: => String) {
    if (logger.isErrorEnabled) {
      logger.error(message)
    }
  }
  def error(message: => String, error: => Throwable) {
    if (logger.isErrorEnabled) {
      logger.error(message, error)
    }
  }
  // logs at info level, only when "verbose" is set in the configuration
  def verbose(message: => String) : Unit = {
    // The "verbose" flag is read once, on the first call, and kept for this Logger's life.
    if (verbose && this.isInfoEnabled) {
      this.logger.info(message)
    }
  }
}

trait ClassLevelLogging {
  this: AnyRef =>

  /**
   * Named after the runtime class, so each subclass logs under its own name.
   */
  lazy val logger = new Logger(getClass.getName)

}

/**
  * a helper to initialize the various logging implementations
 */
object Logging {
  /** Where the application resides, taken from PWD, else from CD.
    * Passed to Logback as the `application.home` property.
    */
  lazy val appHome =  System.getenv("PWD") match {
    // getenv gives null when PWD is unset, and null does not match a String type pattern, so CD is
    // used; that may be null too.
    case unix : String => unix
    case _ => System.getenv("CD")
  }

  /** Initialize logging facility.
    * @param envName - "development" / "production" / etc
    */
  def init(envName: String) {
    configure(
      envName = envName,
      properties = Map(
        "application.home" -> appHome
      ))
  }

  /* Configures Logback for this environment: passes the given properties,
   * loads the config file found for the environment, if any,
   * and sets the given logger levels. Non-fatal errors are ignored.
   */
  private def configure(envName: String,
                        properties: Map[String, String] = Map.empty,
                        levels: Map[String, ch.qos.logback.classic.Level] = Map.empty): Unit = {

    // Redirect JUL -> SLF4J
    Option(java.util.logging.Logger.getLogger("")).map { root =>
      // FINEST lets every JUL record reach the bridge, so the SLF4J/Logback levels alone decide
      // what gets logged.
      root.setLevel(JulLevel.FINEST)
      // Removing JUL's own handlers keeps records from also printing through the default console
      // handler as duplicates.
      root.getHandlers.foreach(root.removeHandler)
    }

    // Install it
    SLF4JBridgeHandler.install()

    // Configure Logback
    try {
      val ctx = Slf4jLoggerFactory.getILoggerFactory().asInstanceOf[LoggerContext]
      val configurator = new JoranConfigurator()
      configurator.setContext(ctx)

      // Ensure that only the properties we explicitly configure are used
      ctx.reset()

      // Pass some properties to Logback
      properties.foreach {
        // Properties go in after the reset, which clears them, and before doConfigure, so the
        // config file can refer to ${application.home}.
        case (name, value) => ctx.putProperty(name, value)
      }

      // With no config file found, nothing is configured after the reset, so the context has no
      // appenders.
      readLogConfigFile(envName).foreach(url => configurator.doConfigure(url))

      // Set levels
      levels.foreach {
        case (loggerName, level) =>
          // Levels are set after the file is loaded, so they override whatever the file sets for
          // the same logger.
          ctx.getLogger(loggerName).setLevel(level)
      }

      // Report errors
      StatusPrinter.printIfErrorsOccured(ctx)

    } catch {
      // Any non-fatal failure is swallowed, including a ClassCastException when SLF4J is not bound
      // to Logback.
      case NonFatal(_) =>
    }
  }

  /** find the logger config file, either:
    * conf/application-logger.xml, or:
    * conf/{env}.application-logger.xml
    * The env name is compared in lower case.
    * For the default env only conf/application-logger.xml is looked up.
    */
  private def readLogConfigFile(envName: String): Option[java.net.URL] = {
    val envPresent = envName.toLowerCase != Env.defaultEnvName
    val defaultFileName = "application-logger.xml"
    // For example, "Production" gives "production.application-logger.xml".
    val envFileName = envName.toLowerCase + "." + defaultFileName
    //where is the config:
    val confPath = Smile.appPath + "/conf"
    val fqDefaultFileName = confPath + "/" + defaultFileName
    val fqEnvFileName = confPath + "/" + envFileName
    if (!envPresent) {
      //conf/application-logger.xml
      val file = new File(fqDefaultFileName)
      if (file.exists) {
        Some(file.toURI.toURL)
      } else {
        None
      }
    } else {
      //conf/{env}.application-logger.xml
      val file = new File(fqEnvFileName)
      if (file.exists) {
        Some(file.toURI.toURL)
      } else {
        // reverts to conf/application-logger.xml
        val file = new File(fqDefaultFileName)
        if (file.exists) {
          Some(file.toURI.toURL)
        } else {
          None
        }
      }
    }
  }

  /** Shutdown logging from this application */
  def shutdown(): Unit = {
    // Stop Logback
    val ctx = Slf4jLoggerFactory.getILoggerFactory().asInstanceOf[LoggerContext]
    ctx.stop()
  }

  /** the log level for the console */
  class ColoredLevel extends ClassicConverter {
    import ch.qos.logback.classic.Level._
    def convert(event: ILoggingEvent) = {
      event.getLevel match {
        case TRACE => s"[${Colors.blue("trace")}]"
        case DEBUG => s"[${Colors.cyan("debug")}]"
        case INFO  => s"[${Colors.white("info")}]"
        case WARN  => s"[${Colors.yellow("warn")}]"
        case ERROR => s"[${Colors.red("error")}]"
      }
    }
  }
}
