/*
 * Derives two lazily cached values from a node's property list: whether any property is of File
 * type, and a JSON "properties" block for each decorator name.
 */
package com.veltetro.relax.reader.view

import scala.collection.JavaConverters._
import scala.beans.BeanProperty

case class ClientDataNode(
                           @BeanProperty name: String,
                           @BeanProperty clientPropertyNodeList: java.util.List[ClientPropertyNode]) {

  @BeanProperty lazy val formDataToBeGenerated: Boolean = clientPropertyNodeList.asScala.exists(x => {
    x.justDataType == "File";
  })

  // decorator name -> JSON "properties" block of every property carrying that decorator
  @BeanProperty lazy val decoratorPropertiesJsonMap: java.util.LinkedHashMap[String, String] = {
    var ret = new java.util.LinkedHashMap[String, String]()
    // distinct keeps first-appearance order, so map entries follow the order decorators first
    // occur across properties.
    val decoratorNameList = clientPropertyNodeList.asScala.flatMap(x => x.decoratorList).map(_.name).distinct
    decoratorNameList.foreach(decoName => {
      val pList = clientPropertyNodeList.asScala.filter(p => p.decoratorList.map(d => d.name).contains(decoName))
      // The find cannot come up empty, since pList holds only properties with this decorator; with
      // duplicate names, the first decorator's JSON is used.
      val jsonString = pList.map(p => {
        "\"" + p.name + "\" : " + p.decoratorList.find(dec => dec.name == decoName).get.jsonString
      }).mkString(",\n")

      ret.put(decoName, "\"properties\" : {" + jsonString + "}")
    })

    ret;
  }
}
