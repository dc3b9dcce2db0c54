/*
 * Builds the per-field conditions of a MongoDB query DSL. Each field class is given a query, a
 * result map for filter conditions and an order map. Every condition method records its clause
 * through putResult or put from DslField and QueryBuilder, then hands back that same query cast to
 * DT#Query so calls can chain. Values go through DataConverter.convertCodeToMongo before they are
 * stored. QueryField.distinct is the only method that reads from the database: it runs the
 * driver's distinct under the query's filter and converts each value back with
 * DataConverter.convertMongoToCode.
 */
package com.veltetro.smile.mongo.query

import java.util.regex.Pattern

import com.veltetro.smile.mongo.reader.{CollectionTypes, DataConverter}
import com.veltetro.smile._
import com.veltetro.smile.mongo.query.CollectionUtil._
import org.bson.Document

/**
 * The orderMap it is given is written in place and never replaced, so whoever passed it sees every
 * asc or desc call.
 */
class QueryField[DT <: CollectionTypes, T](query: Query[DT], result: java.util.Map[String, AnyRef], orderMap: java.util.Map[String, AnyRef], fieldKey: String, nullable: Boolean) extends DslField(fieldKey, result) with QueryBuilder {
  import scala.reflect.ClassTag
  import com.mongodb.client.MongoDatabase
  def distinct(db: MongoDatabase)(implicit tag: ClassTag[T]): List[T] = {
    val list = decoded(db.getCollection(query.collectionName).distinct(fieldKey, query.toDocument, classOf[org.bson.BsonValue]).into(new java.util.ArrayList[org.bson.BsonValue]()));
    val ret = collection.mutable.ListBuffer[T]()//start with an empty list which will be returned for emptyList
    list.foreach {el =>
      //convert each element and append to a list
      ret += DataConverter.convertMongoToCode[T](el)
    }
    ret.toList;
  }

  // The raw values in the driver's own types (Integer, Date, ObjectId...), as find gives them: decoded once, as one array.
  private def decoded(values: java.util.List[org.bson.BsonValue]): List[AnyRef] = {
    import scala.collection.JavaConverters._
    // Wraps the list as the array field v of a BsonDocument and decodes the whole document with
    // DocumentCodec, then reads v back in the driver's order. An empty list decodes to an empty
    // array and so gives Nil.
    new org.bson.codecs.DocumentCodec().decode(new org.bson.BsonDocumentReader(new org.bson.BsonDocument("v", new org.bson.BsonArray(values))),
      org.bson.codecs.DecoderContext.builder().build()).get("v", classOf[java.util.List[AnyRef]]).asScala.toList
  }

  /**
   * Equality form: the converted value itself is stored for the field, not an operator map. On a
   * nullable field a null is converted and stored, and MongoDB then matches fields that are null
   * or missing.
   */
  def is(value: T): DT#Query = {
    if(value==null && !nullable) return notExists //convinience behaviour. If field is declares as nullable then null value is searched otherwise field does not exist is searched
    putResult(DataConverter.convertCodeToMongo(value))
    query.asInstanceOf[DT#Query]
  }

  /**
   * The Pattern object is stored as the value, and the driver encodes it as a BSON regular
   * expression.
   */
  def matchesRegEx(pattern: Pattern): DT#Query = {
    putResult(pattern)
    query.asInstanceOf[DT#Query]
  }

  /**
   * Pattern.compile throws PatternSyntaxException on an invalid string, before anything is stored.
   */
  def matchesRegEx(patternString: String): DT#Query = {
    val pattern: Pattern = Pattern.compile(patternString)
    putResult(pattern)
    query.asInstanceOf[DT#Query]
  }

  def matchesRegExIgnoreCase(patternString: String): DT#Query = {
    val pattern: Pattern = Pattern.compile(patternString, Pattern.CASE_INSENSITIVE)
    putResult(pattern)
    query.asInstanceOf[DT#Query]
  }

  /**
   * Comparisons go through put as a one-entry operator map, so lessThan(10) gives {$lt: 10} for
   * this field. The value is converted as in is, with no null special case.
   */
  def lessThan(value: T): DT#Query = {
    put(map("$lt", DataConverter.convertCodeToMongo(value)))
    query.asInstanceOf[DT#Query]
  }

  def greaterThan(value: T): DT#Query = {
    put(map("$gt", DataConverter.convertCodeToMongo(value)))
    query.asInstanceOf[DT#Query]
  }
  
  def lessOrEqual(value: T): DT#Query = {
    put(map("$lte", DataConverter.convertCodeToMongo(value)))
    query.asInstanceOf[DT#Query]
  }

  def greaterOrEqual(value: T): DT#Query = {
    put(map("$gte", DataConverter.convertCodeToMongo(value)))
    query.asInstanceOf[DT#Query]
  }
  
  def not(value: T): DT#Query = {
    put(map("$ne", DataConverter.convertCodeToMongo(value)))
    query.asInstanceOf[DT#Query]
  }
  
  def in(valueList: List[T]): DT#Query = {
    import scala.collection.JavaConverters._
    // A one-element list is rewritten as is, so in(List(5)) stores 5 directly instead of {$in:
    // [5]}, and in(List(null)) on a non-nullable field becomes notExists. An empty list falls
    // through to {$in: []}, which MongoDB matches against no document.
    if(!valueList.isEmpty && valueList.tail.isEmpty) return is(valueList.head)
    put(map("$in", valueList.map(DataConverter.convertCodeToMongo(_)).asJava))
    query.asInstanceOf[DT#Query]
  }
  
  def in(values: T*): DT#Query = {
    in(values.toList)
  }
  
  def notIn(valueList: List[T]): DT#Query = {
    import scala.collection.JavaConverters._
    // There is no single-element shortcut here. An empty list gives {$nin: []}, which excludes
    // nothing.
    put(map("$nin", valueList.map(DataConverter.convertCodeToMongo(_)).asJava))
    query.asInstanceOf[DT#Query]
  }
  
  def notIn(values: T*): DT#Query = {
    notIn(values.toList)
  }
  
  def exists: DT#Query = {
    put(map("$exists", true))
    query.asInstanceOf[DT#Query]
  }
  
  def notExists: DT#Query = {
    put(map("$exists", false))
    query.asInstanceOf[DT#Query]
  }
  
  /**
   * The direction is a java.lang.Double, 1.0 for ascending and -1.0 for descending, stored under
   * key in orderMap rather than result, so sorting never mixes with filter conditions. Calling asc
   * and then desc on one field leaves -1.0, because Map.put replaces the earlier value.
   */
  def asc: DT#Query = {
	orderMap.put(key, new java.lang.Double(1.0))
    query.asInstanceOf[DT#Query]
  }

  def desc: DT#Query = {
	orderMap.put(key, new java.lang.Double(-1.0))
    query.asInstanceOf[DT#Query]
  }

  // Limit and skip are read through from the query; the field keeps no copy.
  def getLimit(): Int = query.getLimit()
  def getSkip(): Int = query.getSkip()
  def order(): java.util.Map[String, AnyRef] = orderMap
  
}

class EnumQueryField[DT <: CollectionTypes, E <:SmileEnum](query: Query[DT], result: java.util.Map[String, AnyRef], orderMap: java.util.Map[String, AnyRef], fieldKey: String, nullable: Boolean) extends QueryField[DT, E](query, result, orderMap, fieldKey, nullable) {
  /**
   * Overload that takes the enum as a string. Unlike the inherited is, a null here is converted
   * and stored instead of being turned into notExists.
   */
  def is(value: String): DT#Query = {
    putResult(DataConverter.convertCodeToMongo(value))
    query.asInstanceOf[DT#Query]
  }
}

class StringQueryField[DT <: CollectionTypes](query: Query[DT], result: java.util.Map[String, AnyRef], orderMap: java.util.Map[String, AnyRef], fieldKey: String, nullable: Boolean) extends QueryField[DT, String](query, result, orderMap, fieldKey, nullable) {
  def startsWith(fragment: String): DT#Query = {
    // Pattern.quote makes the fragment literal. For example, startsWith("a.b") builds ^\Qa.b\E.*$,
    // so the dot matches only a dot.
    val patternString: String = "^" + Pattern.quote(fragment) + ".*$"
    matchesRegEx(patternString)
  }
  
  def startsWithIgnoreCase(fragment: String): DT#Query = {
    val patternString: String = "^" + Pattern.quote(fragment) + ".*$"
    matchesRegExIgnoreCase(patternString)
  }
  
  def endsWith(fragment: String): DT#Query = {
    val patternString: String = "^.*" + Pattern.quote(fragment) + "$"
    matchesRegEx(patternString)
  }
  
  def endsWithIgnoreCase(fragment: String): DT#Query = {
    val patternString: String = "^.*" + Pattern.quote(fragment) + "$"
    matchesRegExIgnoreCase(patternString)
  }
  
  def contains(fragment: String): DT#Query = {
    // Unlike endsWith there is no $ anchor, since the trailing .* already lets anything follow.
    val patternString: String = "^.*" + Pattern.quote(fragment) + ".*"
    matchesRegEx(patternString)
  }
  
  def containsIgnoreCase(fragment: String): DT#Query = {
    val patternString: String = "^.*" + Pattern.quote(fragment) + ".*"
    matchesRegExIgnoreCase(patternString)
  }
  
  def equalsIgnoreCase(fragment: String): DT#Query = {
    // Anchored at both ends around a quoted fragment, so only a whole value that is equal apart
    // from case matches: "abc" matches "ABC" but not "ABCD".
    val patternString: String = "^" + Pattern.quote(fragment) + "$"
    matchesRegExIgnoreCase(patternString)
  }
}

/**
 * These subclasses only fix T, which decides the DataConverter conversions; they change no method.
 */
class JBooleanQueryField[DT <: CollectionTypes](query: Query[DT], result: java.util.Map[String, AnyRef], orderMap: java.util.Map[String, AnyRef], fieldKey: String, nullable: Boolean) extends QueryField[DT, JBoolean](query, result, orderMap, fieldKey, nullable)
class BooleanQueryField[DT <: CollectionTypes](query: Query[DT], result: java.util.Map[String, AnyRef], orderMap: java.util.Map[String, AnyRef], fieldKey: String, nullable: Boolean) extends QueryField[DT, Boolean](query, result, orderMap, fieldKey, nullable)
/**
 * before and after are strict: they reuse lessThan and greaterThan on the Id.
 */
class IdQueryField[DT <: CollectionTypes](query: Query[DT], result: java.util.Map[String, AnyRef], orderMap: java.util.Map[String, AnyRef], fieldKey: String, nullable: Boolean) extends QueryField[DT, Id](query, result, orderMap, fieldKey, nullable) {
  def before(value: Id): DT#Query = lessThan(value)
  def after(value: Id): DT#Query = greaterThan(value)
}
class IntQueryField[DT <: CollectionTypes](query: Query[DT], result: java.util.Map[String, AnyRef], orderMap: java.util.Map[String, AnyRef], fieldKey: String, nullable: Boolean) extends QueryField[DT, Int](query, result, orderMap, fieldKey, nullable)
class LongQueryField[DT <: CollectionTypes](query: Query[DT], result: java.util.Map[String, AnyRef], orderMap: java.util.Map[String, AnyRef], fieldKey: String, nullable: Boolean) extends QueryField[DT, Long](query, result, orderMap, fieldKey, nullable)
class DoubleQueryField[DT <: CollectionTypes](query: Query[DT], result: java.util.Map[String, AnyRef], orderMap: java.util.Map[String, AnyRef], fieldKey: String, nullable: Boolean) extends QueryField[DT, Double](query, result, orderMap, fieldKey, nullable) {
  /**
   * Matches value within delta, inclusive at both ends: is(2.0, 0.5) puts $gte 1.5 and then $lte
   * 2.5. A negative delta puts the lower bound above the upper one, so nothing matches.
   */
  def is(value: Double, delta: Double): DT#Query = {
    put(map("$gte", new java.lang.Double(value-delta)))
    put(map("$lte", new java.lang.Double(value+delta)))
    query.asInstanceOf[DT#Query]
  }
}
class CalendarDateQueryField[DT <: CollectionTypes](query: Query[DT], result: java.util.Map[String, AnyRef], orderMap: java.util.Map[String, AnyRef], fieldKey: String, nullable: Boolean) extends QueryField[DT, CalendarDate](query, result, orderMap, fieldKey, nullable) {
  def before(value: CalendarDate): DT#Query = lessThan(value)
  def after(value: CalendarDate): DT#Query = greaterThan(value)
  def onOrBefore(value: CalendarDate): DT#Query = lessOrEqual(value)
  def onOrAfter(value: CalendarDate): DT#Query = greaterOrEqual(value)
  /**
   * Half-open range with $gte from and $lt to, so between(d1, d2) and between(d2, d3) share no
   * value. within below includes both interval.start and interval.end.
   */
  def between(from: CalendarDate, to: CalendarDate): DT#Query = {
    put(map("$gte", DataConverter.convertCodeToMongo(from)))
    put(map("$lt", DataConverter.convertCodeToMongo(to)))
    query.asInstanceOf[DT#Query]
  }
  def within(interval: DateInterval): DT#Query = {
    put(map("$gte", DataConverter.convertCodeToMongo(interval.start)))
    put(map("$lte", DataConverter.convertCodeToMongo(interval.end)))
    query.asInstanceOf[DT#Query]
  }
}
class DateTimeQueryField[DT <: CollectionTypes](query: Query[DT], result: java.util.Map[String, AnyRef], orderMap: java.util.Map[String, AnyRef], fieldKey: String, nullable: Boolean) extends QueryField[DT, DateTime](query, result, orderMap, fieldKey, nullable) {
  def before(value: DateTime): DT#Query = lessThan(value)
  def after(value: DateTime): DT#Query = greaterThan(value)
  /**
   * Same half-open rule as CalendarDateQueryField.between: from is included and to is not.
   */
  def between(from: DateTime, to: DateTime): DT#Query = {
    put(map("$gte", DataConverter.convertCodeToMongo(from)))
    put(map("$lt", DataConverter.convertCodeToMongo(to)))
    query.asInstanceOf[DT#Query]
  }
}
class JustTimeQueryField[DT <: CollectionTypes](query: Query[DT], result: java.util.Map[String, AnyRef], orderMap: java.util.Map[String, AnyRef], fieldKey: String, nullable: Boolean) extends QueryField[DT, JustTime](query, result, orderMap, fieldKey, nullable) {
  def before(value: JustTime): DT#Query = lessThan(value)
  def after(value: JustTime): DT#Query = greaterThan(value)
}

/**
 * Does not extend QueryField. It has array-specific conditions of its own and repeats the exists,
 * sort, limit and skip members.
 */
class ListQueryField[DT <: CollectionTypes, T](query: Query[DT], result: java.util.Map[String, AnyRef], orderMap: java.util.Map[String, AnyRef], fieldKey: String, nullable: Boolean) extends DslField(fieldKey, result) with QueryBuilder {
  def isNull: DT#Query = { // list field must distinguish between is NULL and is Empty
    // The cast gives the null a static list type for convertCodeToMongo. The result matches a null
    // field, while isEmpty asks for $size 0.
    putResult(DataConverter.convertCodeToMongo(null.asInstanceOf[java.util.List[String]]))
    query.asInstanceOf[DT#Query]
  }
  
  def containsRegEx(pattern: Pattern): DT#Query = {
    import scala.collection.JavaConverters._
    // $all holding one regex matches a document when at least one array element matches the
    // pattern.
    put(map("$all", List(pattern).asJava))
    query.asInstanceOf[DT#Query]
  }
  
  def matchesRegExIgnoreCase(patternString: String): DT#Query = {
    // The string is quoted, so it is matched literally, and it is unanchored, so any element
    // containing it in any case matches: "a.b" matches the element "xA.By" but not "axb".
    val pattern: Pattern = Pattern.compile(Pattern.quote(patternString), Pattern.CASE_INSENSITIVE)
    containsRegEx(pattern)
  }
  
  def contains(value: T): DT#Query = containsAll(value)
  def containsAll(values: T*): DT#Query = {
    import scala.collection.JavaConverters._
    // Every converted value must be present in the array, in any order; contains(v) is the
    // one-value case.
    put(map("$all", values.toList.map(DataConverter.convertCodeToMongo(_)).asJava))
    query.asInstanceOf[DT#Query]
  }
  
  def isEmpty: DT#Query = size(0)
  /**
   * $size needs an exact count. size(0) is isEmpty and matches only empty arrays, not missing or
   * null fields.
   */
  def size(value: Int): DT#Query = {
    put(map("$size", value))
    query.asInstanceOf[DT#Query]
  }
  
  def in(valueList: List[T]): DT#Query = {
    import scala.collection.JavaConverters._
    // Unlike QueryField.in, there is no single-element shortcut. On an array field, $in matches
    // when any element is in the list.
    put(map("$in", valueList.map(DataConverter.convertCodeToMongo(_)).asJava))
    query.asInstanceOf[DT#Query]
  }

  def notIn(valueList: List[T]): DT#Query = {
    import scala.collection.JavaConverters._
    put(map("$nin", valueList.map(DataConverter.convertCodeToMongo(_)).asJava))
    query.asInstanceOf[DT#Query]
  }

  def nthOne(n :Int, value: T): DT#Query = {
    // Dot path with a zero-based index: key tags and n 2 give tags.2, the third element, compared
    // by equality through the two-argument putResult.
    val mapKey = key + "." + n
    putResult(mapKey, DataConverter.convertCodeToMongo(value))
    query.asInstanceOf[DT#Query]
  }
  
  def exists: DT#Query = {
    put(map("$exists", true))
    query.asInstanceOf[DT#Query]
  }
  
  def notExists: DT#Query = {
    put(map("$exists", false))
    query.asInstanceOf[DT#Query]
  }
  
  def asc: DT#Query = {
    orderMap.put(key, new java.lang.Double(1.0))
    query.asInstanceOf[DT#Query]
  }

  def desc: DT#Query = {
    orderMap.put(key, new java.lang.Double(-1.0))
    query.asInstanceOf[DT#Query]
  }

  def getLimit(): Int = query.getLimit()
  def getSkip(): Int = query.getSkip()
  def order(): java.util.Map[String, AnyRef] = orderMap
  
}


/**
 * Conditions on a single embedded document whose row type is ET#Row.
 */
class EmbeddedQueryField[DT <: CollectionTypes, ET <: CollectionTypes](query: Query[DT], result: java.util.Map[String, AnyRef], orderMap: java.util.Map[String, AnyRef], fieldKey: String, nullable: Boolean) extends DslField(fieldKey, result) with QueryBuilder {
  def is(value: ET#Row): DT#Query = {
    if(value==null && !nullable) notExists //convinience behaviour. If field is declares as nullable then null value is searched otherwise field does not exist is searched
    else {
      putResult(DataConverter.convertCodeToMongo(if (value == null) null else value.toDocument))
      query.asInstanceOf[DT#Query]
    }
  }
  
  def matches(q :ET#Query) : DT#Query = {
    // The sub-query builds its own condition map. That map is stored through prependToKey with key
    // followed by a dot, the MongoDB dot-notation form for reaching into the embedded document.
    val map :java.util.Map[String, AnyRef] = q.build
    putResult(CollectionUtil.prependToKey(key+".", map))
    query.asInstanceOf[DT#Query]
  }
  
  def exists: DT#Query = {
    put(map("$exists", true))
    query.asInstanceOf[DT#Query]
  }

  def notExists: DT#Query = {
    put(map("$exists", false))
    query.asInstanceOf[DT#Query]
  }
  
  def asc: DT#Query = {
    orderMap.put(key, new java.lang.Double(1.0))
    query.asInstanceOf[DT#Query]
  }

  def desc: DT#Query = {
    orderMap.put(key, new java.lang.Double(-1.0))
    query.asInstanceOf[DT#Query]
  }
  
  def getLimit(): Int = query.getLimit()
  def getSkip(): Int = query.getSkip()
  def order(): java.util.Map[String, AnyRef] = orderMap
}

class ListEmbeddedQueryField[DT <: CollectionTypes, ET <: CollectionTypes](query: Query[DT], result: java.util.Map[String, AnyRef], orderMap: java.util.Map[String, AnyRef], fieldKey: String, nullable: Boolean) extends DslField(fieldKey, result) with QueryBuilder {
  /**
   * Stores a plain, unconverted null, unlike ListQueryField.isNull.
   */
  def isNull: DT#Query = { // list field must distinguish between is NULL and is Empty
    putResult(null)
    query.asInstanceOf[DT#Query]
  }
  
  def matchElement(q :ET#Query) : DT#Query = {
    // $elemMatch takes q.build as it is, without the key prefix that matches uses, because its
    // conditions apply to each array element. A single element must satisfy all of them together.
    put(map("$elemMatch", q.build))
    query.asInstanceOf[DT#Query]
  }
  
  def size(value: Int): DT#Query = {
    put(map("$size", value))
    query.asInstanceOf[DT#Query]
  }

  def exists: DT#Query = {
    put(map("$exists", true))
    query.asInstanceOf[DT#Query]
  }
  
  def notExists: DT#Query = {
    put(map("$exists", false))
    query.asInstanceOf[DT#Query]
  }
  
  def asc: DT#Query = {
    orderMap.put(key, new java.lang.Double(1.0))
    query.asInstanceOf[DT#Query]
  }

  def desc: DT#Query = {
    orderMap.put(key, new java.lang.Double(-1.0))
    query.asInstanceOf[DT#Query]
  }

  def getLimit(): Int = query.getLimit()
  def getSkip(): Int = query.getSkip()
  def order(): java.util.Map[String, AnyRef] = orderMap
}

class DocumentQueryField[DT <: CollectionTypes](query: Query[DT], result: java.util.Map[String, AnyRef], orderMap: java.util.Map[String, AnyRef], fieldKey: String, nullable: Boolean) extends DslField(fieldKey, result) with QueryBuilder {
  def isNull: DT#Query = {
    putResult(DataConverter.convertCodeToMongo(null.asInstanceOf[Document]))
    query.asInstanceOf[DT#Query]
  }
  
  def matches(q :Document) : DT#Query = {
    import scala.collection.JavaConverters._
    // The Document is copied into an immutable Scala Map before prefixing, while the other matches
    // overloads hand prependToKey a Java map.
    val map = q.asScala.toMap;
    putResult(CollectionUtil.prependToKey(key+".", map))
    query.asInstanceOf[DT#Query]
  }
  
  def matches(nvPair :(String, Object), otherNvPairs :(String, Object)*) :DT#Query = {
    import scala.collection.JavaConverters._
    // The pairs become a Map, so a name given twice keeps the later value: matches("a" -> 1, "a"
    // -> 2) keeps only a as 2.
    val all = nvPair :: otherNvPairs.toList;
    val jmap :java.util.Map[String, Object] = Map[String, Object](all:_*).asJava;
    putResult(CollectionUtil.prependToKey(key+".", jmap))
    query.asInstanceOf[DT#Query]
  }
  
  def matches(map :Map[String, Object]) :DT#Query = {
    import scala.collection.JavaConverters._
    val jmap :java.util.Map[String, Object] = map.asJava;
    putResult(CollectionUtil.prependToKey(key+".", jmap))
    query.asInstanceOf[DT#Query]
  }

  def exists: DT#Query = {
    put(map("$exists", true))
    query.asInstanceOf[DT#Query]
  }
  
  def notExists: DT#Query = {
    put(map("$exists", false))
    query.asInstanceOf[DT#Query]
  }
  
  def asc: DT#Query = {
    orderMap.put(key, new java.lang.Double(1.0))
    query.asInstanceOf[DT#Query]
  }

  def desc: DT#Query = {
    orderMap.put(key, new java.lang.Double(-1.0))
    query.asInstanceOf[DT#Query]
  }
  
  def getLimit(): Int = query.getLimit()
  def getSkip(): Int = query.getSkip()
  def order(): java.util.Map[String, AnyRef] = orderMap
}

class ListDocumentQueryField[DT <: CollectionTypes](query: Query[DT], result: java.util.Map[String, AnyRef], orderMap: java.util.Map[String, AnyRef], fieldKey: String, nullable: Boolean) extends DslField(fieldKey, result) with QueryBuilder {
  def isNull: DT#Query = { // list field must distinguish between is NULL and is Empty
    putResult(DataConverter.convertCodeToMongo(null.asInstanceOf[java.util.List[String]]))
    query.asInstanceOf[DT#Query]
  }
  
  def matchElement(theMap :Map[String, Object]) : DT#Query = {
    import scala.collection.JavaConverters._
    val jmap :java.util.Map[String, Object] = theMap.asJava;
    // The keys of theMap are used as they are, relative to each array element, with no prefix.
    put(map("$elemMatch", jmap))
    query.asInstanceOf[DT#Query]
  }
  
  def size(value: Int): DT#Query = {
    put(map("$size", value))
    query.asInstanceOf[DT#Query]
  }

  def exists: DT#Query = {
    put(map("$exists", true))
    query.asInstanceOf[DT#Query]
  }
  
  def notExists: DT#Query = {
    put(map("$exists", false))
    query.asInstanceOf[DT#Query]
  }
  
  def asc: DT#Query = {
    orderMap.put(key, new java.lang.Double(1.0))
    query.asInstanceOf[DT#Query]
  }

  def desc: DT#Query = {
    orderMap.put(key, new java.lang.Double(-1.0))
    query.asInstanceOf[DT#Query]
  }
  
  def getLimit(): Int = query.getLimit()
  def getSkip(): Int = query.getSkip()
  def order(): java.util.Map[String, AnyRef] = orderMap
}
