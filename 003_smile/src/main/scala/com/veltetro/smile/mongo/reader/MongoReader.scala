/*
 * Reads documents from one MongoDB collection and turns each one into a row or DTO object by
 * calling that class's public constructor that takes a single Document. Query objects supply the
 * filter, order, skip and limit. The eager methods drain the result into a List. The lazy methods
 * return a closeable iterator over a cursor that has no server timeout, so callers must either
 * exhaust it or close it. The findOne variants reuse the list methods with a limit of one.
 */
package com.veltetro.smile.mongo.reader

import com.mongodb.client.{MongoCollection, MongoDatabase}
import org.bson.Document

import scala.reflect.ClassTag
import com.mongodb.client.model.CountOptions
import com.veltetro.smile.mongo.query.Query

class MongoReader[DT <: CollectionTypes](val db: MongoDatabase, val collectionName: String) {

    /**
     * The collection is looked up on first use, and every method then reuses that same handle.
     */
    lazy val collection: MongoCollection[Document] = db.getCollection(collectionName)

    def findOne(query: Query[DT])(implicit tag: ClassTag[DT#Row]): Option[DT#Row] = {
        // Asks the server for at most one document; the result is None when nothing matches.
        val list = find(query.limit(1))
        list.headOption
    }

    def findOneDTO[DTO](query: Query[DT], fieldNames: String*)(implicit tag: ClassTag[DTO]) = {
        val list = findDTO[DTO](query.limit(1), fieldNames: _*)
        list.headOption
    }

    def findDTO[DTO](query: Query[DT], fieldNames: String*)(implicit tag: ClassTag[DTO]): List[DTO] = {
        import scala.collection.JavaConversions._

        val keys = new Document()

        // Each named field maps to 1 in the projection, which makes it an inclusion list. With no
        // field names the projection document stays empty, so whole documents come back.
        List(fieldNames: _*).foreach(x => keys.put(x, new Integer(1)))

        val documents = collection.find(query.toDocument)
            .projection(keys)
            .sort(query.toOrderDocument)
            .skip(query.getSkip)
            .limit(query.getLimit)
            .iterator
            .filter(_ != null)
            .toList

        // Results are built through the target type's constructor taking a Document
        val constructor = tag.runtimeClass.getConstructor(classOf[Document])

        // getConstructor finds only public constructors, so a DTO without a public Document
        // constructor throws NoSuchMethodException before any mapping happens. An exception thrown
        // inside the constructor arrives wrapped in InvocationTargetException.
        documents.map(x => constructor.newInstance(x).asInstanceOf[DTO])
    }

    def find(query: Query[DT])(implicit tag: ClassTag[DT#Row]): List[DT#Row] = {
        find(query.toDocument, query.toOrderDocument, query.getSkip, query.getLimit)
    }

    def findSnapshot(query: Query[DT])(implicit tag: ClassTag[DT#Row]): List[DT#Row] = {
        findSnapshot(query.toDocument, query.getSkip, query.getLimit)
    }

    /**
     * The defaults of 0 mean no skip and, for MongoDB, no limit.
     */
    def find(queryDocument: Document, orderDocument: Document, skip: Int = 0, limit: Int = 0)(implicit tag: ClassTag[DT#Row]): List[DT#Row] = {
        import scala.collection.JavaConversions._

        val documents = collection.find(queryDocument)
            .sort(orderDocument)
            .skip(skip)
            .limit(limit)
            .iterator
            .filter(_ != null)
            .toList

        val constructor = tag.runtimeClass.getConstructor(classOf[Document])

        documents.map(x => constructor.newInstance(x).asInstanceOf[DT#Row])
    }

    def findSnapshot(queryDocument: Document, skip: Int = 0, limit: Int = 0)(implicit tag: ClassTag[DT#Row]): List[DT#Row] = {
        import scala.collection.JavaConversions._

        val documents = collection.find(queryDocument)
            .snapshot(true)
            .skip(skip)
            .limit(limit)
            .iterator
            .filter(_ != null)
            .toList

        val constructor = tag.runtimeClass.getConstructor(classOf[Document])

        documents.map(x => constructor.newInstance(x).asInstanceOf[DT#Row])
    }

    def count(query: Query[DT]): Long = {
        // The count applies the same skip and limit as find, so it counts only that window: with
        // 50 matches, skip 10 and limit 20, the result is 20.
        val countOptions = new CountOptions()
            .limit(query.getLimit)
            .skip(query.getSkip)

        collection.count(query.toDocument, countOptions)
    }

    def lazyFindDTO[DTO](query: Query[DT], fieldNames: String*)(implicit tag: ClassTag[DTO]): Iterator[DTO] with java.io.Closeable = {
        val keys = new Document()

        List(fieldNames: _*).foreach(x => keys.put(x, new Integer(1)))

        val mongoCursor = collection.find(query.toDocument)
            .projection(keys)
            .sort(query.toOrderDocument)
            .skip(query.getSkip)
            .limit(query.getLimit)
            .noCursorTimeout(true)
            .iterator

        closingIterator[DTO](mongoCursor)
    }

    def lazyFind(query: Query[DT])(implicit tag: ClassTag[DT#Row]): Iterator[DT#Row] with java.io.Closeable = {
        lazyFind(query.toDocument, query.toOrderDocument, query.getSkip, query.getLimit)
    }

    def lazyFind(queryDocument: Document, orderDocument: Document, skip: Int = 0, limit: Int = 0)(implicit tag: ClassTag[DT#Row]): Iterator[DT#Row] with java.io.Closeable = {
        val mongoCursor = collection.find(queryDocument)
            .sort(orderDocument)
            .skip(skip)
            .limit(limit)
            .noCursorTimeout(true)
            .iterator

        closingIterator[DT#Row](mongoCursor)
    }

    /**
     * Builds each element from its document through the class's Document constructor. The cursor
     * is closed once exhausted, on a failure, or by close() when the caller stops early.
     */
    private def closingIterator[T](mongoCursor: com.mongodb.client.MongoCursor[Document])(implicit tag: ClassTag[T]): Iterator[T] with java.io.Closeable = {
        import scala.collection.JavaConversions._

        // Nulls are skipped in the Scala view, while the raw cursor is kept so close() can release
        // it.
        val cursor = mongoCursor.filter(_ != null)

        val constructor = tag.runtimeClass.getConstructor(classOf[Document])

        new Iterator[T] with java.io.Closeable {

            private var open = true

            // Once closed, hasNext answers false without touching the cursor. Reaching the end
            // closes the cursor automatically.
            def hasNext: Boolean = open && {
                val more = try cursor.hasNext catch { case e: Throwable => close(); throw e }
                if (!more) close()
                more
            }

            def next = try constructor.newInstance(cursor.next()).asInstanceOf[T] catch { case e: Throwable => close(); throw e }

            // The open flag makes repeated close() calls harmless.
            def close(): Unit = if (open) { open = false; mongoCursor.close() }
        }
    }
}
