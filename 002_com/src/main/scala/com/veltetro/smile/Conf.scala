/*
 * Wraps a Typesafe Config together with a module name and reads typed values as Options. A missing
 * path yields None, and any other read failure becomes a RuntimeException that names the file and
 * line of the offending value. getString, getInt, getBoolean, getDouble and getLong first look for
 * a JVM system property named "<module lowercase>.conf.<path>" and fall back to the config only
 * when it is absent. The companion's apply builds a Conf by layering the env-specific, extend and
 * default files, reading from the app's conf directory in production or for module "smile", and
 * from the classpath otherwise. resource applies the same layering to pick a single file URL.
 */
package com.veltetro.smile

import java.io.{File, InputStream}
import java.net.URL
import java.util.Properties
import java.util.concurrent.TimeUnit

import com.veltetro.Smile
import com.typesafe.config.{ConfigException, ConfigFactory, _}

import scala.util.control.NonFatal

import scala.collection.JavaConverters._

case class Conf(underlying: Config, moduleName:String) {

  /**
   * Computed once so every system-property lookup uses a lowercase prefix, e.g. module "Cache"
   * with path "ttl" reads property "cache.conf.ttl".
   */
  private val moduleNameLowerCase = moduleName.toLowerCase()

  def ++(other:Conf):Conf = {
    // Values in other win over values in this, and keys only in this survive. Because this is a
    // copy of the left operand, the left moduleName is kept.
    copy(underlying = other.underlying.withFallback(this.underlying))
  }

  /**
   * An unset property gives None because getProperty returns null. A set property that fails
   * conversion, such as "abc" for getInt, is rethrown through reportError, whose origin comes from
   * the config, not from the property.
   */
  private def readValueFromSystemProperties[T](path: String, f: String => T): Option[T] = {
    try {
      Option(System.getProperty(s"${moduleNameLowerCase}.conf.$path")).map(f)
    } catch {
      case e: ConfigException.Missing => None
      case NonFatal(e) => throw reportError(path, e.getMessage, Some(e))
    }
  }

  /**
   * v is by-name, so the config lookup runs inside the try. A missing path becomes None, while
   * errors such as a wrong type are rethrown with the value's origin.
   */
  private def readValue[T](path: String, v: => T): Option[T] = {
    try {
      Option(v)
    } catch {
      case e: ConfigException.Missing => None
      case NonFatal(e) => throw reportError(path, e.getMessage, Some(e))
    }
  }

   // A system property wins and is never checked against validValues, and an empty set accepts
   // anything. For example, with Some(Set("a","b")) a config value "c" throws "Incorrect value,
   // one of a, b was expected."
   def getString(path:String, validValues: Option[Set[String]] = None): Option[String] = {
    readValueFromSystemProperties(path, identity).orElse {
      readValue(path, underlying.getString(path)).map { value =>
        validValues match {
          case Some(values) if values contains value => value
          case Some(values) if values.isEmpty => value
          // reduceLeft never receives an empty set here because the previous case already matched
          // that.
          case Some(values) => throw reportError(path, s"Incorrect value, one of ${values.reduceLeft(_ + ", " + _)} was expected.")
          case None => value
        }
      }
    }
  }

   def getInt(path:String): Option[Int] =
    readValueFromSystemProperties(path, _.toInt).orElse(readValue(path, underlying.getInt(path)))

  def getBoolean(path:String): Option[Boolean] =
    readValueFromSystemProperties(path, _.toBoolean).orElse(readValue(path, underlying.getBoolean(path)))

  /**
   * Reads only from the config, with no system-property override. A duration such as "2s" comes
   * back as 2000.
   */
  def getMilliseconds(path:String): Option[Long] =
    readValue(path, underlying.getDuration(path, TimeUnit.MILLISECONDS))

   // HOCON size values are converted to bytes, so "1K" gives 1024.
   def getBytes(path:String): Option[Long] =
    readValue(path, underlying.getBytes(path).toLong)

   // The sub-config keeps the same moduleName, so its system-property overrides use paths relative
   // to the sub-config: child getString("x") reads "<module>.conf.x".
   def getConfig(path:String): Option[Conf] = {
    readValue(path, underlying.getConfig(path)).map(underlying => Conf(underlying, moduleName))
  }

  def getDouble(path:String): Option[Double] =
    readValueFromSystemProperties(path, _.toDouble).orElse(readValue(path, underlying.getDouble(path)))

  def getLong(path:String): Option[Long] =
    readValueFromSystemProperties(path, _.toLong).orElse(readValue(path, underlying.getLong(path)))

  def getNumber(path:String): Option[Number] =
    readValue(path, underlying.getNumber(path))

  def getBooleanList(path:String): Option[List[Boolean]] =
    readValue(path, underlying.getBooleanList(path)).map(_.asScala.toList).map(_.map(_.toScalaBoolean))

   def getBytesList(path:String): Option[List[Long]] =
    readValue(path, underlying.getBytesList(path)).map(_.asScala.toList).map(_.map(_.toLong))

   def getConfigList(path:String): Option[List[Conf]] =
    // Each element is wrapped as a Conf with this moduleName before being returned as a Scala
    // List.
    readValue(path, underlying.getConfigList(path)).map(_.asScala.map(config => Conf(config, moduleName)).asJava)
      .map(_.asScala.toList)

  def getDoubleList(path:String): Option[List[Double]] =
    readValue(path, underlying.getDoubleList(path)).map(_.asScala.toList).map(_.map(_.toDouble))

   def getIntList(path:String): Option[List[Int]] =
    readValue(path, underlying.getIntList(path)).map(_.asScala.toList).map(_.map(_.toInt))

   def getList(path:String): Option[ConfigList] =
    readValue(path, underlying.getList(path))

   def getLongList(path:String): Option[List[Long]] =
    readValue(path, underlying.getLongList(path)).map(_.asScala.toList).map(_.map(_.toLong))

   def getMillisecondsList(path:String): Option[List[Long]] =
    readValue(path, underlying.getDurationList(path, TimeUnit.MILLISECONDS)).map(_.asScala.toList).map(_.map(_.toLong))

   def getNumberList(path:String): Option[List[Number]] =
    readValue(path, underlying.getNumberList(path)).map(_.asScala.toList)

   def getObjectList(path:String): Option[java.util.List[_ <: ConfigObject]] =
    readValue(path, underlying.getObjectList(path))

   def getStringList(path:String): Option[List[String]] =
    readValue(path, underlying.getStringList(path)).map(_.asScala.toList)

   def getObject(path:String): Option[ConfigObject] = {
    readValue(path, underlying.getObject(path))
  }

   // entrySet yields full dotted paths of leaf values. For {a{b=1}, c=2}, keys is {"a.b","c"}
   // while subKeys is {"a","c"}.
   def keys: Set[String] = underlying.entrySet().asScala.map(_.getKey).toSet

   def subKeys: Set[String] = underlying.root().keySet().asScala.toSet

   def entrySet: Set[(String, ConfigValue)] = underlying.entrySet().asScala.map(e => e.getKey -> e.getValue).toSet

   // Points at the value's own origin when the path exists, otherwise at the root origin. The
   // exception is returned, not thrown, so callers write throw reportError(...).
   def reportError(path: String, message: String, e: Option[Throwable] = None): RuntimeException = {
    Conf.configError(
      if (underlying.hasPath(path)) underlying.getValue(path).origin else underlying.root.origin,
      message,
      e
    )
  }

   def globalError(message: String, e: Option[Throwable] = None): RuntimeException = {
    Conf.configError(underlying.root.origin, message, e)
  }

   // Goes through getString, so the system-property override still applies. Only absence triggers
   // this message; type errors surface earlier from reportError.
   def getStringMust(path:String): String = getString(path).getOrElse {
    throw new RuntimeException(s"conf missing : '${path}'  in module : '${moduleName}'")
  }

   def getIntMust(path:String): Int = getInt(path).getOrElse {
    throw new RuntimeException(s"conf missing : '${path}'  in module : '${moduleName}'")
  }

   def getBooleanMust(path:String): Boolean = getBoolean(path).getOrElse {
    throw new RuntimeException(s"conf missing : '${path}'  in module : '${moduleName}'")
  }

  /**
   * Keys are full dotted paths and values are the unwrapped Java objects, so a list value is
   * stored as a java.util.List.
   */
  def toProperties:Properties = {
    val properties = new Properties()
    entrySet.foreach{case (k, v) => {
      properties.put(k, v.unwrapped())
    } }
    properties
  }

  /**
   * Returns the first candidate that exists rather than merging them. For env "qa", a lib module
   * and name "x.json", it tries "qa.extend.x.json", then "extend.x.json", then "x.json".
   */
  def resource(name:String):Option[URL] = {
    val envPresent: Boolean = Smile.envName.toLowerCase != Env.defaultEnvName
    val defaultFileName = name
    val envFileName = s"${Smile.envName.toLowerCase}.$defaultFileName"

    val envExtendFileName = s"${Smile.envName.toLowerCase}.extend.$defaultFileName"
    val extendDefaultFileName = s"extend.$defaultFileName"

    // True only when the module appears in moduleList and is marked as a lib. An unlisted module
    // is treated as a non-lib.
    val extendPresent = SmileModule.moduleList.find(_.name == moduleName).exists(module => module.isLib)

    def loadFromFile(fqFileName:String):Option[URL] = {
      val file = new File(fqFileName)
      if(file.exists()) Some(file.toURI.toURL) else None
    }

    // getResource returns null when nothing matches, and Option turns that into None.
    def loadFromResource(justFileName:String):Option[URL] = Option(Smile.getClassLoader.getResource(justFileName))

    def loadForProd() = {
      val confPath = s"${Smile.appPath}/conf"
      val fqDefaultFileName = s"$confPath/$defaultFileName"
      val fqEnvFileName = s"$confPath/$envFileName"

      val fqEnvExtendFileName = s"$confPath/$envExtendFileName"
      val fqExtendDefaultFileName = s"$confPath/$extendDefaultFileName"

      (envPresent, extendPresent) match {
        case (true, true) => loadFromFile(fqEnvExtendFileName)
          .orElse(loadFromFile(fqExtendDefaultFileName))
          .orElse(loadFromFile(fqDefaultFileName))
        case (true, false) => loadFromFile(fqEnvFileName)
          .orElse(loadFromFile(fqDefaultFileName))
        case (false, true) => loadFromFile(fqExtendDefaultFileName)
          .orElse(loadFromFile(fqDefaultFileName))
        case (false, false) => loadFromFile(fqDefaultFileName)
      }
    }


    def loadForDev() = {
      (envPresent,extendPresent) match {
        case (true,true) => loadFromResource(envExtendFileName)
          .orElse(loadFromResource(extendDefaultFileName))
          .orElse(loadFromResource(defaultFileName))
        case (true,false) => loadFromResource( envFileName)
          .orElse(loadFromResource(defaultFileName))
        case (false,true) => loadFromResource(extendDefaultFileName)
          .orElse(loadFromResource(defaultFileName))
        case (false,false) => loadFromResource(defaultFileName)
      }
    }

    // Module "smile" always reads from the conf directory, whatever isProd says.
    if(moduleName == "smile") {
      loadForProd()
    }else {
      if (Smile.isProd) {
        loadForProd()
      } else {
        loadForDev()
      }
    }

  }

  /**
   * Opening the URL can throw IOException, and the caller owns the returned stream and must close
   * it.
   */
  def resourceAsStream(name:String): Option[InputStream] = resource(name: String).map(_.openStream())

}

object Conf{

  /**
   * Layers use withFallback, so the left file overrides the right: an env-extend value beats
   * extend, which beats the default "<module>.conf".
   */
  def apply(moduleName:String): Conf = {
    val envPresent: Boolean = Smile.envName.toLowerCase != Env.defaultEnvName
    val defaultFileName = s"${moduleName.toLowerCase}.conf"
    val envFileName = s"${Smile.envName.toLowerCase}.$defaultFileName"

    val envExtendFileName = s"${Smile.envName.toLowerCase}.extend.$defaultFileName"
    val extendDefaultFileName = s"extend.$defaultFileName"

    val isLib = SmileModule.moduleList.find(_.name == moduleName).exists(module => module.isLib)

    def loadForProd() = {
      try {
        val confPath = s"${Smile.appPath}/conf"
        val fqDefaultFileName = s"$confPath/$defaultFileName"
        val fqEnvFileName = s"$confPath/$envFileName"

        val fqEnvExtendFileName = s"$confPath/$envExtendFileName"
        val fqExtendDefaultFileName = s"$confPath/$extendDefaultFileName"

        def parse(fqFileName: String) = ConfigFactory.parseFileAnySyntax(new File(fqFileName))

        // load places JVM system properties above the merged files and reference.conf below them,
        // then resolves substitutions after merging. Because of this, an env file can refer to
        // keys defined only in the default file.
        ConfigFactory.load((envPresent, isLib) match {
          case (true, true) => parse(fqEnvExtendFileName)
            .withFallback(parse(fqExtendDefaultFileName))
            .withFallback(parse(fqDefaultFileName))
          case (true, false) => parse(fqEnvFileName).withFallback(parse(fqDefaultFileName))
          case (false, true) => parse(fqExtendDefaultFileName).withFallback(parse(fqDefaultFileName))
          case (false, false) => parse(fqDefaultFileName)
        })

      } catch {
        // Parse and resolve failures are rethrown with the origin the library reported.
        case e: ConfigException =>
          throw configError(e.origin, e.getMessage, Some(e))
      }
    }


    def loadForDev() = {
      try {
        // loadFromResource returns unresolved configs; the surrounding load does the resolving and
        // applies the system-property and reference layers.
        ConfigFactory.load((envPresent, isLib) match {
          case (true, true) => loadFromResource(envExtendFileName)
            .withFallback(loadFromResource(extendDefaultFileName))
            .withFallback(loadFromResource(defaultFileName))
          case (true, false) => loadFromResource(envFileName).withFallback(loadFromResource(defaultFileName))
          case (false, true) => loadFromResource(extendDefaultFileName).withFallback(loadFromResource(defaultFileName))
          case (false, false) => loadFromResource(defaultFileName)
        })
      } catch {
        case e: ConfigException =>
          throw configError(e.origin, e.getMessage, Some(e))
      }
    }

    val config =
      if (moduleName == "smile") {
        loadForProd()
      }else{
        if (Smile.isProd)
          loadForProd()
        else
          loadForDev()
      }

    Conf(config, moduleName)

  }

  /**
   * Parses one file and resolves it immediately, so substitutions must be satisfiable from that
   * file plus system properties and reference.conf.
   */
  def loadFromFile(fqFileName:String): Config = {
    try {
      val file = new File(fqFileName)
      ConfigFactory.load(ConfigFactory.parseFileAnySyntax(file))
    } catch {
      case e: ConfigException =>
        throw configError(e.origin, e.getMessage, Some(e))
    }
  }

  /**
   * Returns the parsed config without resolving it, so substitutions stay pending until a later
   * load or resolve.
   */
  def loadFromResource(justFileName:String): Config = {
    try {
      ConfigFactory.parseResources(Smile.getClassLoader,justFileName)
    } catch {
      case e: ConfigException =>
        throw configError(e.origin, e.getMessage, Some(e))
    }
  }

  /**
   * Builds a message from the origin's filename and line number, and attaches the cause when one
   * is given.
   */
  private def configError(origin: ConfigOrigin, message: String, e: Option[Throwable] = None): RuntimeException = {
    val theMessage =
      s"Configuration error in ${Option(origin.filename).getOrElse(" ")}" +
        s"at line ${Option(origin.lineNumber()).getOrElse(" ")} :$message"

    e match {
      case None =>
        new RuntimeException(theMessage)
      case Some(t) =>
        new RuntimeException(theMessage, t)
    }
  }

}

/**
 * The message lists the path, the module name and every key/value entry of the underlying config,
 * to show what was actually loaded.
 */
case class ConfigPropertyReadingException(conf: Conf, path: String)
  extends RuntimeException(s"property:'$path' module: '${conf.moduleName}' \n keys :${conf.underlying.entrySet().asScala.toList}")
