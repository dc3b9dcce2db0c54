/*
 * Builds JSON text that describes a model property once for each of its decorators, using
 * json-simple maps filled in layers. toDecoratorMap starts from standardJsonObject, which holds
 * the name, title, flags, type and enum options. It then merges defaultJsonObject and
 * toDecoratorJSONObject on top, so keys added later overwrite earlier ones. The toJSONObject and
 * getValue overloads walk model JSON trees from the kview and kviewads packages recursively and
 * flatten each object's members into a single map. Every call builds fresh maps, and no state is
 * shared between calls.
 */
package com.veltetro.relax.xml

import com.veltetro.Relax.RichString
import com.veltetro.kview.kview.Decorator
import com.veltetro.kviewads.kviewads._
import org.json.simple.{JSONArray, JSONObject}

import scala.collection.JavaConverters._

object DecoratorXmlGenerator {

  // json-simple exposes raw collection types, so entries are added through these typed views
  type JavaMap = java.util.Map[String, Object]
  type JavaList = java.util.List[Object]

  /**
   * The result maps each decorator name to a JSON string. If two property decorators resolve to
   * the same name, the later one replaces the earlier entry. The merge order gives precedence
   * standard fields < decorator defaults < property-specific entries, so a default element holding
   * "required": false overrides the computed true.
   */
  def toDecoratorMap(property: Property): Map[String, String] = {

    val ret = scala.collection.mutable.Map[String, String]()

    for {
      propertyDecorator <- property.getDecoratorList.asScala
    } {
      // When the property decorator names no decorator, the decorator of the containing Data is
      // used. The cast throws if the container is not a Data.
      val decorator: Decorator = if (propertyDecorator.getDecorator != null) propertyDecorator.getDecorator
      else property.eContainer().asInstanceOf[Data].getDecorator

      val json: JSONObject = standardJsonObject(property)
      val jsonMap = json.asInstanceOf[JavaMap]
      jsonMap.putAll(defaultJsonObject(decorator, getType(property)).asInstanceOf[JavaMap])
      jsonMap.putAll(toDecoratorJSONObject(propertyDecorator).asInstanceOf[JavaMap])

      ret.put(decorator.getName, json.toJSONString)
    }

    ret.toMap
  }

  /**
   * A reference to a Data gives "data" and a reference to an Enum gives "enum". Without a
   * reference, the primitive's toString is used.
   */
  private def getType(property: Property) = {
    val pECTypeDecl = property.getType

    if (pECTypeDecl.getDataEnumRef != null && pECTypeDecl.getDataEnumRef.getData.isInstanceOf[Data]) "data"
    else if (pECTypeDecl.getDataEnumRef != null && pECTypeDecl.getDataEnumRef.getData.isInstanceOf[Enum]) "enum"
    else pECTypeDecl.getPrimitive.toString
  }

  /**
   * Non-enum types get an empty array. For an enum, the default value comes first, or the first
   * listed value if there is no default, and head throws on an empty list. The remaining values
   * follow in declared order, with any value named like the default skipped. For values A, B, C
   * with default B, the order is B, A, C.
   */
  private def getOptions(property: Property): JSONArray = {
    val ret = new JSONArray()

    val pECTypeDecl = property.getType

    if (pECTypeDecl.getDataEnumRef != null && pECTypeDecl.getDataEnumRef.getData.isInstanceOf[Enum]) {
      val ret1 = ret.asInstanceOf[JavaList]
      val data = pECTypeDecl.getDataEnumRef.getData.asInstanceOf[Enum]
      val defaultOne = if (data.getDefaultValue == null) data.getValueList.asScala.head else data.getDefaultValue
      val obj = new JSONObject().asInstanceOf[JavaMap]
      obj.put("id", defaultOne.getName)
      // An option's value falls back to its name when no explicit value is given.
      val value = if (defaultOne.getValue == null) defaultOne.getName else defaultOne.getValue
      obj.put("value", value)
      ret1.add(obj)

      for (it <- data.getValueList.asScala.filterNot(x => x.getName == defaultOne.getName)) {
        val obj = new JSONObject().asInstanceOf[JavaMap]
        obj.put("id", it.getName)
        val value = if (it.getValue == null) it.getName else it.getValue
        obj.put("value", value)
        ret1.add(obj)
      }
    }

    ret
  }

  def standardJsonObject(property: Property): JSONObject = {
    val ret = new JSONObject()
    val ret1 = ret.asInstanceOf[JavaMap]
    ret1.put("name", property.getName)
    val title = property.getName.capToSpace.split(' ').map(_.capitalize).mkString(" ")
    ret1.put("title", title)
    // A starred type is optional and marked multiple, and a question-mark type is optional. Only a
    // plain type counts as required.
    val required: Boolean = !property.getType.isStar() && !property.getType.isQuestion()
    ret1.put("required", new java.lang.Boolean(required))
    ret1.put("multiple", new java.lang.Boolean(property.getType.isStar()))
    ret1.put("type", getType(property))
    ret1.put("options", getOptions(property))

    ret
  }

  def defaultJsonObject(decorator: Decorator, forType: String): JSONObject = {
    val ret = new JSONObject()
    val ret1 = ret.asInstanceOf[JavaMap]

    // The untyped default element is applied first and the element matching forType second, so
    // type-specific keys win. find uses only the first match of each kind.
    for (decoElement <- decorator.getDecoElementList.asScala.find(x => x.isD && x.getType == null))
      ret1.putAll(toJSONObject(decoElement).asInstanceOf[JavaMap])
    for (decoElement <- decorator.getDecoElementList.asScala.find(x => x.isD && x.getType == forType))
      ret1.putAll(toJSONObject(decoElement).asInstanceOf[JavaMap])

    ret
  }

  def toDecoratorJSONObject(propertyDecorator: PropertyDecorator): JSONObject = {
    // An inline JSON object takes precedence over the referenced elements. Referenced elements are
    // merged in list order, so later ones override shared keys.
    if (propertyDecorator.getJsonObject != null) toJSONObject(propertyDecorator.getJsonObject)
    else {
      val ret = new JSONObject()
      val ret1 = ret.asInstanceOf[JavaMap]
      for {
        decoElement <- propertyDecorator.getDecoRefList.asScala.map(x => x.getDecoElement)
      } ret1.putAll(toJSONObject(decoElement).asInstanceOf[JavaMap])

      ret
    }
  }

  /**
   * Entries are keyed by element name, and a duplicate name keeps the last element.
   */
  def toJsonMap(decorator: Decorator): Map[String, JSONObject] = {
    val ret = scala.collection.mutable.Map[String, JSONObject]()

    for {
      decoElement <- decorator.getDecoElementList.asScala
    } ret.put(decoElement.getName, toJSONObject(decoElement))

    ret.toMap
  }

  /**
   * Each member produces a small map that is merged into one flat object, so a repeated key keeps
   * the last member's value.
   */
  def toJSONObject(jsonObject: com.veltetro.kview.kview.JsonObject): JSONObject = {
    val ret = new JSONObject()
    val ret1 = ret.asInstanceOf[JavaMap]

    for {
      member <- jsonObject.getMembers.asScala
    } ret1.putAll(toJSONObject(member).asInstanceOf[JavaMap])

    ret
  }

  def toJSONObject(jsonObject: JsonObject): JSONObject = {
    val ret = new JSONObject()
    val ret1 = ret.asInstanceOf[JavaMap]

    for {
      member <- jsonObject.getMembers.asScala
    } ret1.putAll(toJSONObject(member).asInstanceOf[JavaMap])

    ret
  }

  def toJSONObject(decoElement: com.veltetro.kview.kview.DecoElement): JSONObject = {
    toJSONObject(decoElement.getJsonObject)
  }

  def toJSONObject(member: com.veltetro.kview.kview.Member): JSONObject = {
    val ret = new JSONObject()
    val ret1 = ret.asInstanceOf[JavaMap]

    // A member that references a deco element splices all of that element's entries in at this
    // level rather than under a key of its own.
    if (member.getDecoElementRef != null) ret1.putAll(toJSONObject(member.getDecoElementRef.getDecoElement).asInstanceOf[JavaMap])
    else ret1.put(member.getKey, getValue(member.getValue))

    ret
  }

  def toJSONObject(member: com.veltetro.kviewads.kviewads.Member): JSONObject = {
    val ret = new JSONObject()
    val ret1 = ret.asInstanceOf[JavaMap]

    if (member.getDecoElementRef != null) ret1.putAll(toJSONObject(member.getDecoElementRef.getDecoElement).asInstanceOf[JavaMap])
    else ret1.put(member.getKey, getValue(member.getValue))

    ret
  }

  /**
   * Checks run in a fixed order: boolean, string, number, null, array, then object. A number text
   * containing '.' becomes a Double, so "3.5" gives 3.5, while "3" gives Long 3. A nul value
   * stores a Java null.
   */
  def getValue(value: com.veltetro.kview.kview.Value): Object = {
    if (value.getBoo != null) new java.lang.Boolean(value.getBoo)
    else if (value.getString != null) value.getString
    else if (value.getNum != null && value.getNum.contains('.')) new java.lang.Double(value.getNum)
    else if (value.getNum != null) new java.lang.Long(value.getNum)
    else if (value.getNul != null) null
    else if (value.getArray != null) {
      val ret = new JSONArray().asInstanceOf[JavaList]
      for (value <- value.getArray.getValues.asScala) {
        ret.add(getValue(value))
      }
      ret
    }
    else toJSONObject(value.getJsonObject)
  }

  /**
   * Mirrors the kview conversion for kviewads values, with the same check order and number
   * handling.
   */
  def getValue(value: com.veltetro.kviewads.kviewads.Value): Object = {
    if (value.getBoo != null) new java.lang.Boolean(value.getBoo)
    else if (value.getString != null) value.getString
    else if (value.getNum != null && value.getNum.contains('.')) new java.lang.Double(value.getNum)
    else if (value.getNum != null) new java.lang.Long(value.getNum)
    else if (value.getNul != null) null
    else if (value.getArray != null) {
      val ret = new JSONArray().asInstanceOf[JavaList]
      for (value <- value.getArray.getValues.asScala) {
        ret.add(getValue(value))
      }
      ret
    }
    else toJSONObject(value.getJsonObject)
  }

}
