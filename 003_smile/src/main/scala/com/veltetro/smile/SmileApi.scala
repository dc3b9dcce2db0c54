/*
 * Finds every file in the application's conf directory whose name ends with "client-api.xml",
 * parses each one into a ClientApiRootNode, and answers lookups about apps, flows, nets, roles and
 * sub-flow references by combining the answers from all of those files. ClientApi passes each
 * query to every root node and concatenates the lists it gets back, or merges them in the case of
 * the role map. The node classes read their attributes and direct child elements once, when they
 * are built, so later lookups only walk in-memory sequences.
 */
package com.veltetro.smile

import com.veltetro.Smile
import java.io.File
import javax.xml.parsers.SAXParserFactory
import xml.{Node, XML}
import scala.xml.{Node => XmlNode}
import scala.collection.immutable.Seq

object ClientApi {

  /**
   * Each stream is read completely by mkString before the finally block closes them all. The
   * streams are closed even when one document fails to parse.
   */
  private lazy val apiRootNodeList = {
    val streams = getFileStreams
    try {
      streams map {
        fis => new ClientApiRootNode(readXml(scala.io.Source.fromInputStream(fis).mkString, "client-api"))
      }
    } finally {
      streams foreach { _.close() }
    }
  }

  private def getFileStreams: List[java.io.InputStream] = {
    // Files are matched only by name suffix, so "client-api.xml" and "billing-client-api.xml" both
    // load, and in the order that listFiles returns them.
    val confDir = new File(Smile.appPath + "/conf")
    confDir.listFiles.filter(_.getName.endsWith("client-api.xml")).toList map { file => new java.io.FileInputStream(file) }
  }

  private def readXml(xmlString: String, rootString: String): XmlNode = {
    // Any text before the first "<client-api" is cut off, such as a prolog or a leading comment.
    // If that tag is missing, the exception message includes the whole file text.
    val index = xmlString.indexOf("<" + rootString)
    if (index == -1) throw new RuntimeException("root element :" + rootString + " is not found in :" + xmlString)
    // external entities and external DTDs are not loaded
    val parserFactory = SAXParserFactory.newInstance()
    parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    XML.withSAXParser(parserFactory.newSAXParser()).loadString(xmlString.substring(index))
  }

  /**
   * This is a strict val, so first touching ClientApi loads and parses every matching file right
   * away.
   */
  val getServerAppIds: List[String] = apiRootNodeList flatMap {
    _.getServerAppIds
  }

  val getClientAppIds: List[String] = apiRootNodeList flatMap {
    _.getClientAppIds
  }

  /**
   * Server ids come before client ids. An id declared in several files appears once for each file.
   */
  val getAllAppIds: List[String] = getServerAppIds ++ getClientAppIds

  def getAllRolesByAppId(appId: String): List[String] = {
    apiRootNodeList flatMap {
      _.getAllRolesByAppId(appId)
    }
  }

  lazy val getAllFqFlowNames: List[String] = apiRootNodeList flatMap {
    _.getAllFqFlowNames
  }

  def getAllRolesByFqFlowName(fqFlowName: String): List[String] = {
    apiRootNodeList flatMap {
      _.getAllRolesByFqFlowName(fqFlowName)
    }
  }

  def getAllFqSubFlowNames(fqFlowName: String): List[String] = {
    apiRootNodeList flatMap {
      _.getAllFqSubFlowNames(fqFlowName)
    }
  }

  def getAllFlowTaskListForFlow(fqFlowName: String): List[(String, String)] = {
    apiRootNodeList flatMap {
      _.getAllFlowTaskListForFlow(fqFlowName)
    }
  }

  def getAllFlowTaskListForNet(fqFlowName: String, netName: String): List[(String, String)] = {
    apiRootNodeList flatMap {
      _.getAllFlowTaskListForNet(fqFlowName, netName)
    }
  }

  def getNetNameList(fqFlowName: String): List[String] = {
    apiRootNodeList flatMap {
      _.getNetNameList(fqFlowName)
    }
  }

  /**
   * Merging with ++ lets a net name from a later file replace the earlier file's role list
   * entirely; the two lists are not combined.
   */
  def getNetAllRoleMapByFqFlowName(fqFlowName: String): Map[String, List[String]] = {
    (Map.empty[String, List[String]] /: apiRootNodeList) {
      (ret, rootNode) => ret ++ rootNode.getNetAllRoleMapByFqFlowName(fqFlowName)
    }
  }
}

class ClientApiRootNode(node: Node) {

  /**
   * The \ operator selects only direct children of the root element.
   */
  val appNodes = (node \ "app") map {
    new ApiAppNode(_)
  }
  val flowNodes = (node \ "flow") map {
    new ApiFlowNode(_)
  }

  val getServerAppIds = appNodes filterNot {
    _.client
  } map {
    _.id
  } toList

  val getClientAppIds = appNodes filter {
    _.client
  } map {
    _.id
  } toList

  /**
   * find picks the first app with that id in this file. Other apps with the same id are ignored.
   */
  def getAllRolesByAppId(appId: String): List[String] = {
    appNodes find {
      _.id == appId
    } toList match {
      case appNode :: _ => appNode.roleNames toList
      case _ => Nil
    }
  }

  val getAllFqFlowNames: List[String] = flowNodes map {
    _.fqName
  } toList

  def getAllRolesByFqFlowName(fqFlowName: String): List[String] = {
    flowNodes find {
      _.fqName == fqFlowName
    } toList match {
      case flowNode :: _ => flowNode.roleNames toList
      case _ => Nil
    }
  }

  /**
   * The trailing map runs on the result of the whole match and keeps the sub-flow fqName from each
   * (task-name, fqName) pair.
   */
  def getAllFqSubFlowNames(fqFlowName: String): List[String] = {
    flowNodes find {
      _.fqName == fqFlowName
    } toList match {
      case flowNode :: _ => flowNode.flowTaskNameSubFlowNamePairList toList
      case _ => Nil
    }
  } map {
    _._2
  }

  def getAllFlowTaskListForFlow(fqFlowName: String): List[(String, String)] = {
    flowNodes find {
      _.fqName == fqFlowName
    } toList match {
      case flowNode :: _ => flowNode.flowTaskNameSubFlowNamePairList toList
      case _ => Nil
    }
  }

  /**
   * The lookup returns Nil when either the flow or the net is not found. Only the first match at
   * each level is used.
   */
  def getAllFlowTaskListForNet(fqFlowName: String, netName: String): List[(String, String)] = {
    flowNodes find {
      _.fqName == fqFlowName
    } toList match {
      case flowNode :: _ => {
        flowNode.netNodes find {
          _.name == netName
        } toList match {
          case netNode :: _ => netNode.flowTaskNameSubFlowNamePairList toList
          case _ => Nil
        }
      }
      case _ => Nil
    }
  }

  def getNetNameList(fqFlowName: String): List[String] = {
    flowNodes find {
      _.fqName == fqFlowName
    } toList match {
      case flowNode :: _ => flowNode.netNodes map {
        _.name
      } toList
      case _ => Nil
    }
  }

  /**
   * If a flow has two nets with the same name, toMap keeps the roles of the last one.
   */
  def getNetAllRoleMapByFqFlowName(fqFlowName: String): Map[String, List[String]] = {
    flowNodes find {
      _.fqName == fqFlowName
    } toList match {
      case flowNode :: _ => flowNode.netNodes map {
        netNode => netNode.name -> (netNode.roleNames toList)
      } toMap
      case _ => Map.empty
    }
  }
}

class ApiAppNode(node: Node) {
  val id = (node \ "@id") text
  /**
   * The value counts as true only when the trimmed attribute is exactly "true", and the check is
   * case-sensitive. If the attribute is missing, the text is "", so the app is treated as a server
   * app.
   */
  val client = ((node \ "@client") text).trim == "true"
  val roleNames: Seq[String] = { (node \ "role") map { childNode => (childNode \ "@name") text } }
}

class ApiFlowNode(node: Node) {
  val moduleId = (node \ "@moduleId") text
  val fqName = (node \ "@fqName") text
  val roleNames: Seq[String] = { (node \ "role") map { childNode => (childNode \ "@name") text } }
  val netNodes: Seq[ApiFlowNetNode] = { (node \ "net") map {new ApiFlowNetNode(_)}}
  /**
   * Each direct sub-flow-ref child becomes one pair of (task-name, fqName). A missing attribute
   * becomes "".
   */
  val flowTaskNameSubFlowNamePairList: Seq[(String, String)] = {
    (node \ "sub-flow-ref") map {
      childNode => ((childNode \ "@task-name") text, (childNode \ "@fqName") text)
    }
  }
}

/**
 * Holds the same role and sub-flow-ref data as ApiFlowNode, but for a single net, which is keyed
 * by its name attribute.
 */
class ApiFlowNetNode(node: Node) {
  val name = (node \ "@name") text
  val roleNames: Seq[String] = { (node \ "role") map { childNode => (childNode \ "@name") text } }
  val flowTaskNameSubFlowNamePairList: Seq[(String, String)] = {
    (node \ "sub-flow-ref") map {
      childNode => ((childNode \ "@task-name") text, (childNode \ "@fqName") text)
    }
  }
}
