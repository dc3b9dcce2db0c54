/*
 * Builds a query on a collection: a filter map, a sort map, and skip and limit counts. Each field
 * method returns a field object bound to this query and given the same live filter and sort maps,
 * with the key prefixed by ps. or and and wrap this query and others into a new instance of the
 * caller's concrete query class, created by reflection, and copy clones the filter the same way.
 * build, order, getLimit and getSkip expose this state through QueryBuilder.
 */
package com.veltetro.smile.mongo.query

import java.util

import com.veltetro.smile.SmileEnum
import com.veltetro.smile.mongo.reader.CollectionTypes
import org.bson.Document

import scala.reflect.ClassTag
import scala.collection.JavaConverters._

/**
 * query defaults to an empty insertion-ordered map and is changed in place by where. ps goes in
 * front of every key a field method builds, so ps "addr." with key "city" gives "addr.city".
 */
abstract class Query[DT <: CollectionTypes](query: java.util.Map[String, Object] = new java.util.LinkedHashMap[String, Object](), ps: String) extends QueryBuilder {

    def fieldString(key: String, nullable: Boolean) = new StringQueryField[DT](this, query, orderMap, s"$ps$key", nullable)

    def fieldEnum[E <: SmileEnum](key: String, nullable: Boolean) = new EnumQueryField[DT, E](this, query, orderMap, s"$ps$key", nullable)

    def fieldInt(key: String, nullable: Boolean) = new IntQueryField[DT](this, query, orderMap, s"$ps$key", nullable)

    def fieldLong(key: String, nullable: Boolean) = new LongQueryField[DT](this, query, orderMap, s"$ps$key", nullable)

    def fieldDouble(key: String, nullable: Boolean) = new DoubleQueryField[DT](this, query, orderMap, s"$ps$key", nullable)

    def fieldJBoolean(key: String, nullable: Boolean) = new JBooleanQueryField[DT](this, query, orderMap, s"$ps$key", nullable)

    def fieldBoolean(key: String, nullable: Boolean) = new BooleanQueryField[DT](this, query, orderMap, s"$ps$key", nullable)

    def fieldId(key: String, nullable: Boolean) = new IdQueryField[DT](this, query, orderMap, s"$ps$key", nullable)

    def fieldCalendarDate(key: String, nullable: Boolean) = new CalendarDateQueryField[DT](this, query, orderMap, s"$ps$key", nullable)

    def fieldDateTime(key: String, nullable: Boolean) = new DateTimeQueryField[DT](this, query, orderMap, s"$ps$key", nullable)

    def fieldJustTime(key: String, nullable: Boolean) = new JustTimeQueryField[DT](this, query, orderMap, s"$ps$key", nullable)

    def listField[T](key: String, nullable: Boolean) = new ListQueryField[DT, T](this, query, orderMap, s"$ps$key", nullable)

    def embeddedField[ET <: CollectionTypes](key: String, nullable: Boolean) = new EmbeddedQueryField[DT, ET](this, query, orderMap, s"$ps$key", nullable)

    def listEmbeddedField[ET <: CollectionTypes](key: String, nullable: Boolean) = new ListEmbeddedQueryField[DT, ET](this, query, orderMap, s"$ps$key", nullable)

    def fieldDocument(key: String, nullable: Boolean) = new DocumentQueryField[DT](this, query, orderMap, s"$ps$key", nullable)

    def listFieldDocument(key: String, nullable: Boolean) = new ListDocumentQueryField[DT](this, query, orderMap, s"$ps$key", nullable)

    /**
     * Sort map handed to every field object; each instance gets a new one, so or, and and copy
     * never carry a sort over.
     */
    private val orderMap: java.util.Map[String, Object] = new util.LinkedHashMap[String, Object]()

    /**
     * Both start at 0 and change only through skip and limit below.
     */
    private var myskip: Int = 0
    private var mylimit: Int = 0

    def collectionName: String

    def skip(skip: Int): this.type = {
        myskip = skip
        this
    }

    def limit(limit: Int): this.type = {
        mylimit = limit
        this
    }

    /**
     * Returns the live map, not a copy, so later changes to this query still show in it.
     */
    override def build() = {
        query
    }

    override def order() = {
        orderMap
    }

    override def getLimit() = {
        mylimit
    }

    override def getSkip() = {
        myskip
    }

    // the concrete query type must offer a (Map, String) constructor
    def or[X <: Query[DT]](queries: X*)(implicit tag: ClassTag[X]) = {
        // This query comes first, then the arguments in order, so a.or(b, c) yields {"$or": [a, b,
        // c]}; with no arguments the list holds only this query.
        val all = toDocument :: (queries.toList map (_.toDocument))
        val document = new Document()
        document.put("$or", all.asJava)
        // The new instance gets the combined Document as its filter and this ps, but a fresh sort
        // map and zero skip and limit.
        tag.runtimeClass.getConstructor(classOf[util.Map[String, Object]], classOf[String]).newInstance(document, ps).asInstanceOf[X]
    }

    def and[X <: Query[DT]](queries: X*)(implicit tag: ClassTag[X]) = {
        val all = toDocument :: (queries.toList map (_.toDocument))
        val document = new Document()
        document.put("$and", all.asJava)
        tag.runtimeClass.getConstructor(classOf[util.Map[String, Object]], classOf[String]).newInstance(document, ps).asInstanceOf[X]
    }

    def copy(implicit tag: ClassTag[this.type]): this.type = {
        tag.runtimeClass.getConstructor(classOf[util.Map[String, Object]], classOf[String]).newInstance(toDocument, ps).asInstanceOf[this.type]
    }

    /**
     * A later call replaces any earlier script, because the map holds a single $where key.
     */
    def where(script: String): this.type = {
        query.put("$where", script)
        this
    }

    override def toString: String =
        s"""collection : $collectionName
       |query : ${this.toDocument}
       |order : ${this.toOrderDocument}
       |limit : ${this.getLimit()}
       |skip  : ${this.getSkip()}
     """.stripMargin

}
