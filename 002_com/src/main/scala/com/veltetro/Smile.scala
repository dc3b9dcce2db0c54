package com.veltetro

import java.util.concurrent.atomic.AtomicBoolean

import com.google.inject.Module
import com.google.inject.util.Modules
import com.veltetro.smile._
import com.veltetro.smile.log.Logging

import scala.reflect.ClassTag

/**
  * Smile class is the global point of reference for getting access to the application instances(grab) as well as some
  * crucial information such as currently active environment.
  *
  * Note1:
  * It is up/down status is indicated by `started` [[AtomicBoolean]]. In another words Smile is running between `start`
  * and `stop` method is called. It does not mean that start can be called after stop inside a given 'java executable'
  * process.
  */
object Smile {
  /**
    * Smile is started already?
    */
  def isRunning = started.get()

  /**
    * Smile is shutDown already?
    */
  def shutterDown = !isRunning

  /**
    * Enforces type saftey of `_currentEnv`. Throws error if Smile is not properly started. Otherwise returns `Env`
    */
  def currentEnv = Option(_currentEnv).getOrElse(error("smile is not running!"))

  /**
    * Retrieves the smile up time, injected by google guice.
    */
  def startTime = Option(_startTime).getOrElse(error("smile is not running!"))

  def actorSystem = Option(_actorSystem).getOrElse(error("smile is not running!"))

  def grab[T: ClassTag]: T = currentEnv.instanceOf[T]

  def grab[T](clazz: Class[T]): T = currentEnv.instanceOf(clazz)

  def grab[T: ClassTag](name: String): T = {
    // Passing true runs the class's static initializers on lookup.
    val clazz = Class.forName(name, true, getClassLoader)
    grab(clazz.asInstanceOf[Class[T]])
  }

  def grabWithNamedAnnotated[T: ClassTag](namedAnnotation: String): T =
    currentEnv.instanceOfWithNamedAnnotated[T](namedAnnotation)

  /**
   * Before start, this falls back to the loader of this object. stop never clears _classLoader.
   */
  def getClassLoader(): ClassLoader = Option(_classLoader).getOrElse(this.getClass().getClassLoader())

  def envName = currentEnv.envName

  def isServerMode = currentEnv.serverMode

  def smileVersion = SmileModule.smileVersion

  /**
    * App path lookup order:
    * 1. user.dir system property (present working directory where jvm is started)
    * 2. PWD environment variable (works only on  *nix systems)
    * 3. CD environment variable (works only on windows systems)
    * The first directory, walking upwards from there, that contains conf/smile.xml is used.
    */
  val appPath = {
    // Note1: In developers local machine user.dir typically points to the root of a particular project.
    // You would think it should actually point to root of 'root project' (in IntelliJ term).
    val userDir = Option(System.getProperty("user.dir")) getOrElse {
      Option(System.getenv("PWD")) getOrElse {
        // CD environment is windows system
        System.getenv("CD")
      }
    }

    // Walks from appPath up to the filesystem root and returns the first directory holding
    // conf/smile.xml. For example, from /a/b/c with only /a/conf/smile.xml present, it returns /a.
    def confirmAppPath(appPath: String): Option[String] = {
      import java.io.File
      val file = new File(appPath + "/conf/smile.xml")
      if (file.exists()) Some(appPath)
      else {
        var parentDir = new File(appPath).getParentFile
        while (parentDir != null) {
          val file = new File(parentDir.getAbsolutePath + "/conf/smile.xml")
          if (file.exists()) return Some(parentDir.getAbsolutePath)
          parentDir = parentDir.getParentFile
        }
        None
      }
    }

    // This runs while the object initializes, so without smile.xml the first access to Smile
    // fails.
    confirmAppPath(userDir) getOrElse sys.error(s"not able to locate smile.xml in $userDir")
  }

  /**
    * true if JVM is started with -Dsmile.staging=true option, otherwise false. When this flag is true
    * the application is running in production environment, otherwise applications is running in
    * one of the development environments.
    */
  val isProd: Boolean = (System.getProperty("smile.staging") == "true")

  /**
    * Represents the configuration settings of smile.
    */
  lazy val conf: Conf = Conf("smile")

  /**
    * Starts the application environment. start method can be called only once during a lifetime of [[smile]].
    * However stop() can be called any number of times on [[smile]].
    *
    * @param envName               Defaults to value returned by [[Env.getEnvName]]. It cannot be null.
    * @param overridingModule      defaults to [[Modules.EMPTY_MODULE]]. It cannot be null.
    * @param actorsInRunningThread defaults to false. When it is false [[SmileActorSystem]] will initiate
    *                              multiple threads to serves the actors. If it is true for dev and test
    *                              environment usually, in those environments only a single thread is created
    *                              that serves all the actors.
    */
  def start(envName: String = Env.getEnvName, overridingModule: Module = Modules.EMPTY_MODULE,
            actorsInRunningThread: Boolean = false, serverMode: Boolean, classLoader: ClassLoader = this.getClass().getClassLoader()) = {
    // Only the caller that flips the flag from false to true initializes. Concurrent or repeated
    // calls while running return without doing anything.
    val startedNow: Boolean = started.compareAndSet(false, true)
    if (startedNow) {
      // Set first so that grab by class name, called later from this method, resolves through the
      // given loader.
      _classLoader = classLoader
      Logging.init(envName)
      SmileModule.load
      // Must be assigned before the next steps, because isServerMode and grab on the following
      // lines read currentEnv.
      _currentEnv = new Env(envName, overridingModule, serverMode)
      _actorSystem = new SmileActorSystem(actorsInRunningThread)
      SmileModule.startAllModules
      if (isServerMode) smileLogger.info(s"Smile  started(${Smile.currentEnv.envName})")
      // Assigned last, so startTime keeps throwing until every module has started.
      _startTime = grab[TimeService].now
    }
  }

  def stop(): Unit = {
    // Only the caller that flips the flag from true to false shuts down. Any further stop call is
    // a no-op.
    val stoppedNow: Boolean = started.compareAndSet(true, false)
    if (stoppedNow) {
      if (isServerMode) smileLogger.info("Smile Shutdown started ...")
      SmileModule.stopAllModules
      _actorSystem.shutdown()
      // Logged before Logging.shutdown so the message can still be written.
      if (isServerMode) smileLogger.info("Smile Shutdown completed!")
      Logging.shutdown()
      // Cleared so that startTime, actorSystem and currentEnv throw "smile is not running!" again.
      // _currentEnv goes last because the isServerMode checks above read it.
      _startTime = null
      _actorSystem = null
      _currentEnv = null
    }
  }

  private var _currentEnv: Env = null
  private var _startTime: DateTime = null
  private var _actorSystem: SmileActorSystem = null
  private val started: AtomicBoolean = new AtomicBoolean(false)
  private var _classLoader: ClassLoader = null
}
