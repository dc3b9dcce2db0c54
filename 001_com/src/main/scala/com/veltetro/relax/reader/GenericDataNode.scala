/*
 * Keeps only the property nodes of a few kinds and derives values from them, exposed through bean
 * getters: chunks of the properties, flags, a helper word and a schema text.
 */
package com.veltetro.relax.reader

import com.veltetro.Relax
import scala.beans.BeanProperty
import scala.collection.JavaConverters._
import java.util.{List => JavaList}

case class GenericDataNode(@BeanProperty name: String, providedGenericPropertyNodes: JavaList[GenericPropertyNode]) {

  import Relax._

  private val consideredPec: List[String] = List("primitive", "enum", "composite", "adt", "type-alias")
  /**
   * Properties whose pec is not one of the five listed kinds are dropped, and every derived value
   * uses only the kept ones.
   */
  @BeanProperty lazy val genericPropertyNodes: JavaList[GenericPropertyNode] = (providedGenericPropertyNodes.asScala filter { x => consideredPec contains (x.pec) }).asJava

  // Avoid a trailing group holding a single property
  lazy val groupSize: Int = if (genericPropertyNodes.size % 20 == 1) 19 else 20

  @BeanProperty lazy val propertyMoreThan10: Boolean = genericPropertyNodes.size > groupSize

  /**
   * With 41 properties, 41 % 20 == 1 gives a size of 19, so the chunks hold 19, 19 and 3.
   */
  @BeanProperty lazy val genericPropertyNodesListOfList: JavaList[JavaList[GenericPropertyNode]] = ((genericPropertyNodes.asScala grouped groupSize).toList map { _.asJava }).asJava

  @BeanProperty lazy val propertyPresent: Boolean = genericPropertyNodes.asScala.nonEmpty

  /**
   * Zero properties also yields "apply".
   */
  @BeanProperty lazy val applyOrMap: String = if (genericPropertyNodes.size == 1) "map" else "apply"

  @BeanProperty lazy val schemaDecorator: String = {
    // Each space-separated word of the converted name gets its first letter capitalized.
    val title =  name.capToSpace split (' ') map (_.capitalize) mkString " "
    s""" {
       | "name" : "$name",
       | "title": "$title",
       | "properties": {
       |   ${genericPropertyNodes.asScala.map{_.schemaDecoFragment} mkString ","}
       | }
       | }
     """.stripMargin
  }
}
