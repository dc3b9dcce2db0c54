package com.veltetro.smile.utils

import play.api.libs.json._

import scala.collection.mutable
import scala.collection.mutable.ListBuffer

object MapUtil {
  /**
    * Example: `phone`
    */
  val PrimitiveRegEx = "^([^\\[\\]]*)$".r

  /**
    * Example: `phone[11]`
    */
  val PrimitiveListRegEx = "^(.*)\\[([0-9]+)\\]$".r

  /**
    * Example: `address.city`
    */
  val CompositeRegEx = "^(.*?)\\.(.*)$".r

  /**
    * Example: `items[11].amount`
    */
  val CompositeListRegEx = "^(.*?)\\[([0-9]+)\\]\\.(.*)$".r

  /**
    * Turns Scala Map to equivalent Json Object
    *
    * @param map The data Map for translation to Json Object
    * @return the Json Object
    */
  def toJson(map: Map[String, Any]): JsObject = {
    val elements = map.map {
      case (name: String, text: String) => name -> JsString(text)
      case (name: String, list: List[Any]) => name -> toJson(list)
      case (name: String, map: Map[String, Any]) => name -> toJson(map)
      case (name: String, null) => name -> JsNull
      case _ => ???
    }

    JsObject(elements.toSeq)
  }

  private def toJson(list: List[Any]): JsValue = {
    val elements = list.toSeq.map {
      case text: String => JsString(text)
      case map: Map[String, Any] => toJson(map)
      case null => JsNull
    }

    JsArray(elements)
  }

  /**
    * Flattens a hierarchical [[Map]] by recursively concatenating keys of nested maps
    * and indexing lists.
    *
    * e.g.
    *
    * `Map("a" -> Map("b" -> "B"))` will produce `Map("a.b" -> "B")`
    *
    * `Map("a" -> List("X", "Y"))` will produce `Map("a[0]" -> "X", "a[1]" -> "Y")`
    *
    * Note: This flattening is not symmetric: the result of `unflatten` function will not necessarily produce the original `Map`.
    *
    * @param map The `Map` to flatten
    * @return The flattened `Map`
    */
  def flatten(map: Map[String, Any]): Map[String, Any] = {
    val ret = mutable.Map.empty[String, Any]

    def addPrefixToKeys(map: Map[String, Any], prefix: String): Map[String, Any] =
      map.map { case (key, value) => (prefix.trim + "." + key.trim, value) }

    for ((key, value) <- map) {
      value match {
        case mapValue: Map[String, Any] => ret ++= addPrefixToKeys(
          flatten(mapValue), key)

        case listValue: List[Any] =>
          // Nothing is added if the list is empty or only contains `null`s.
          val firstValue = listValue.find(_ != null)
          if (firstValue.isDefined) {
            firstValue.get match {
              case _: Map[String, Any] =>
                for ((mapElement, i) <- listValue.zipWithIndex if mapElement != null)
                  ret ++= addPrefixToKeys(
                    flatten(mapElement.asInstanceOf[Map[String, Any]]), s"$key[$i] ")

              case _: AnyRef =>
                for ((primitive, i) <- listValue.zipWithIndex if primitive != null)
                  ret += s"$key[$i]" -> primitive
            }
          }

        case primitiveValue => ret += key -> primitiveValue
      }
    }

    ret.toMap
  }

  /**
    * Unflattens the Map by interpreting keys as expressions describing the
    * hierarchical structure with the simple Map at the end.
    *
    * e.g.
    *
    * `Map("a" -> "A", "b.c" -> "C")` will produce `Map("a" -> "A", "b" -> Map("c" -> "C"))`
    *
    * `Map("a[0]" -> "A", "a[1]" -> "AA")` will produce `Map("a" -> List("A", "AA"))`
    *
    * Note: This unflatten function is not symmetric for the general `Map`.
    * The only guarantee is symmetry concerning map produced by `flatten` function.
    *
    * Keys that don't match any expected pattern are ignored.
    *
    * @param map The [[Map]] to unflatten
    * @return The unflattened [[Map]]
    */
  def unflatten(map: Map[String, Any]): Map[String, Any] = {
    val ret = mutable.Map.empty[String, Any]

    val primitives = ListBuffer.empty[Primitive]
    val primitiveLists = ListBuffer.empty[PrimitiveList]
    val composites = ListBuffer.empty[Composite]
    val compositeLists = ListBuffer.empty[CompositeList]

    map.foreach { case (key, value) =>
      // Detect special characters for selective matching
      val dotIndex = key.indexOf('.')
      val dotPresent = dotIndex > -1
      val leftSquareIndex = key.indexOf('[')
      val leftSquarePresent = leftSquareIndex > -1

      // We use this knowledge to decide what kind of matching to use
      // (worst case all four regular expressions)
      val tryPrimitive = !dotPresent && !leftSquarePresent
      val tryPrimitiveList = !dotPresent && leftSquarePresent
      val tryComposite = (dotPresent && !leftSquarePresent) || (dotIndex < leftSquareIndex)
      val tryCompositeList = leftSquareIndex < dotIndex

      // The matching
      key match {
        case CompositeListRegEx(_name, _number, _subExpression) if tryCompositeList =>
          compositeLists += CompositeList(_name, _number.toInt, _subExpression, value)

        case CompositeRegEx(_name, _subExpression) if tryComposite =>
          composites += Composite(_name, _subExpression, value)

        case PrimitiveListRegEx(_name, _number) if tryPrimitiveList =>
          primitiveLists += PrimitiveList(_name, _number.toInt, value)

        case PrimitiveRegEx(_name) if tryPrimitive =>
          primitives += Primitive(_name, value)

        case _ =>
      }
    }

    // First, we handle primitive ones
    primitives.foreach { case Primitive(name, value) => ret += name -> value }

    // Second, primitive lists
    primitiveLists.groupBy(_.name).foreach {
      case (key: String, value: ListBuffer[PrimitiveList]) => ret += key -> createPrimitiveValueList(value.toList)
    }

    // Third, composite ones
    composites.groupBy(_.name).foreach {
      case (key: String, value: ListBuffer[Composite]) => ret += key -> createCompositeValueMap(value.toList)
    }

    // Forth, and finally the most complex composite list
    compositeLists.groupBy(_.name).foreach {
      case (key: String, value: ListBuffer[CompositeList]) => ret += key -> createCompositeValueList(value.toList)
    }

    ret.toMap
  }

  private def createPrimitiveValueList(list: List[PrimitiveList]): List[Any] = {
    val max = list.map(_.number).max

    0.to(max).map(i => list.find(_.number == i).map(_.value).orNull).toList
  }

  private def createCompositeValueMap(list: List[Composite]): Map[String, Any] = {
    val rawMap = list.map(entry => entry.subExpression -> entry.value).toMap

    unflatten(rawMap)
  }

  private def createCompositeValueList(list: List[CompositeList]): List[Any] = {
    val max = list.map(_.number).max

    0.to(max).map(i => unflatten(list.filter(_.number == i).map(entry => entry.subExpression -> entry.value).toMap)).toList
  }

  private case class Primitive(name: String, value: Any)

  private case class Composite(name: String, subExpression: String, value: Any)

  private case class PrimitiveList(name: String, number: Int, value: Any)

  private case class CompositeList(name: String, number: Int, subExpression: String, value: Any)
}
