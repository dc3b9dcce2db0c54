package com.veltetro.smile.mongo.query

import java.util

import com.veltetro.smile.SmileEnum
import com.veltetro.smile.mongo.reader.CollectionTypes

/**
 * map and options are public vals, and options defaults to no flags set. ps is put before every
 * field key, so ps "items." with key "qty" gives "items.qty".
 */
class Update[DT <: CollectionTypes](val map: java.util.Map[String, Object] = new util.LinkedHashMap[String, Object](), val options: UpdateOptionsBuilder = new UpdateOptionsBuilder(), ps: String) extends UpdateBuilder {

    def fieldString(key: String, nullable: Boolean) = new StringUpdateField[DT](this, map, s"$ps$key", nullable)

    def fieldEnum[E <: SmileEnum](key: String, nullable: Boolean) = new EnumUpdateField[DT, E](this, map, s"$ps$key", nullable)

    def fieldInt(key: String, nullable: Boolean) = new IntUpdateField[DT](this, map, s"$ps$key", nullable)

    def fieldLong(key: String, nullable: Boolean) = new LongUpdateField[DT](this, map, s"$ps$key", nullable)

    def fieldDouble(key: String, nullable: Boolean) = new DoubleUpdateField[DT](this, map, s"$ps$key", nullable)

    def fieldJBoolean(key: String, nullable: Boolean) = new JBooleanUpdateField[DT](this, map, s"$ps$key", nullable)

    def fieldBoolean(key: String, nullable: Boolean) = new BooleanUpdateField[DT](this, map, s"$ps$key", nullable)

    def fieldId(key: String, nullable: Boolean) = new IdUpdateField[DT](this, map, s"$ps$key", nullable)

    def fieldDateTime(key: String, nullable: Boolean) = new DateTimeUpdateField[DT](this, map, s"$ps$key", nullable)

    def fieldCalendarDate(key: String, nullable: Boolean) = new CalendarDateUpdateField[DT](this, map, s"$ps$key", nullable)

    def fieldJustTime(key: String, nullable: Boolean) = new JustTimeUpdateField[DT](this, map, s"$ps$key", nullable)

    def listField[T](key: String, nullable: Boolean) = new ListUpdateField[DT, T](this, map, s"$ps$key", nullable)

    def embeddedField[ET <: CollectionTypes](key: String, nullable: Boolean) = new EmbeddedUpdateField[DT, ET](this, map, s"$ps$key", nullable)

    def listEmbeddedField[ET <: CollectionTypes](key: String, nullable: Boolean) = new ListEmbeddedUpdateField[DT, ET](this, map, s"$ps$key", nullable)

    def fieldDocument(key: String, nullable: Boolean) = new DocumentUpdateField[DT](this, map, s"$ps$key", nullable)

    def listFieldDocument(key: String, nullable: Boolean) = new ListDocumentUpdateField[DT](this, map, s"$ps$key", nullable)

    /**
     * Returns the live map itself, so anything written into it after this call stays visible to
     * the caller.
     */
    override def build() = {
        map
    }

    override def toString: String =
        s"""update : ${this.toDocument}""".stripMargin
}
