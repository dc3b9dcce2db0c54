/*
 * Reads the project descriptor smile.xml from the application's conf directory, turns each module
 * entry of category server into a typed SmileModule, links each module to its dependencies by
 * name, and orders them so that each module follows the modules it depends on. load() must run
 * before the accessors, which throw until then. startAllModules walks that order forward and
 * stopAllModules walks it backward, and each module reaches its lifecycle and configuration
 * through a module object looked up by a naming convention. Each module can also build a Guice
 * module from binder classes found by name, with an environment-specific binder overriding the
 * default one.
 */
package com.veltetro.smile

import com.google.inject.Module
import com.google.inject.util.Modules
import scala.xml.{Node, XML}
import scala.io.Source
import collection.mutable.ArrayBuffer
import scala.util.Try
import com.veltetro.Smile
import com.veltetro.smile.search.SearchMeta
import com.veltetro.smile.domain.DomainMetaData
import com.veltetro.smile.stream.{StreamMetaData, StreamReplicator, StreamWriter}
import com.veltetro.smile.process.ProcessMetaData
import com.veltetro.smile.flow.FlowMetaData
import com.veltetro.smile.query.QueryMetaData
import com.veltetro.smile.kplay.PlayMetaData
import java.io.{FileInputStream, File, InputStream}
import javax.xml.parsers.SAXParserFactory
import com.veltetro.smile.script.ScriptMetaData
import com.veltetro.smile.mongo.MongoMeta

object SmileModule {

  /**
   * These fields are filled together by load(); until then they hold Nil, false and null, which
   * the accessors below treat as not running.
   */
  private var _moduleList: List[SmileModule] = Nil
  private var _loaded = false
  private var _release: String = null
  private var _smileVersion: String = null
  private var _projectName: String = null
  private var _goodName: String = null
  private var _version: String = null
  private val resourceName = "smile.xml"

  /**
   * Runs loadSmile once, and later calls do nothing. The fields are assigned only after loadSmile
   * returns, so if reading or parsing throws, _loaded stays false and a later call tries again.
   */
  private[veltetro] def load(): Unit = {
    if (!_loaded) {
      val temp = loadSmile()
      _smileVersion = temp._1
      _projectName = temp._2
      _release = temp._3
      _version = temp._4
      _moduleList = temp._5
      _goodName = temp._6
      _loaded = true
    }
  }

  override def toString() = moduleList.mkString("|")

  /**
   * Throws a RuntimeException with the not-running message until load() has completed, so
   * starting, stopping and the lazy type lists below also fail before loading.
   */
  def moduleList = if (_loaded) _moduleList else error("smile is not running!")

  /**
   * After load these are never null, because a missing XML attribute reads as an empty string; the
   * not-running error appears only before load().
   */
  def smileVersion = Option(_smileVersion).getOrElse(error("smile is not running!"))

  def projectName = Option(_projectName).getOrElse(error("smile is not running!"))

  def goodName = Option(_goodName).getOrElse(error("smile is not running!"))

  def releaseName = Option(_release).getOrElse(error("smile is not running!"))

  def version = Option(_version).getOrElse(error("smile is not running!"))

  /**
   * Builds project[-release]-version/smile-version, adding the release part only when it differs
   * from the project name. For project shop, release shop, version 1.2 and smile version 3.0 the
   * result is shop-1.2/smile-3.0; with release beta it is shop-beta-1.2/smile-3.0.
   */
  def infoString = {
    var ret = projectName
    if (projectName != releaseName) {
      ret += s"-$releaseName"
    }
    ret += s"-$version"
    ret += s"/smile-${_smileVersion}"
    ret
  }

  private def loadSmile() = {

    // Locals set inside the parsing closure and returned with the module list as a tuple, in the
    // order load() unpacks it.
    var smileVersion: String = null
    var projectName: String = null
    var goodName: String = null
    var releaseName: String = null
    var version: String = null

    val ret = getStream.map(is => {
      // Reads the whole descriptor into a string and closes the stream in finally, even when
      // reading fails, then parses it from the smile root.
      val rootNode = readXml(try Source.fromInputStream(is).mkString finally is.close(), "smile")

      smileVersion = (rootNode \ "@smile-version").text
      projectName = (rootNode \ "@name").text
      goodName = (rootNode \ "@good-name").text
      releaseName = (rootNode \ "@release-name").text
      version = (rootNode \ "@version").text

      val ret = (rootNode \ "group").flatMap {
        groupNode =>
          // Keeps only modules of category server, walking the groups in document order.
          // Attributes are trimmed, location becomes the lowercased package name, and type is
          // lowercased so the match in createSmileModule ignores its case in the file. depends-on
          // names are taken as written, without trimming.
          for (moduleNode <- (groupNode \ "module") if ((moduleNode \ "@category").text.trim == "server"))
          yield createSmileModule((moduleNode \ "@name").text.trim, (moduleNode \ "@display-name").text.trim, (moduleNode \ "@import-component").text.trim, (moduleNode \ "@location").text.trim.toLowerCase, (moduleNode \ "@type").text.trim.toLowerCase, (moduleNode \ "depends-on").map( dependsOnNode => (dependsOnNode \ "@name").text ).toList)
      }
      ret.toList
    }).getOrElse(Nil)

    // This second pass runs after all modules exist and fills each dependsOn buffer by looking up
    // names among the server modules. A depends-on name that matches no module makes get throw
    // NoSuchElementException, and load fails.
    ret.foreach { m => m.dependsOnNames.map(dmName => ret.find(_.name == dmName).get).foreach(p => m.dependsOn += p) }

    // Synthetic project root of type smile. Its name and display name are the project name, its
    // package is the lowercased project name, its empty import component makes isLib false, and it
    // depends on every server module.
    val smileModule = new SmileModule(projectName, projectName, "", projectName.toLowerCase, "smile", ret.map(_.name), ArrayBuffer(ret: _*))

    val allModules = smileModule :: ret
    // the project module depends on all other modules, so its traversal orders every module
    val moduleList = allModules.head.bfsReverse()

    (smileVersion, projectName, releaseName, version, moduleList, goodName)
  }

  /**
   * Picks the subclass from the lowercased type attribute. Any type not listed here, including an
   * empty one, throws a MatchError and load fails.
   */
  private def createSmileModule(name: String, displayName: String, importComponent: String, packageName: String, moduleType: String, dependsOnList: List[String]): SmileModule = moduleType match {
    case "data" => new DataSmileModule(name, displayName, importComponent, packageName, moduleType, dependsOnList, ArrayBuffer[SmileModule]())
    case "mongo" => new MongoSmileModule(name, displayName, importComponent, packageName, moduleType, dependsOnList, ArrayBuffer[SmileModule]())
    case "slick" => new SlickSmileModule(name, displayName, importComponent, packageName, moduleType, dependsOnList, ArrayBuffer[SmileModule]())
    case "search" => new SearchSmileModule(name, displayName, importComponent, packageName, moduleType, dependsOnList, ArrayBuffer[SmileModule]())
    case "flow" => new FlowSmileModule(name, displayName, importComponent, packageName, moduleType, dependsOnList, ArrayBuffer[SmileModule]())
    case "process" => new ProcessSmileModule(name, displayName, importComponent, packageName, moduleType, dependsOnList, ArrayBuffer[SmileModule]())
    case "stream" => new StreamSmileModule(name, displayName, importComponent, packageName, moduleType, dependsOnList, ArrayBuffer[SmileModule]())
    case "domain" => new DomainSmileModule(name, displayName, importComponent, packageName, moduleType, dependsOnList, ArrayBuffer[SmileModule]())
    case "query" => new QuerySmileModule(name, displayName, importComponent, packageName, moduleType, dependsOnList, ArrayBuffer[SmileModule]())
    case "play" => new PlaySmileModule(name, displayName, importComponent, packageName, moduleType, dependsOnList, ArrayBuffer[SmileModule]())
    case "script" => new ScriptSmileModule(name, displayName, importComponent, packageName, moduleType, dependsOnList, ArrayBuffer[SmileModule]())
  }

  /**
   * Starts modules in dependency order, so each module's dependencies start first. An exception
   * other than ClassNotFoundException ends the loop at that module.
   */
  def startAllModules(): Unit = {
    moduleList.foreach(_.start())
  }

  /**
   * Stops modules in the reverse of start order, so a module stops before the modules it depends
   * on.
   */
  def stopAllModules(): Unit = {
    moduleList.reverse.foreach(_.stop())
  }

  /**
   * Resolves <appPath>/conf/smile.xml; FileInputStream throws FileNotFoundException when the file
   * is absent.
   */
  private def getStream: Option[InputStream] = {
    val file = new File(Smile.appPath + "/conf/" + resourceName)
    Some(new FileInputStream(file))
  }

  /**
   * Drops everything before the first occurrence of the root tag text, such as an XML declaration,
   * and throws if that text does not appear at all.
   */
  private def readXml(xmlString: String, rootString: String): Node =
    xmlString.indexOf(s"<$rootString") match {
      case -1 => throw new RuntimeException(s"root element :$rootString is not found in :$xmlString")
      case index =>
        // external entities are not resolved
        val factory = SAXParserFactory.newInstance()
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        XML.withSAXParser(factory.newSAXParser()).loadString(xmlString.substring(index))
    }

  /**
   * Each list filters moduleList by the lowercased type and casts, keeping dependency order. Each
   * list is lazy, so it is computed on first access and cached; an access before load() throws and
   * is retried on the next access.
   */
  lazy val dataModuleNodes = for (node <- moduleList if node.moduleType == "data") yield node.asInstanceOf[DataSmileModule]
  lazy val mongoModuleNodes = for (node <- moduleList if node.moduleType == "mongo") yield node.asInstanceOf[MongoSmileModule]
  lazy val slickModuleNodes = for (node <- moduleList if node.moduleType == "slick") yield node.asInstanceOf[SlickSmileModule]
  lazy val streamModuleNodes = for (node <- moduleList if node.moduleType == "stream") yield node.asInstanceOf[StreamSmileModule]
  lazy val domainModuleNodes = for (node <- moduleList if node.moduleType == "domain") yield node.asInstanceOf[DomainSmileModule]
  lazy val flowModuleNodes = for (node <- moduleList if node.moduleType == "flow") yield node.asInstanceOf[FlowSmileModule]
  lazy val processModuleNodes = for (node <- moduleList if node.moduleType == "process") yield node.asInstanceOf[ProcessSmileModule]
  lazy val queryModuleNodes = for (node <- moduleList if node.moduleType == "query") yield node.asInstanceOf[QuerySmileModule]
  lazy val playModuleNodes = for (node <- moduleList if node.moduleType == "play") yield node.asInstanceOf[PlaySmileModule]
  lazy val scriptModuleNodes = for (node <- moduleList if node.moduleType == "script") yield node.asInstanceOf[ScriptSmileModule]
}

/**
 * One descriptor module or the synthetic project root. dependsOn is a mutable buffer that is empty
 * when a server module is created and is filled once every module exists.
 */
class SmileModule(val name: String, val displayName: String, val importComponent: String, val packageName: String, val moduleType: String, val dependsOnNames: List[String], val dependsOn: ArrayBuffer[SmileModule]) {

  /**
   * True when the descriptor gave a non-empty import-component value.
   */
  val isLib = importComponent.length > 0

  /**
   * Module object class name: for name orders and package shop.orders this is
   * shop.orders.OrdersObject, and a null package gives OrdersObject alone.
   */
  private val fqModuleClassName = packageName match {
    case null => name.capitalize + "Object"
    case _ => packageName + "." + name.capitalize + "Object"
  }

  /**
   * Looked up from fqModuleClassName through smartCompanion on every call; conf and lifeCycle go
   * through it as well.
   */
  def moduleObject = smartCompanion[SmileModuleObject](fqModuleClassName)

  def conf = moduleObject.conf

  def lifeCycle = moduleObject.lifecycle

  override def toString() = name + " -> " + dependsOnNames.mkString(",")

  /**
   * Only a ClassNotFoundException is swallowed here; any other exception from the lifecycle
   * propagates to startAllModules.
   */
  def start(): Unit = {
    try {
      smileLogger.debug(s"starting module:$name")
      lifeCycle.start()
      smileLogger.debug(s"started module:$name")
    } catch {
      // a module without a module object is skipped
      case e: ClassNotFoundException =>
    }
  }

  /**
   * Follows the same rule as start: only ClassNotFoundException is swallowed.
   */
  def stop(): Unit = {
    try {
      smileLogger.debug(s"stopping module:$name")
      lifeCycle.stop()
      smileLogger.debug(s"stopped module:$name")
    } catch {
      // a module without a module object is skipped
      case e: ClassNotFoundException =>
    }
  }

  /**
   * Orders depth-first in post-order: each dependency's own order is appended before this module,
   * so dependencies precede dependents. Example: root P depends on A and B, and B depends on A. A
   * gives [A], B gives [A, B], merging and deduplicating gives [A, B], and adding P yields [A, B,
   * P].
   */
  private def bfsReverse(): List[SmileModule] = {
    var ret: List[SmileModule] = Nil
    for (nextNode <- dependsOn) {
      // Skips a dependency that is already placed by name, and distinct removes duplicates brought
      // in by a sub-traversal. A dependency cycle has no stopping point and recurses until the
      // stack overflows.
      if (ret.exists(_.name == nextNode.name) == false) {
        ret = (ret ++ nextNode.bfsReverse()).distinct
      }
    }
    return ret ++ List(this)
  }

  /**
   * Returns an empty module for types other than process, flow, query, stream, domain and smile.
   * Otherwise it applies the default binder and, outside the default environment, lets an
   * environment binder override it, so the environment binder's bindings win on clashing keys.
   * Example: package shop, name orders and env test look up shop.OrdersBinder and
   * shop.TestOrdersBinder.
   */
  def createGuiceModule(envName: String): Module = {

    if (moduleType.trim.toLowerCase != "process" && moduleType.trim.toLowerCase != "flow" && moduleType.trim.toLowerCase != "query" && moduleType.trim.toLowerCase != "stream" && moduleType.trim.toLowerCase != "domain" && moduleType.trim.toLowerCase != "smile") return Modules.EMPTY_MODULE

    def getDefaultModule(nameCap: String) = {
      val guiceModuleClassName = packageName match {
        case null => s"${nameCap}Binder"
        case _ => s"$packageName.${nameCap}Binder"
      }
      // Loads the class through the thread's context class loader and builds it with the
      // no-argument constructor. Only a missing class yields None; other reflection failures
      // propagate.
      try {
        val clazz = Thread.currentThread().getContextClassLoader.loadClass(guiceModuleClassName)
        Some(clazz.newInstance.asInstanceOf[Module])
      }
      catch {
        case ex: ClassNotFoundException => None
      }
    }

    def getEnvModule(envCap: String, nameCap: String) = {
      val guiceModuleClassName = packageName match {
        case null => s"$envCap$nameCap" + "Binder"
        case _ => s"$packageName.$envCap$nameCap" + "Binder"
      }
      try {
        val clazz = Thread.currentThread().getContextClassLoader.loadClass(guiceModuleClassName)
        Some(clazz.newInstance.asInstanceOf[Module])
      }
      catch {
        case ex: ClassNotFoundException => None
      }
    }

    val nameCap = name.capitalize
    val envCap = envName.capitalize

    // Starting from an empty module keeps the override chaining the same whether or not a default
    // binder exists.
    var ret = Modules.EMPTY_MODULE

    // let's check if there is a default module defined
    val defaultModule = getDefaultModule(nameCap)
    if (defaultModule.isDefined)
      ret = Modules.`override`(ret).`with`(defaultModule.get)

    // in the default environment no environment specific module is loaded
    val isItDefaultEnv = (envName == Env.defaultEnvName)
    if (isItDefaultEnv) {
      return ret
    }

    // load an environment specific module on top, if there is one
    val envModule = getEnvModule(envCap, nameCap)
    if (envModule.isDefined)
      ret = Modules.`override`(ret).`with`(envModule.get)

    ret
  }

  /**
   * True when the module object resolves and yields a conf without throwing a non-fatal exception.
   */
  def isAvailable = Try(conf).isSuccess

}

/**
 * The type-specific variants repeat the base constructor as case class fields, so equality and
 * distinct compare them by field values. The variants with bodies add name-based lookups of
 * companion metadata.
 */
case class DataSmileModule(override val name: String, override val displayName: String, override val importComponent: String, override val packageName: String, override val moduleType: String, override val dependsOnNames: List[String], override val dependsOn: ArrayBuffer[SmileModule]) extends SmileModule(name, displayName, importComponent, packageName, moduleType, dependsOnNames, dependsOn)

case class SlickSmileModule(override val name: String, override val displayName: String, override val importComponent: String, override val packageName: String, override val moduleType: String, override val dependsOnNames: List[String], override val dependsOn: ArrayBuffer[SmileModule]) extends SmileModule(name, displayName, importComponent, packageName, moduleType, dependsOnNames, dependsOn)

/**
 * Looks up <package>.<name>Meta with the name as written, without capitalizing it.
 */
case class MongoSmileModule(override val name: String, override val displayName: String, override val importComponent: String, override val packageName: String, override val moduleType: String, override val dependsOnNames: List[String], override val dependsOn: ArrayBuffer[SmileModule]) extends SmileModule(name, displayName, importComponent, packageName, moduleType, dependsOnNames, dependsOn) {
  def meta = smartCompanion[MongoMeta](s"$packageName.${name}Meta")
}

case class SearchSmileModule(override val name: String, override val displayName: String, override val importComponent: String, override val packageName: String, override val moduleType: String, override val dependsOnNames: List[String], override val dependsOn: ArrayBuffer[SmileModule]) extends SmileModule(name, displayName, importComponent, packageName, moduleType, dependsOnNames, dependsOn) {
  def meta = smartCompanion[SearchMeta](s"$packageName.${name}Meta")
}

/**
 * The metadata and writer are found through smartCompanion from the module name, while the
 * replicator goes through Smile.grab instead.
 */
case class StreamSmileModule(override val name: String, override val displayName: String, override val importComponent: String, override val packageName: String, override val moduleType: String, override val dependsOnNames: List[String], override val dependsOn: ArrayBuffer[SmileModule]) extends SmileModule(name, displayName, importComponent, packageName, moduleType, dependsOnNames, dependsOn) {
  def metadata = smartCompanion[StreamMetaData](s"$packageName.${name}MetaData")

  def streamWriter = smartCompanion[StreamWriter](s"$packageName.${name}Writer")

  def streamReplicator = Smile.grab[StreamReplicator](s"$packageName.${name}Replicator")
}

case class DomainSmileModule(override val name: String, override val displayName: String, override val importComponent: String, override val packageName: String, override val moduleType: String, override val dependsOnNames: List[String], override val dependsOn: ArrayBuffer[SmileModule]) extends SmileModule(name, displayName, importComponent, packageName, moduleType, dependsOnNames, dependsOn) {
  def metadata = smartCompanion[DomainMetaData](s"$packageName.${name}MetaData")
}

case class QuerySmileModule(override val name: String, override val displayName: String, override val importComponent: String, override val packageName: String, override val moduleType: String, override val dependsOnNames: List[String], override val dependsOn: ArrayBuffer[SmileModule]) extends SmileModule(name, displayName, importComponent, packageName, moduleType, dependsOnNames, dependsOn) {
  def metadata = smartCompanion[QueryMetaData](s"$packageName.${name}MetaData")
}

case class ProcessSmileModule(override val name: String, override val displayName: String, override val importComponent: String, override val packageName: String, override val moduleType: String, override val dependsOnNames: List[String], override val dependsOn: ArrayBuffer[SmileModule]) extends SmileModule(name, displayName, importComponent, packageName, moduleType, dependsOnNames, dependsOn) {
  def metadata = smartCompanion[ProcessMetaData](s"$packageName.${name}MetaData")
}

case class FlowSmileModule(override val name: String, override val displayName: String, override val importComponent: String, override val packageName: String, override val moduleType: String, override val dependsOnNames: List[String], override val dependsOn: ArrayBuffer[SmileModule]) extends SmileModule(name, displayName, importComponent, packageName, moduleType, dependsOnNames, dependsOn) {
  def metadata = smartCompanion[FlowMetaData](s"$packageName.${name}MetaData")
}

case class PlaySmileModule(override val name: String, override val displayName: String, override val importComponent: String, override val packageName: String, override val moduleType: String, override val dependsOnNames: List[String], override val dependsOn: ArrayBuffer[SmileModule]) extends SmileModule(name, displayName, importComponent, packageName, moduleType, dependsOnNames, dependsOn) {
  def metadata = smartCompanion[PlayMetaData](s"$packageName.${name}MetaData")
}

case class ScriptSmileModule(override val name: String, override val displayName: String, override val importComponent: String, override val packageName: String, override val moduleType: String, override val dependsOnNames: List[String], override val dependsOn: ArrayBuffer[SmileModule]) extends SmileModule(name, displayName, importComponent, packageName, moduleType, dependsOnNames, dependsOn) {
  /**
   * Unlike the other variants, this one capitalizes the name: script module jobs in package shop
   * gives shop.JobsMetaData.
   */
  def metadata = smartCompanion[ScriptMetaData](s"$packageName.${name.capitalize}MetaData")
}

/**
 * Contract returned by a module object; SmileModule.start and stop delegate to it.
 */
trait SmileModuleLifeCycle {
  def start(): Unit
  def stop(): Unit
}

/**
 * Fixes the hook order: start runs onStart and then, in server mode, onServerStart, while stop
 * runs onServerStop first and onStop last, the reverse of start. The hooks do nothing by default,
 * and start and stop are final, so implementations override only the hooks.
 */
trait ProjectModuleLifeCycle extends SmileModuleLifeCycle {
  final def start(): Unit = {
    onStart()
    if (Smile.isServerMode) {
      onServerStart()
    }
  }
  final def stop(): Unit = {
    if (Smile.isServerMode) {
      onServerStop()
    }
    onStop()
  }
  protected def onStart(): Unit = {}
  protected def onServerStart(): Unit = {}
  protected def onStop(): Unit = {}
  protected def onServerStop(): Unit = {}
}

/**
 * Implemented by the class named by fqModuleClassName; it supplies the configuration and lifecycle
 * that a module exposes.
 */
trait SmileModuleObject {
  def conf: Conf
  def lifecycle: SmileModuleLifeCycle
}
