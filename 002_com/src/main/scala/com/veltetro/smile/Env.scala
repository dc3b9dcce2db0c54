package com.veltetro.smile

import java.io.{File, FileInputStream, InputStream}
import java.util.Properties

import com.google.inject.name.Names
import com.google.inject.util.Modules
import com.google.inject.{Guice, Injector, Key, Module}
import com.veltetro.Smile
import com.veltetro.smile.binder.SmileCoreBinder

import scala.collection.JavaConverters._
import scala.reflect.ClassTag

object Env {
  val envKey = "smile.env"
  // -Dsmile.env=dev
  private val resourceName = "env.properties"

  val defaultEnvName = "default"

  /**
   * Sources are tried in order: system property, then the personal file (not in prod), then
   * conf/env.properties, then "default". Lazy, so the name is fixed on first use and later
   * property changes are ignored.
   */
  lazy val getEnvName:String = Option(System.getProperty(envKey)) orElse { // TODO more tests, override
    // orElse takes its argument by name, so files are only read when the system property is
    // absent. A file without the key falls through to the next source.
    getStreamPersonalConf.flatMap{ stream => // developer's personal config
      val p = new Properties()
      try p.load(stream) finally stream.close()
      Option(p.getProperty(envKey))
    }
  } orElse {
    getStream.flatMap{ stream => // deployed config
      val p = new Properties()
      try p.load(stream) finally stream.close()
      Option(p.getProperty(envKey))
    }
  } getOrElse {
    // no env config found
    defaultEnvName
  }

  private def getStream: Option[InputStream] = {
    // Resolved against Smile.appPath, not the working directory.
    val file = new File (s"${Smile.appPath}/conf/$resourceName")
    if (file.exists()) {
      Some(new FileInputStream(file))
    }
    else None
  }

  private def getStreamPersonalConf: Option[InputStream] = {
    // In prod the personal file is never consulted, even if it exists.
    val prod = Smile.isProd
    if (prod) {
      None // no personal config file, if app runs in prod mode
    }
    else {
      val file = new File(s"${Smile.appPath}/.smile/private.env.properties")
      if (file.exists()) {
        Some(new FileInputStream(file))
      } else None
    }
  }
}

/**
 *
 * @param envName name of the environment.
 * @param overridingModule guice modules to override the smile modules at the injection of dependencies.
 * @param serverMode whether the app runs in server mode.
 */
case class Env(envName: String,
               overridingModule: Module,
               serverMode: Boolean) {
  /**
   * Injector built from the smile core binder and the bindings of all smile modules,
   * overridden by overridingModule.
   */
  val injector: Injector = {
    // modules of smile itself
    val guiceModules = SmileModule.moduleList.map { moduleNode =>
      // Each module builds its bindings for this environment name.
      moduleNode.createGuiceModule(envName)
    }

    val allModules = (new SmileCoreBinder :: guiceModules).asJava

    // Built eagerly when the Env is constructed. Bindings in overridingModule replace matching
    // ones from the core and smile modules. Binding errors throw here.
    Guice.createInjector(Modules.`override`(allModules).`with`(overridingModule))
  }

  /**
    * TODO rewrite all below
    * */

  lazy val isItDefault = envName == Env.defaultEnvName

  /**
   * Get instance of the class T from injector.
   * If there are multiple instances bound to the interface then use [[instanceOfWithNamedAnnotated]] method.
   * @tparam T The class type.
   * @return Instance of the class from injector.
   */
  def instanceOf[T](implicit tag: ClassTag[T]): T = injector.getInstance(
    tag.runtimeClass.asInstanceOf[Class[T]]
  ).asInstanceOf[T]

  /**
   * Get instance of the class T annotated with the namedAnnotation from the injector.
   * @tparam T  The class type.
   * @param namedAnnotation The annotation of the instances.
   *                        TODO Annotation type should be something better then just a simple string.
   * @return Instance of the class from injector.
   */
  def instanceOfWithNamedAnnotated[T](namedAnnotation: String)(implicit tag: ClassTag[T]): T = injector.getInstance(
    Key.get(tag.runtimeClass.asInstanceOf[Class[T]], Names.named(namedAnnotation))
  ).asInstanceOf[T]

  /**
   * Java way of getting instances of a class directly from injector.
   * @param clazz The class of which instance should be returned.
   * @tparam T The type of the class.
   * @return Instance of the class from injector.
   */
  def instanceOf[T](clazz: Class[T]): T = injector.getInstance(clazz)

}
