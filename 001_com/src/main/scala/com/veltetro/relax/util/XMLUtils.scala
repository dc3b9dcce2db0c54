/*
 * Loads XML from a file or a string into a scala.xml Node, first cutting away all text before the
 * first "<" plus the given root name. It throws when that prefix is absent.
 */
package com.veltetro.relax.util

import scala.xml._
import java.io.File
import javax.xml.parsers.SAXParserFactory
import sbt.IO

object XMLUtils {
  def readXml(file: File, rootString: String): Node = {
    val xmlString = IO.read(file)
    readXml(xmlString, rootString)
  }

  def readXml(xmlString: String, rootString: String): Node = {
    // A plain text search, so root "cfg" also matches "<cfgs". Anything earlier, such as an XML
    // declaration or a leading comment, is discarded.
    val index = xmlString.indexOf("<" + rootString)
    if (index == -1)
      throw new RuntimeException("root element :" + rootString + " is not found in :" + xmlString)
    // parser that does not resolve external entities or DTDs
    val factory = SAXParserFactory.newInstance()
    factory.setNamespaceAware(false)
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    // A new factory and parser are built on every call.
    XML.withSAXParser(factory.newSAXParser()).loadString(xmlString.substring(index))
  }
}
