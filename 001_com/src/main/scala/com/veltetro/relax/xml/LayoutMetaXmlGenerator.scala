/*
 * Builds a json-simple JSONObject from layout metadata and authentication data. toMetaMap first
 * writes an authenticated flag and the role list, then copies every member of each meta element's
 * object into the same map. getValue turns each MValue variant into a Java value and recurses into
 * arrays and objects. Entries are written through a raw java.util.Map view of the JSONObject.
 */
package com.veltetro.relax.xml

import com.veltetro.kview.kview.{Auth, LayoutMeta, MMember, MObject, MValue}

object LayoutMetaXmlGenerator {

  import scala.collection.JavaConverters._

  type JavaMap = java.util.Map[String, Object]
  type JavaList = java.util.List[Object]

  import org.json.simple.{JSONArray, JSONObject}

  def toMetaMap(layoutMeta: LayoutMeta, auth: Auth): JSONObject = {
    val ret = new JSONObject()
    val ret1 = ret.asInstanceOf[JavaMap]

    if (auth != null) {
      ret1.put("authenticated", java.lang.Boolean.TRUE)
      // The "roles" key is written only when at least one role reference exists.
      if (auth.getRoleRefList().asScala.nonEmpty) {
        val arr = new JSONArray().asInstanceOf[JavaList]
        auth.getRoleRefList().asScala.foreach(roleRef => {
          // A role with no value is listed by its name.
          val value = if (roleRef.getValue() == null) {
            roleRef.getName()
          } else {
            roleRef.getValue()
          }
          arr.add(value)
        })
        ret1.put("roles", arr);
      }
    }
    // A null layout gives just the authentication entries, or an empty object when auth is also
    // null.
    if (layoutMeta == null) {
      return ret;
    }

    layoutMeta.getMetaElementList().asScala.foreach(meta => {
      // only MetaObject is supported for now
      meta.getMo().getMembers().asScala.foreach(member => {
        // Map put semantics apply, so a later member with the same key, including "authenticated"
        // or "roles", overwrites the earlier entry.
        ret1.put(member.getKey(), getValue(member.getValue()))
      })
    })

    ret
  }

  private def getValue(value: MValue): Object = {
    if (value.getBoo() != null) {
      return new java.lang.Boolean(value.getBoo())
    }
    if (value.getString() != null) {
      return value.getString()
    }
    // A number is stored as a Double when its text contains a dot, and as a Long otherwise; for
    // example "3.5" becomes a Double and "42" a Long.
    if (value.getNum() != null && value.getNum().contains('.')) {
      return new java.lang.Double(value.getNum())
    }
    if (value.getNum() != null) {
      return new java.lang.Long(value.getNum())
    }
    if (value.getNul() != null) {
      return null
    }
    if (value.getArray() != null) {
      val ret = new JSONArray().asInstanceOf[JavaList]
      value.getArray().getValues().asScala.foreach(v => ret.add(getValue(v)))
      return ret
    }
    // When no other variant is set, the value is treated as a nested object.
    toJSONObject(value.getO())
  }

  def toJSONObject(jsonObject: MObject): JSONObject = {
    val ret: JSONObject = new JSONObject()
    val ret1 = ret.asInstanceOf[JavaMap]
    jsonObject.getMembers.asScala.foreach(member => {
      // Members are merged one after another, so a repeated key keeps the value of the last
      // member.
      ret1.putAll(toJSONObject(member).asInstanceOf[JavaMap])
    })
    ret
  }

  def toJSONObject(member: MMember): JSONObject = {
    val ret: JSONObject = new JSONObject()
    val ret1 = ret.asInstanceOf[JavaMap]

    // Unlike getValue, this converts the member's value to its string form, while a null value
    // stays null.
    ret1.put(member.getKey, Option(getValue(member.getValue)).map(_.toString).orNull)

    ret
  }

}
