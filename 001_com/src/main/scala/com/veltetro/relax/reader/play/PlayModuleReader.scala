/*
 * Reads each play-module XML file into an in-memory tree of nodes and derives from it the class
 * names, route lines and code fragments that templates read through bean getters. PlayModuleReader
 * fills a map from module name to PlayModuleRootNode on first use. It reads each file listed by
 * SmileXml.playModuleNodes, or the module's initial XML text when the file is absent, and reload
 * replaces one entry. Each root node builds its controllers and each controller builds its
 * actions, passing itself in so children derive package and class names from their parent. Lazy
 * members look up the domain, query and data module readers only when first read.
 * SwaggerCodeGenCode walks a swagger node's sections and their actions to render a Swagger 2.0
 * JSON text.
 */
package com.veltetro.relax.reader.play

import java.io.File

import com.veltetro.Relax.RichString
import com.veltetro.relax.reader.data.{ DataModuleReader, DataPropertyNode }
import com.veltetro.relax.reader.domain.{ CommandNode, DomainModuleReader, InputPropertyNode }
import com.veltetro.relax.reader.query.QueryModuleReader
import com.veltetro.relax.reader._
import com.veltetro.relax.reader.view.{ ClientPropertyNode, TsPlayActionNode }
import com.veltetro.relax.util.XMLUtils
import com.veltetro.relax.xml.Utils
import scala.xml.Node
import scala.collection.JavaConverters._
import scala.beans.BeanProperty

/**
 * Loads play module xml into memory and exposes it as *RootNode
 */
object PlayModuleReader {

  /**
   * Type name that marks an input property as an uploaded file. ActionNode.multiPartFormData,
   * ActionInputNode.multiPartFilePropertyNodes and the swagger parameter code compare typeName
   * with it verbatim, so any other spelling of the type is not treated as a file.
   */
  val FILE_PART = "play.api.mvc.MultipartFormData.FilePart[play.api.libs.Files.TemporaryFile]"

  /**
   * Filled once, when the object is first touched, by loading every module node from SmileXml. A
   * later module with the same name overwrites an earlier one. The map is mutable so that reload
   * can swap one module in place.
   */
  private val allPlayModuleRootNodesMap: scala.collection.mutable.Map[String, PlayModuleRootNode] = {
    val ret = scala.collection.mutable.Map.empty[String, PlayModuleRootNode]

    // map is used here only to run put for each module; its result is discarded.
    SmileXml.playModuleNodes.map(playModuleNode => {
      ret.put(playModuleNode.name, load(playModuleNode))
    })

    ret
  }

  /**
   * Copies the current values into a List. The order follows the mutable map's hashing, not the
   * order of SmileXml.playModuleNodes.
   */
  def allPlayModuleRootNodes: Seq[PlayModuleRootNode] = allPlayModuleRootNodesMap.values.toList

  /**
   * A missing file is not an error. It prints a hint to stderr (an install-component hint for
   * library modules, a prepareForce hint for the rest) and parses the module's initXmlFileContent
   * instead, so the returned root node describes the default module.
   */
  private def load(playModuleNode: PlayModuleNode): PlayModuleRootNode = {
    val xmlRootNode = {
      val xmlFile = new File(playModuleNode.xmlFileName)
      val exists = xmlFile.exists()
      if (!exists) {
        System.err.println("*********** => file does not exist : " + xmlFile.getAbsolutePath)
        if (playModuleNode.isLibModule) {
          System.err.println("install the relevant component by 'install-component " + playModuleNode.importComponentName + "' and reload")
        } else {
          System.err.println("run '" + playModuleNode.name + "/prepareForce' to create the file")
        }
      }

      // The exists flag from above also picks the source here, so the file is checked only once
      // per load; both sources are read under the same "play-module" label.
      if (exists) XMLUtils.readXml(xmlFile, "play-module") else XMLUtils.readXml(playModuleNode.initXmlFileContent, "play-module")
    }

    new PlayModuleRootNode(xmlRootNode, playModuleNode)
  }

  /**
   * Re-reads one module and replaces its map entry; other modules are untouched. Node objects
   * handed out earlier still point at the old tree, so callers must look the module up again to
   * see the change.
   */
  def reload(playModuleNode: PlayModuleNode): Unit = {
    allPlayModuleRootNodesMap.put(playModuleNode.name, load(playModuleNode))
  }

  /**
   * Linear search by module name; `.get` throws NoSuchElementException when no loaded module has
   * that name.
   */
  def getPlayModuleRootNode(playModuleName: String): PlayModuleRootNode = {
    allPlayModuleRootNodes.find(_.playModuleNode.name == playModuleName).get
  }

  /**
   * Searches every action of every controller of every module for an exact fqName match, such as
   * "writer::Shop::Order.create", and returns the first hit or None. SwaggerSectionNode relies on
   * the None to drop unknown names.
   */
  def getActionNode(fqActionName: String): Option[ActionNode] = {
    allPlayModuleRootNodes.flatMap(_.controllerNodes.asScala).flatMap(_.actionNodes.asScala).find(_.fqName == fqActionName)
  }
}

/**
 * Controllers are built while this constructor runs, after name, routeFragment, customAuth,
 * packageName and the interceptors are set. An eager child field that read a root field declared
 * below controllerNodes would see null or false at that moment.
 */
class PlayModuleRootNode(node: Node, @BeanProperty val playModuleNode: PlayModuleNode) {
  @BeanProperty val name: String = (node \ "@name").text
  @BeanProperty val routeFragment: String = (node \ "@route").text.trim
  /**
   * Only the exact text "true" after trimming gives true; a missing attribute, "TRUE" or "yes"
   * gives false. The other boolean attributes in this file use the same rule.
   */
  @BeanProperty val customAuth: Boolean = (node \ "@custom-auth").text.trim match { case "true" => true case _ => false }
  @BeanProperty val packageName: String = playModuleNode.packageName
  @BeanProperty val globalInterceptorNodes: java.util.List[GlobalInterceptorNode] = (node \ "interceptor").map(new GlobalInterceptorNode(_, this)).asJava
  val roleNameList: Seq[String] = (node \ "role").map { x => (x \ "@name").text.trim }
  @BeanProperty val controllerNodes: java.util.List[ControllerNode] = (node \ "controller").map(new ControllerNode(_, this)).asJava
  @BeanProperty val swaggerNodes: java.util.List[SwaggerNode] = (node \ "swagger").map(new SwaggerNode(_, this)).asJava

  /**
   * All actions of all controllers in document order, reader and writer controllers mixed.
   */
  @BeanProperty val allActionNodes: java.util.List[ActionNode] = {
    (controllerNodes.asScala.flatMap(controllerNode => {
      controllerNode.actionNodes.asScala
    })).asJava
  }

  /**
   * Split by the controller's reader flag, so a controller without reader="true" counts as a
   * writer.
   */
  @BeanProperty val writeControllerNodes: java.util.List[ControllerNode] = controllerNodes.asScala.filterNot(_.isReader).asJava
  @BeanProperty val readControllerNodes: java.util.List[ControllerNode] = controllerNodes.asScala.filter(_.isReader).asJava
  @BeanProperty val writeControllerPresent: Boolean = writeControllerNodes.size > 0
  @BeanProperty val readControllerPresent: Boolean = readControllerNodes.size > 0

  /**
   * Concatenated text of every doc child; an empty string when there is none.
   */
  @BeanProperty lazy val doclet: String = (node \ "doc").text

  /**
   * Built from the module package and root name: package "com.acme" and name "Shop" give
   * "com.acme.ShopMetaData" and "com.acme.ShopAuthorizationSpiCode".
   */
  @BeanProperty lazy val metadataClassName: String = {
    playModuleNode.packageName + "." + name + "MetaData"
  }

  @BeanProperty lazy val customAuthClassName: String = {
    playModuleNode.packageName + "." + name + "AuthorizationSpiCode"
  }

  /**
   * Goes into a swagger subpackage, so the same inputs give "com.acme.swagger.ShopSwaggerSpec".
   */
  @BeanProperty lazy val swaggerClassName: String = {
    playModuleNode.packageName + ".swagger." + name + "SwaggerSpec"
  }

  @BeanProperty lazy val spacifiedName: String = name.spacifiedName
}

/**
 * One node per interceptor child of the module. Names are derived lazily, so package "com.acme"
 * and name "Log" give fqClassName "com.acme.interceptor.LogGlobalInterceptor" and fqImplClassName
 * "com.acme.interceptor.LogGlobalInterceptorCode".
 */
class GlobalInterceptorNode(node: Node, @BeanProperty val playModuleRootNode: PlayModuleRootNode) {
  @BeanProperty val name: String = (node \ "@name").text

  @BeanProperty lazy val packageName = playModuleRootNode.playModuleNode.packageName + ".interceptor"
  @BeanProperty lazy val justClassName = name + "GlobalInterceptor"
  @BeanProperty lazy val fqClassName = packageName + "." + justClassName
  @BeanProperty lazy val fqImplClassName: String = fqClassName + "Code"
}

/**
 * One node per controller element. It builds its actions during construction and derives its
 * package and class names from its name and reader flag.
 */
class ControllerNode(node: Node, @BeanProperty val playModuleRootNode: PlayModuleRootNode) {
  val playModuleNode: PlayModuleNode = playModuleRootNode.playModuleNode

  @BeanProperty val name: String = (node \ "@name").text
  @BeanProperty val urlFragment: String = (node \ "@url-fragment").text
  @BeanProperty val isReader: Boolean = (node \ "@reader").text.trim match { case "true" => true case _ => false }
  @BeanProperty val domainRefNodes: java.util.List[DomainRefNode] = (node \ "domain-ref").map(new DomainRefNode(_)).asJava
  @BeanProperty val readDomainRefNodes: java.util.List[ReadDomainRefNode] = (node \ "read-domain-ref").map(new ReadDomainRefNode(_)).asJava
  /**
   * Actions are built while this controller is still under construction. The fields of this
   * controller that ActionNode reads eagerly are either declared above this line (isReader,
   * urlFragment) or lazy (fqName, packageName, fqImplClassName), so they hold values by then; keep
   * that true when adding fields.
   */
  @BeanProperty val actionNodes: java.util.List[ActionNode] = (node \ "action").map(new ActionNode(_, this)).asJava
  /**
   * These eager flags force the lazy lists declared below on first access, which works because
   * actionNodes is already set on the line above.
   */
  @BeanProperty val isOrdinaryActionPresent: Boolean = ordinaryActionNodes.size > 0
  @BeanProperty val isCommandActionPresent: Boolean = commandActionNodes.size > 0
  @BeanProperty lazy val doclet: String = (node \ "doc").text

  @BeanProperty lazy val ordinaryActionNodes: java.util.List[ActionNode] = {
    actionNodes.asScala.filter(_.isOrdinaryAction).asJava
  }

  @BeanProperty lazy val commandActionNodes: java.util.List[ActionNode] = {
    actionNodes.asScala.filter(_.isCommandAction).asJava
  }

  /**
   * A reader controller "Catalog" in module "Shop" gives "reader::Shop::Catalog". ActionNode
   * appends "." and its own name to form the key that getActionNode searches.
   */
  lazy val fqName: String = (if (isReader) "reader" else "writer") + "::" + playModuleRootNode.name + "::" + name

  /**
   * A reader named "Catalog" gives "CatalogWebReader", with "…CatalogWebReaderCode",
   * "…CatalogWebReaderTrait" and "…CatalogWebReaderTestSuite" derived from it below.
   */
  @BeanProperty lazy val justClassName: String = name + (if (isReader) "WebReader" else "WebWriter")
  @BeanProperty lazy val fqClassName: String = packageName + "." + justClassName
  @BeanProperty lazy val fqImplClassName: String = fqClassName + "Code"

  @BeanProperty lazy val justAbstractClassName: String = justClassName + "Trait"
  @BeanProperty lazy val fqAbstractClassName: String = fqClassName + "Trait"

  @BeanProperty lazy val fqTestClassName: String = fqClassName + "TestSuite"

  /**
   * These eager vals read the lazy packageName declared below. Scala computes it on this first
   * access, and it depends only on fields already set above.
   */
  @BeanProperty val fqDomainRefClassName: String = packageName + "." + "DomainLogicRef"
  @BeanProperty val fqQueryRefClassName: String = packageName + "." + "QueryLogicRef"

  /**
   * Module package "com.acme" and writer "Order" give "com.acme.writer.order". The name is
   * lowercased, so two controllers that differ only in case share one package.
   */
  @BeanProperty lazy val packageName: String = playModuleNode.packageName + (if (isReader) ".reader." else ".writer.") + name.toLowerCase

  @BeanProperty lazy val atLeastAnAction = actionNodes.asScala.nonEmpty

  @BeanProperty lazy val spacifiedName: String = name.spacifiedName

  /**
   * isReaderAction is the controller's own flag, so for one controller one of these lists equals
   * ordinaryActionNodes and the other is empty.
   */
  @BeanProperty lazy val writerActionNodes: java.util.List[ActionNode] = ordinaryActionNodes.asScala.filterNot(_.isReaderAction).asJava
  @BeanProperty lazy val readerActionNodes: java.util.List[ActionNode] = ordinaryActionNodes.asScala.filter(_.isReaderAction).asJava
}

/**
 * One node per action element; it derives routes, role lists, HTTP method flags and the Scala type
 * strings used in generated code. Building one needs an input child and, when there is an
 * output-shell, a resolvable data type, because both are evaluated eagerly below.
 */
class ActionNode(node: Node, @BeanProperty val controllerNode: ControllerNode) {
  @BeanProperty val name: String = (node \ "@name").text
  @BeanProperty val commandRefName: String = (node \ "@command-ref-name").text.trim

  /**
   * Looked up in DomainModuleReader on first access; `.get` throws when no command has that name,
   * which includes ordinary actions, whose name is empty.
   */
  @BeanProperty lazy val commandRef: CommandNode = DomainModuleReader.getCommandNode(commandRefName).get

  /**
   * No command-ref-name attribute, or one that trims to empty, makes an ordinary action; any
   * non-empty name makes a command action.
   */
  @BeanProperty lazy val isOrdinaryAction: Boolean = commandRefName == ""
  @BeanProperty lazy val isCommandAction: Boolean = !isOrdinaryAction
  @BeanProperty lazy val isReaderAction: Boolean = controllerNode.isReader
  @BeanProperty val method: String = (node \ "@method").text

  @BeanProperty val returnStatus: String = (node \ "@return-status").text.trim

  @BeanProperty val urlFragment: String = (node \ "@url-fragment").text
  @BeanProperty val authenticate: Boolean = (node \ "@authenticate").text.trim match { case "true" => true case _ => false }
  @BeanProperty val async: Boolean = (node \ "@async").text.trim match { case "true" => true case _ => false }
  @BeanProperty val multiOutput: Boolean = (node \ "@multi-output").text.trim match { case "true" => true case _ => false }
  @BeanProperty val isView: Boolean = controllerNode.isReader

  /**
   * Names of the url-input children in document order. They are the route parameters that the URL
   * rewrites below match, and they are listed in the route call.
   */
  @BeanProperty val urlInputStringList: java.util.List[String] = node \ "url-input" map { child => (child \ "@name").text } asJava
  @BeanProperty val isUrlInputPresent: Boolean = urlInputStringList.asScala.nonEmpty

  /**
   * With contextual roles and action "edit" this gives "Some(classOf[<controller
   * package>.EditRoleResolver])"; without them it gives "None".
   */
  @BeanProperty lazy val contextualRoleResolverCodeFragment = if (contextual) "Some(classOf[" + contextualRoleFqClassName + "])" else "None"

  val allowedRoleList: Seq[String] = (node \ "allowed").map { _.text.trim }
  val notAllowedRoleList: Seq[String] = (node \ "not-allowed").map { _.text.trim }

  @BeanProperty lazy val allowedRoleJList: java.util.List[String] = allowedRoleList.asJava
  @BeanProperty lazy val notAllowedRoleJList: java.util.List[String] = notAllowedRoleList.asJava

  /**
   * Allowed roles take precedence: when both allowed and not-allowed children exist, roleList uses
   * only the allowed list. Some(true) means an allow list, Some(false) a deny list, and None means
   * neither.
   */
  val allowed: Option[Boolean] = if (allowedRoleList.nonEmpty) Some(true) else if (notAllowedRoleList.nonEmpty) Some(false) else None
  @BeanProperty lazy val allowedRolePresent: Boolean = allowedRoleList.nonEmpty
  @BeanProperty lazy val notAllowedRolePresent: Boolean = notAllowedRoleList.nonEmpty
  /**
   * Option.toString, so the value is the text "Some(true)", "Some(false)" or "None", which reads
   * as Scala source.
   */
  @BeanProperty val allowedString: String = allowed.toString

  @BeanProperty val roleConnector: String = (node \ "role-connector").text
  /**
   * Matches the untrimmed text of the role-connector child, case-sensitively; anything other than
   * exactly "OR" or "AND", including an absent child, gives None.
   */
  @BeanProperty val orConnectorString: Option[Boolean] = roleConnector match {
    case "OR" => Some(true)
    case "AND" => Some(false)
    case _ => None
  }

  val roleList: Seq[String] = allowed match {
    case Some(true) => allowedRoleList
    case Some(false) => notAllowedRoleList
    case None => Nil
  }

  /**
   * Roles admin and staff give the text "admin","staff" with the quotes included; an empty
   * roleList gives an empty string.
   */
  @BeanProperty val roleListAsString = roleList.map { "\"" + _ + "\"" } mkString (",")

  @BeanProperty val contextualRoleList: java.util.List[String] = (node \ "contextual").map { _.text.trim }.asJava
  @BeanProperty val contextual: Boolean = contextualRoleList.asScala.nonEmpty
  @BeanProperty val contextualRoleAsString = contextualRoleList.asScala.map { "\"" + _ + "\"" } mkString (",")

  /**
   * With the controller key above, action "create" gives "writer::Shop::Order.create". This is the
   * key that getActionNode and the swagger-element fq-action-name attribute use.
   */
  @BeanProperty val fqName: String = controllerNode.fqName + "." + name
  /**
   * In a writer controller "create" gives "CreateActionTypes" and the route method "createAction";
   * in a reader it gives "CreateViewTypes" and "createView".
   */
  @BeanProperty val actionTypeString: String = name.capitalize + (if (isReaderAction) "ViewTypes" else "ActionTypes")
  @BeanProperty val routeEntryMethodName: String = name + (if (isReaderAction) "View" else "Action")

  /**
   * Each pair of flags below splits one lowercase HTTP method by authenticate, so at most one of
   * the eight is true, and none is true for a method such as "patch".
   */
  @BeanProperty val methodLowerCase: String = method.toLowerCase
  @BeanProperty val methodPutOrPost: Boolean = List("post", "put").contains(methodLowerCase)
  @BeanProperty val postable: java.lang.Boolean = methodLowerCase.equals("post") && !authenticate
  @BeanProperty val securedPostable: java.lang.Boolean = methodLowerCase.equals("post") && authenticate
  @BeanProperty val getable: java.lang.Boolean = methodLowerCase.equals("get") && !authenticate
  @BeanProperty val securedGetable: java.lang.Boolean = methodLowerCase.equals("get") && authenticate
  @BeanProperty val putable: java.lang.Boolean = methodLowerCase.equals("put") && !authenticate
  @BeanProperty val securedPutable: java.lang.Boolean = methodLowerCase.equals("put") && authenticate
  @BeanProperty val deletable: java.lang.Boolean = methodLowerCase.equals("delete") && !authenticate
  @BeanProperty val securedDeletable: java.lang.Boolean = methodLowerCase.equals("delete") && authenticate
  /**
   * Uses the first input child; `.head` throws NoSuchElementException when the action has none, so
   * every action element needs an input child, even an empty one.
   */
  @BeanProperty val inputNode: ActionInputNode = new ActionInputNode((node \ "input").head, this)

  /**
   * Checks the declared properties before duplicate names are removed.
   */
  @BeanProperty val multiPartFormData: Boolean = inputNode.propertyNodes.asScala.exists(_.typeName == PlayModuleReader.FILE_PART)

  @BeanProperty val viewOutputNodes: java.util.List[DataPropertyNode] = (node \ "output") map {
    new DataPropertyNode(_)
  } asJava

  /**
   * Only the first output-shell child is used; any others are ignored.
   */
  val mayBeOutputShellNode: Option[OutputShellNode] = {
    val x = node \ "output-shell"
    if (x.isEmpty) None else Some(new OutputShellNode(x(0), this))
  }
  /**
   * `.get` throws unless isOutputShellPresent is true.
   */
  @BeanProperty lazy val outputShellNode = mayBeOutputShellNode.get

  @BeanProperty lazy val outputGenericPropertyNodes: java.util.List[GenericPropertyNode] = {
    viewOutputNodes.asScala.map(_.toGenericPropertyNode).asJava
  }

  @BeanProperty lazy val isOutputPresent: Boolean = viewOutputNodes.asScala.nonEmpty
  @BeanProperty lazy val isOutputShellPresent: Boolean = mayBeOutputShellNode.nonEmpty
  /**
   * The same condition as returnAsResult: an action with neither output nor output-shell answers
   * with a plain Result.
   */
  @BeanProperty lazy val isGenericResponseOutput: Boolean = !isOutputPresent && !isOutputShellPresent

  @BeanProperty lazy val justClassName = name.capitalize + (if (isReaderAction) "View" else "Action")
  @BeanProperty lazy val fqClassName = controllerNode.packageName + "." + justClassName
  @BeanProperty lazy val contextualRoleFqClassName = controllerNode.packageName + "." + name.capitalize + "RoleResolver"

  /**
   * Joins the controller and action fragments with one slash and drops an empty side: ("order",
   * "") gives "order", ("order", ":id") gives "order/:id", ("", "") gives "". The fragments are
   * not trimmed, so stray slashes or spaces remain.
   */
  val justRouterEntryUrlPath: String = {
    (controllerNode.urlFragment, urlFragment) match {
      case ("", "") => ""
      case (x, "") => x
      case ("", y) => y
      case (x, y) => x + "/" + y
    }
  }

  // url path with its :name and *name inputs written in swagger's {name} form
  val swaggerRouterEntryUrlPath: String = {
    // Longest names go first so that a short name that is a prefix of a longer one cannot rewrite
    // part of it. Inputs id and idList on "order/:idList/:id" give "order/{idList}/{id}";
    // shortest-first would turn ":idList" into "{id}List".
    urlInputStringList.asScala.sortBy(-_.length).foldLeft(justRouterEntryUrlPath)((path, input) => {
      path.replace(":" + input, "{" + input + "}").replace("*" + input, "{" + input + "}")
    })
  }

  /**
   * The module's route fragment, a slash, then the joined path: "api" and "order/:id" give
   * "api/order/:id". With an empty route fragment the result starts with "/".
   */
  @BeanProperty val routerEntryUrlPath: String = {
    controllerNode.playModuleRootNode.routeFragment + "/" + justRouterEntryUrlPath
  }

  /**
   * Gives something like "com.acme.writer.order.OrderWebWriterCode.createAction(id)"; the
   * parentheses appear only when url inputs exist.
   */
  val routeEntryActionPath: String = {
    controllerNode.fqImplClassName + "." + routeEntryMethodName + {
      if (urlInputStringList.isEmpty) "" else urlInputStringList.asScala.mkString("(", ",", ")")
    }
  }

  /**
   * One routes-file line: the method as written, " /", the joined path without the module route
   * fragment, six tabs, then the action call.
   */
  @BeanProperty val routeEntry: String = method + " /" + justRouterEntryUrlPath + "\t\t\t\t\t\t" + routeEntryActionPath

  /**
   * Builds named arguments. Inputs a and b plus a provide-input c with expr "x+1" give "a = a,b =
   * b,c = x+1". It uses the declared properties, not the deduplicated ones.
   */
  @BeanProperty lazy val procRefNameValuePairString = (inputNode.propertyNodes.asScala.map { ip =>
    ip.name + " = " + ip.name
  } ++ provideInputNodes.asScala.map { ip =>
    ip.namePairString
  }).mkString(",")

  /**
   * With output children the type is the action's Output, wrapped in List when multiOutput is set:
   * a multi-output writer "create" gives "List[CreateAction.Output]". Otherwise it is the output
   * shell's type text, and with neither it is "Result".
   */
  @BeanProperty lazy val outputTypeString: String = {
    if (isOutputPresent) {
      if (multiOutput)
        "List[" + justClassName + ".Output]"
      else
        justClassName + ".Output"
    } else if (isOutputShellPresent) {
      outputShellNode.dataTypeText
    } else
      "Result"
  }

  @BeanProperty lazy val returnAsResult: Boolean = !isOutputPresent && !isOutputShellPresent

  /**
   * Async actions wrap the type in Future, as in "Future[Result]".
   */
  @BeanProperty lazy val returnTypeString: String = {
    if (async)
      "Future[" + outputTypeString + "]"
    else
      outputTypeString
  }

  /**
   * A placeholder body for generated stubs. A generic result echoes request.body inside Ok, and
   * async actions wrap it in Future.successful; typed outputs return the bare type string.
   */
  @BeanProperty lazy val sampleReturnString: String = {
    if (async) {
      if (returnAsResult)
        " Future.successful(Ok(\"received input : \" + request.body))"
      else
        " Future.successful(" + outputTypeString + ")"
    } else {
      if (returnAsResult)
        " Ok(\"received input : \" + request.body)"
      else
        outputTypeString
    }
  }

  @BeanProperty lazy val capitalizeName = name.capitalize
  @BeanProperty lazy val tsPlayActionNode = new TsPlayActionNode(this)

  /**
   * Turns ":name" inputs into template placeholders, longest first for the reason given for the
   * swagger path: "api/order/:id" gives "api/order/${input.id}". "*name" inputs are left as they
   * are.
   */
  @BeanProperty lazy val viewUrlPath: String = {
    urlInputStringList.asScala.sortBy(-_.length).foldLeft(routerEntryUrlPath)((p, x) => {
      p.replace(":" + x, "${input." + x + "}")
    })
  }

  /**
   * Constraints and lets both come from the first require child only, and each is an empty list
   * when there is none; RequireNode is built once for each of the two fields.
   */
  @BeanProperty val requireConstrainstNodes: java.util.List[ConstraintNode] = {
    val requireNodes = (node \ "require")
    (if (requireNodes.isEmpty) Nil else RequireNode(requireNodes(0)).constraintNodes).asJava
  }

  @BeanProperty val requireLetNodes: java.util.List[DataPropertyNode] = {
    val requireNodes = (node \ "require")
    (if (requireNodes.isEmpty) Nil else RequireNode(requireNodes(0)).letNodes).asJava
  }

  /**
   * theSeq exposes the child elements as a plain Seq[Node] before each is wrapped.
   */
  @BeanProperty val provideInputNodes: java.util.List[ProvideInputNode] = {
    val nodes = node \ "provide-input" theSeq

    nodes.map(ProvideInputNode(_)).asJava
  }

  @BeanProperty val providePreConditionNodes: java.util.List[ProvidePreConditionNode] = {
    (node \ "provide-pre-condition" theSeq).map(ProvidePreConditionNode(_)).asJava
  }

  @BeanProperty lazy val inputPresent: Boolean = inputNode.propertyNodes.asScala.nonEmpty
  /**
   * Counts constraints only, so a require element with only let children gives false.
   */
  @BeanProperty lazy val requirePresent: Boolean = requireConstrainstNodes.size() > 0
  @BeanProperty lazy val providedInputPresent: Boolean = provideInputNodes.size() > 0
  @BeanProperty lazy val provideInputNamesString: String = provideInputNodes.asScala.map { x => x.name }.toList.mkString(", ")

  /**
   * Inserts "-" before an uppercase letter that follows a lowercase one: "createOrderItem" is
   * capitalized to "CreateOrderItem" and becomes "Create-Order-Item", and "getURL" becomes
   * "Get-URL". zipWithIndex.map is used only to append to text.
   */
  @BeanProperty lazy val spacifiedName: String = {
    val text = new StringBuffer()
    val chars = capitalizeName.toCharArray
    chars.zipWithIndex.map({
      case (c, i) =>
        if (i != 0 && c.isUpper && chars(i - 1).isLower) text.append("-" + c) else text.append(c)
    })
    text.toString
  }

  @BeanProperty lazy val doclet: String = {
    (node \ "doc").text
  }

  /**
   * True only when the doc text is exactly empty; whitespace-only text counts as present.
   */
  @BeanProperty lazy val docletNotPresent: Boolean = doclet.equals("")
}

/**
 * One node per domain-ref child. The class name is resolved lazily, and `.get` throws when no
 * domain has that fq-domain name.
 */
case class DomainRefNode(node: Node) {
  @BeanProperty val name: String = (node \ "@name").text
  @BeanProperty val fqDomainName: String = (node \ "@fq-domain").text

  @BeanProperty lazy val fqDomainClassName: String = DomainModuleReader.getDomainNode(fqDomainName).get.fqAbstractClassName

}

/**
 * The same as DomainRefNode, but it resolves the fq-read-domain attribute through
 * QueryModuleReader.
 */
case class ReadDomainRefNode(node: Node) {
  @BeanProperty val name: String = (node \ "@name").text
  @BeanProperty val fqDomainName: String = (node \ "@fq-read-domain").text

  @BeanProperty lazy val fqReadDomainClassName: String = QueryModuleReader.getReadDomainNode(fqDomainName).get.fqAbstractClassName
}

/**
 * Let children become DataPropertyNodes and constraint children become ConstraintNodes, both in
 * document order.
 */
case class RequireNode(node: Node) {
  @BeanProperty val letNodes: scala.collection.immutable.Seq[DataPropertyNode] = {
    val temp = (node \ "let")
    (temp map { new DataPropertyNode(_) })
  }

  @BeanProperty val constraintNodes: scala.collection.immutable.Seq[ConstraintNode] = {
    val temp = (node \ "constraint")
    (temp map { ConstraintNode(_) })
  }
}

/**
 * One node per constraint; the names it depends on come from the name attribute of its dependsOn
 * children.
 */
case class ConstraintNode(node: Node) {
  @BeanProperty val name: String = (node \ "@name").text
  @BeanProperty val statusCode: String = (node \ "@status-code").text
  @BeanProperty val dependOnNames: java.util.List[String] = (node \ "dependsOn" theSeq).map(childNode => (childNode \ "@name").text).asJava

  @BeanProperty lazy val doclet: Option[String] = {
    val ret = (node \ "doc").text
    if (ret.length == 0) None else Some(ret)
  }

  @BeanProperty lazy val message: Option[String] = {
    val ret = (node \ "message").text
    if (ret.length == 0) None else Some(ret)
  }

  @BeanProperty lazy val expr: String = (node \ "expr").text.trim

  /**
   * Uses the message, then the doc, then "failed:<name>": a constraint named "stockAvailable" with
   * neither child gives "failed:stockAvailable". Empty text counts as absent because of the length
   * checks above.
   */
  @BeanProperty lazy val displayMessage: String = {
    message.orElse(doclet).getOrElse("failed:" + name)
  }
}

/**
 * Wraps an action's input element. Its property children become InputPropertyNodes, and the other
 * views are built from them lazily.
 */
class ActionInputNode(node: Node, actionNode: ActionNode) {
  @BeanProperty val propertyNodes: java.util.List[InputPropertyNode] = {
    val nodes = (node \ "property") map {
      new InputPropertyNode(_)
    }
    nodes.asJava
  }

  @BeanProperty val computedNodes: java.util.List[DataPropertyNode] =
    (node \ "computed").map(new DataPropertyNode(_)).asJava

  @BeanProperty lazy val allPropertyNodes: java.util.List[InputPropertyNode] = {
    removeDuplicateNames(propertyNodes)
  }

  @BeanProperty lazy val genericPropertyNodes: java.util.List[GenericPropertyNode] = {
    allPropertyNodes.asScala.map(_.toGenericPropertyNode).asJava
  }

  def nameAsParentNamePrefix = actionNode.fqClassName

  /**
   * Keeps the first property for each name and preserves order: each new name is prepended and the
   * list is reversed at the end. [a:Int, b, a:String] gives [a:Int, b]. Each step scans the kept
   * list, so the cost grows with the square of the length.
   */
  def removeDuplicateNames(jlist: java.util.List[InputPropertyNode]): java.util.List[InputPropertyNode] = {
    val list = jlist.asScala.toList
    val ret = list.foldLeft(List[InputPropertyNode]()) { (updatedList, current) =>
      if (updatedList.exists(_.name == current.name)) updatedList else current :: updatedList
    }.reverse
    ret.asJava
  }

  /**
   * Passes one "name,type" string per deduplicated property to Utils.toStringCode.
   */
  @BeanProperty lazy val toStringCodeFragment: String = Utils.toStringCode(allPropertyNodes.asScala.toList.map(x => x.name + "," + x.typeName))

  @BeanProperty lazy val multiPartFilePropertyNodes: java.util.List[InputPropertyNode] = {
    allPropertyNodes.asScala.filter { x => x.typeName == PlayModuleReader.FILE_PART }.asJava
  }
  /**
   * True for a POST action, secured or not, with at least one file property after duplicate names
   * are removed.
   */
  @BeanProperty lazy val formDataAsInputFromView: Boolean = {
    (actionNode.postable || actionNode.securedPostable) && multiPartFilePropertyNodes.asScala.nonEmpty
  }

  @BeanProperty lazy val dataNode: GenericDataNode = new GenericDataNode("Input", genericPropertyNodes)
}

/**
 * One node per provide-input child. namePairString feeds ActionNode.procRefNameValuePairString:
 * name "c" with expr "x+1" gives "c = x+1".
 */
case class ProvideInputNode(node: Node) {
  @BeanProperty val name: String = (node \ "@name").text

  @BeanProperty lazy val expr: String = (node \ "expr").text.trim

  lazy val namePairString: String = name + " = " + expr
}

case class ProvidePreConditionNode(node: Node) {
  @BeanProperty val name: String = (node \ "@name").text
  @BeanProperty val statusCode: String = (node \ "@status-code").text
}

/**
 * Describes an action's single output type. listable and optional need the exact, untrimmed text
 * "true".
 */
case class OutputShellNode(node: Node, actionNode: ActionNode) {
  val typeName = (node \ "@type").text
  @BeanProperty val pec = (node \ "@pec").text
  @BeanProperty val listable = ((node \ "@listable").text).equals("true")
  @BeanProperty val optional = ((node \ "@optional").text).equals("true")

  /**
   * pec decides how typeName resolves. Primitive and type-alias names pass through; enum,
   * composite and adt names are looked up in DataModuleReader, where `.get` throws for an unknown
   * name. Any other pec value, including an empty one, throws MatchError.
   */
  @BeanProperty lazy val justDataType: String = {
    pec match {
      case "primitive" => typeName
      case "enum" => DataModuleReader.getEnumNode(typeName).get.fqClassName
      case "composite" => DataModuleReader.getCompositeNode(typeName).get.fqClassName
      case "adt" => DataModuleReader.getAdtNode(typeName).get.fqClassName
      case "type-alias" => typeName
    }
  }

  /**
   * Wraps the output as a GenericPropertyNode labelled "OutputShell", whose dataTypeText supplies
   * ActionNode.outputTypeString.
   */
  @BeanProperty lazy val toGenericPropertyNode: GenericPropertyNode = new GenericPropertyNode("OutputShell", pec, justDataType, optional, listable, None, "")

  @BeanProperty lazy val dataTypeText: String = toGenericPropertyNode.dataTypeText

  @BeanProperty val isPrimitive: Boolean = pec.equals("primitive")
  @BeanProperty val isEnum: Boolean = pec.equals("enum")
  @BeanProperty val isComposite: Boolean = pec.equals("composite")

  /**
   * This val is eager and reads justDataType, so the DataModuleReader lookups run when the action
   * is built, and the data modules must be loadable by then. A composite type is prefixed with its
   * data module's name and "$".
   */
  @BeanProperty val tsJustTypeName = {
    val ret = ClientPropertyNode.serverToClientDataTypeConversion(pec, justDataType)
    if (isComposite) (DataModuleReader.getCompositeNode(typeName).get.dataModuleNode.name + "$" + ret) else ret
  }

  /**
   * listable is checked first, so a listable optional output gives "T[]", not "T[]|undefined".
   */
  @BeanProperty val tsDataTypeText = {
    if (listable) {
      tsJustTypeName + "[]"
    } else if (optional) {
      tsJustTypeName + "|undefined"
    } else {
      tsJustTypeName
    }
  }
}

/**
 * One node per swagger child of the module, with its sections in document order.
 */
class SwaggerNode(node: Node, @BeanProperty val playModuleRootNode: PlayModuleRootNode) {

  @BeanProperty val name: String = (node \ "@name").text

  @BeanProperty val nameLowerCase: String = name.toLowerCase

  @BeanProperty val sectionNodeList: java.util.List[SwaggerSectionNode] = {
    val nodes = (node \ "swagger-section") map {
      new SwaggerSectionNode(_, this)
    }
    nodes.asJava
  }

  @BeanProperty lazy val codeGenNode = new SwaggerCodeGenCode(this)

  @BeanProperty lazy val doclet: String = (node \ "doc").text
}

class SwaggerSectionNode(node: Node, swaggerNode: SwaggerNode) {

  @BeanProperty val name: String = (node \ "@name").text
  /**
   * The fq-action-name attribute of each swagger-element child, in document order.
   */
  @BeanProperty val actionNameList: java.util.List[String] =
    (node \ "swagger-element") map { _ \ "@fq-action-name" text } asJava

  /**
   * Unknown names become empty lists through Option.toList and drop out, so a mistyped name only
   * omits that operation. The lookup also starts PlayModuleReader's map if it is not yet loaded.
   */
  @BeanProperty lazy val actionNodeList: java.util.List[ActionNode] = {
    actionNameList.asScala flatMap { actionName => PlayModuleReader.getActionNode(actionName).toList } asJava
  }
}

/**
 * Renders one Swagger 2.0 JSON text for a swagger node. json is the entry point, and the private
 * helpers build the tag, path, parameter and type fragments that it splices in.
 */
class SwaggerCodeGenCode(@BeanProperty val swaggerNode: SwaggerNode) {

  /**
   * "$$" yields a literal "$host" and "$scheme" in the output. Newlines in doc become <br/>; its
   * backslashes and quotes are escaped for the JSON and again for the s"""...""" that serves it.
   */
  @BeanProperty lazy val json: String = {
    // Computed once per instance on first read. The version comes from the module node and the
    // title from the swagger name, and tags and paths are read from the sections at that time.
    s"""
       |{
       |    "swagger": "2.0",
       |    "info": {
       |        "version": "${swaggerNode.playModuleRootNode.playModuleNode.version}",
       |        "title": "${swaggerNode.name}",
       |        "description": "${swaggerNode.doclet.replace("\\", "\\\\\\\\").replace("\"", "\\\\\\\"").replace("\n", "<br/>")}"
       |    },
       |    "host": "$$host",
       |    "tags":[${generateTags()}],
       |    "schemes": [
       |        "$$scheme"
       |    ],
       |    "consumes": [
       |        "application/json"
       |    ],
       |    "produces": [
       |        "application/json"
       |    ],
       |    "paths": {
       |       ${generatePaths()}
       |  },
       |  "securityDefinitions": {
       |        "api_key": {
       |            "type": "apiKey",
       |            "name": "smile_auth_token",
       |            "in": "header"
       | }
       |},
       |    "definitions": {
       |        "errorModel": {
       |            "type": "object",
       |            "required": [
       |                "code",
       |                "message"
       |            ],
       |            "properties": {
       |                "code": {
       |                    "type": "integer",
       |                    "format": "int32"
       |                },
       |                "message": {
       |                    "type": "string"
       |                }
       |            }
       |        }
       |    }
       |}
       |
    """.stripMargin
  }

  /**
   * One {"name": ...} entry per section in section order; these are the same names generatePaths
   * puts into each operation's tags.
   */
  private def generateTags(): String = {
    swaggerNode.sectionNodeList.asScala map { x =>
      s"""{"name" : "${x.name}"}"""
    } mkString (",")
  }

  private def generatePaths(): String =
    {

      // Returns the URL key and the operation text. The key is "/", the route fragment plus a
      // slash when it is non-empty, then the swagger path: route "api" and "order/{id}" give
      // "/api/order/{id}", and an empty route gives "/order/{id}". The operation is keyed by the
      // lowercased HTTP method and tagged with the section name.
      def path(actionNode: ActionNode, tag: String): (String, String) = {
          (s"""/${(if (actionNode.controllerNode.playModuleRootNode.routeFragment.isEmpty) "" else actionNode.controllerNode.playModuleRootNode.routeFragment + "/") + actionNode.swaggerRouterEntryUrlPath}""", s"""
         |            "${actionNode.method.toLowerCase}": {
         |                "operationId": "${actionNode.name}",
         |                "tags":["${tag}"],
         |                "parameters" : [ ${generateParameters(actionNode)}]
         |            }""".stripMargin)
      }

      // Actions on one url path (GET and POST, say) share its path object. Entries are joined by
      // the literal text `""" ++ s""" ,` rather than a bare comma. Whenever more than one path is
      // listed, json carries that text between path objects.
      val paths = swaggerNode.sectionNodeList.asScala.flatMap(x =>
        x.actionNodeList.asScala.map(actionNode => path(actionNode, x.name)))
      // distinct keeps keys in the order they first appear. For each key, the operations of every
      // entry with that key are joined by commas inside one object.
      paths.map(_._1).distinct.map(key => s"""
         |"$key": {${paths.filter(_._1 == key).map(_._2).mkString(",")}
         | }
         |
      """.stripMargin) mkString (" \"\"\" ++ s\"\"\" ,")
    }

  /**
   * Lists primitive and file parameters, then enum parameters. When any property is listable it
   * also puts a parse-array header first, whose default holds the listable names between pipes:
   * tags and ids give "|tags|ids|".
   */
  private def generateParameters(actionNode: ActionNode): String = {

    def parseArrayHeader(lpNameList: List[String]): String = {
        s"""
         | {
         |  "in": "header",
         |  "name": "parse-array",
         |  "description": "used when sent an array input",
         |  "default" : "${lpNameList.mkString("|", "|", "|")}",
         |  "type": "string"
         |}
        """.stripMargin
    }

    // A name listed in urlInputStringList goes in the path, otherwise in the query for GET and in
    // formData for any other method. A parameter is required only when it is neither listable nor
    // optional. Properties whose pec is neither primitive nor enum, and that are not files, get no
    // parameter.
    val primitiveParameters = actionNode.inputNode.propertyNodes.asScala.filter { x => x.toGenericPropertyNode.pec == "primitive" || x.typeName == PlayModuleReader.FILE_PART } map { parameter =>
          s"""
           |{
           |  "in": "${if (actionNode.urlInputStringList.contains(parameter.name)) {
            "path"
          } else {
            if (actionNode.method.toLowerCase.equals("get")) "query" else "formData"
          }}",
           |  "name" : "${parameter.name}",
           |  "required" : ${!parameter.listable && !parameter.optional},
           |  ${generateType(parameter)}
           |}
       """.stripMargin
    }

    val enumParameters = actionNode.inputNode.propertyNodes.asScala.filter { x => x.toGenericPropertyNode.pec == "enum" } map { parameter =>
          s"""
           |{
           |  "in": "${if (actionNode.urlInputStringList.contains(parameter.name)) {
            "path"
          } else {
            if (actionNode.method.toLowerCase.equals("get")) "query" else "formData"
          }}",
           |  "name" : "${parameter.name}",
           |  "required" : ${!parameter.listable && !parameter.optional},
           |  ${generateTypeForEnum(parameter)}
           |}
       """.stripMargin
    }

    // Taken from all declared properties, including those that get no parameter of their own.
    val listablePropertyNames = actionNode.inputNode.propertyNodes.asScala.filter(_.listable) map (_.name)

    // With a header the order is header, primitive, enum; without one the two parameter lists are
    // simply concatenated.
    val all = if (listablePropertyNames.isEmpty) primitiveParameters ++ enumParameters else parseArrayHeader(listablePropertyNames.toList) :: (primitiveParameters ++ enumParameters).toList

    all mkString (",")
  }

  /**
   * The map lookup throws for a primitive type not in swaggerTypeMap. A name equal to "password" in any
   * case adds the password format.
   */
  private def generateType(ip: InputPropertyNode): String = {
    // A listable property becomes an array whose items carry the scalar type; otherwise the mapped
    // text is used directly, so Int gives "type" : "integer", "format" : "int32".
    if (ip.listable) {
            s"""
         | "type" : "array",
         | "items" : {
         |   ${swaggerTypeMap.get(ip.typeName).get} ${ip.name.toLowerCase match {case "password" => ", \"format\" : \"password\"  " case _ => ""}}
         | }
       """.stripMargin
    } else {
      s"""${swaggerTypeMap.get(ip typeName).get} ${ip.name.toLowerCase match {case "password" => ", \"format\" : \"password\"  " case _ => ""}} """
    }
  }

  /**
   * The allowed values are the value names of the data-module enum found by the property's type
   * class name; `.get` throws when no enum matches. A listable property becomes an array of such
   * strings.
   */
  private def generateTypeForEnum(ip: InputPropertyNode): String = {
    if (ip.listable) {
            s"""
         | "type" : "array",
         | "items" : {
         |   "type" : "string",
              "enum" : [ ${DataModuleReader.getEnumNodeByFqClassName(ip.toGenericPropertyNode.justTypeName).get.enumValueNodes.map("\"" + _.name + "\"").mkString(",")} ]
         |   }
       """.stripMargin
    } else {
            s"""
         |"type" : "string",
         |"enum" : [ ${DataModuleReader.getEnumNodeByFqClassName(ip.toGenericPropertyNode.justTypeName).get.enumValueNodes.map("\"" + _.name + "\"").mkString(",")} ]
       """.stripMargin
    }

  }

  /**
   * A def, so the map is rebuilt on every call; the CalendarDate default is the current date
   * formatted as yyyy-MM-dd at that moment, which puts the generation date into the JSON.
   */
  private def swaggerTypeMap: Map[String, String] = Map(
    "Boolean" -> s""" "type" : "boolean" """,
    "String" -> s""" "type" : "string" """,
    "Int" -> s""" "type" : "integer", "format" : "int32" """,
    "Long" -> s""" "type" : "integer", "format" : "int64" """,
    "BigInt" -> s""" "type" : "integer", "format" : "int64" """,
    "Double" -> s""" "type" : "number", "format" : "double" """,
    "BigDecimal" -> s""" "type" : "number", "format" : "double" """,
    "CalendarDate" -> s""" "type" : "string", "format" : "date", "default" : "${new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date().getTime)}", "description" : "YYYY-MM-DD" """,
    "DateTime" -> s""" "type" : "string", "format" : "date-time" """,
    "JustTime" -> s""" "type" : "string" """,
    "Id" -> s""" "type" : "string" """,
    "Document" -> s""" "type" : "string" """,
    PlayModuleReader.FILE_PART -> s""" "type" : "file" """
  )

}
