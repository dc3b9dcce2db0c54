package com.veltetro.smile.utils

import java.io.InputStream
import java.io.File

import scala.xml.Node

object GeneralUtil {

  /**
   * Sometimes the xml file contains comments
   * It is a hassle to get xml root element right
   * Here we know the name of root element, simply get xml from its name to the end of the file
   */

  def readXml(file: File, rootString: String): Node = {

    val source = scala.io.Source.fromFile(file)
    val xmlString = try source.mkString finally source.close()

    // Everything before the first "<" + rootString is dropped. This also matches a longer tag name
    // sharing that prefix, or an occurrence inside an earlier comment.
    val index = xmlString.indexOf("<" + rootString)

    if (index == -1) {
      // The message embeds the whole file content.
      throw new RuntimeException("root element :" + rootString + " is not found in :" + xmlString)
    }

    xmlLoader.loadString(xmlString.substring(index))

  }

  def readXmlFromClassPath(resourceXmlName: String, rootString: String): Node = {

    // getResource gives null for a missing resource, so that case fails in fromURL, not with the
    // root-not-found error.
    val xmlURL = getClass().getClassLoader().getResource(resourceXmlName)

    val source = scala.io.Source.fromURL(xmlURL)
    val xmlString = try source.mkString finally source.close()

    val index = xmlString.indexOf("<" + rootString)

    if (index == -1) {
      throw new RuntimeException("root element :" + rootString + " is not found in :" + xmlString)
    }

    xmlLoader.loadString(xmlString.substring(index))

  }

  def readXmlFromInputStream(inputStream: InputStream, rootString: String): Option[Node] = {

    val xmlString = scala.io.Source.fromInputStream(inputStream).mkString

    val index = xmlString.indexOf("<" + rootString)

    // Unlike the other two readers, a missing root yields None instead of throwing.
    if (index == -1) None
    else {
      Some(xmlLoader.loadString(xmlString.substring(index)))
    }

  }

  // parser that does not resolve external entities or external DTDs
  private def xmlLoader = {
    // A new factory and parser are built on each call.
    val factory = javax.xml.parsers.SAXParserFactory.newInstance()
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    scala.xml.XML.withSAXParser(factory.newSAXParser())
  }

}
