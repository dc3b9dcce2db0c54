/*
 * Loads per-app privilege definitions from every *.privilege.xml file in a privilege directory and
 * exposes app ids and role names. The file list is parsed lazily into AppPrivilegeNode values. The
 * id vals are strict, so first use of the object triggers that load.
 */
package com.veltetro.smile.privilege

import com.veltetro.Smile
import scala.xml.Node
import java.io.File
import javax.xml.parsers.SAXParserFactory
import com.veltetro.smile.util.FileUtils

object PrivilegeApi {
  lazy val appPrivilegeNodeList = {    
    val privilegePathParent = Smile.conf.getString("smile.privilege.parent.dir") match {
    	// A relative setting is resolved against the application path, so "cfg" becomes appPath +
    	// "/cfg".
    	case Some(x) if (!x.startsWith("/")) => Smile.appPath + "/" + x
    	case Some(x) => x
    	case None => Smile.appPath + "/conf"
    }
    
    val privilegePath = new File(privilegePathParent + "/privilege")
    
    //list *.privilege.xml files
    val appFileList = if (privilegePath.exists) 
      (privilegePath.listFiles.filter { (file) => file.getName.endsWith(".privilege.xml") })
    else
      // A missing directory gives no nodes, so every id list is empty.
      Array[File]() 
    val xmlContentList = appFileList map (FileUtils.getContent(_))
    val apiAppNodeList = (xmlContentList map (readXml(_, "app")) toList)
    apiAppNodeList map (new AppPrivilegeNode(_))
  }

  private def readXml(xmlString: String, rootString: String): Node = {
	/**
	 * Text before the first "<app" is dropped before parsing. If the tag is absent, an exception
	 * aborts the whole load.
	 */
	val index = xmlString indexOf("<" + rootString)
	if (index == -1)
		throw new RuntimeException("root element :" + rootString + " is not found in :" + xmlString)
	  
	// parser that does not resolve external entities or DTDs
	val factory = SAXParserFactory.newInstance()
	factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
	factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
	factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
	scala.xml.XML.withSAXParser(factory.newSAXParser()).loadString(xmlString.substring(index))
  }
  
  val getServerAppIds = appPrivilegeNodeList filterNot (_.client) map (_.id)
  val getClientAppIds = appPrivilegeNodeList filter(_.client) map (_.id)
  val getAllAppIds = getServerAppIds ++ getClientAppIds
  // Takes only the first app with a matching id; an unknown id yields an empty list.
  def getAllRolesByAppId(appId: String) = (appPrivilegeNodeList find (_.id == appId)).toList flatMap {
   	app => app.roleNames map (role => role)
  }
}

class AppPrivilegeNode(node: Node) {
  val id = (node \ "@id").text
  /**
   * Only an attribute equal to "true" after trimming marks a client app; an absent attribute means
   * server.
   */
  val client = (node \ "@client").text.trim == "true"
  val roleNames = node \ "role" map ((childNode) => (childNode \ "@name").text)
}
