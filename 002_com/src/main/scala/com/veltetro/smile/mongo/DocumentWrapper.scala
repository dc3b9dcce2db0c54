/*
 * Reads and writes typed fields of a wrapped org.bson.Document, and passes every value through
 * DataConverter in both directions. Each type has getters in three shapes: a plain value, an
 * Option, and a List that getListOf builds from a stored java.util.List. The Int, Long and Double
 * getters return a sentinel (Int.MinValue, Long.MinValue, Double.NegativeInfinity) when the key is
 * absent or null, and the matching put methods skip that same sentinel, so an unset field stays
 * unwritten across a read and write. The put family leaves the key untouched for null, None, empty
 * lists and sentinels, while the putNullable family always writes the key. Every write changes the
 * wrapped document in place.
 */
package com.veltetro.smile.mongo

import org.bson.Document
import scala.collection.JavaConverters._
import scala.reflect.ClassTag
import com.veltetro.smile.SmileEnum
import com.veltetro.smile.CalendarDate
import com.veltetro.smile.DateTime
import com.veltetro.smile.Id
import com.veltetro.smile.JBoolean
import com.veltetro.smile.JustTime
import com.veltetro.smile.SmileEnumObject
import com.veltetro.smile.mongo.reader.DataConverter

/**
 * a wrapper class to add helper methods to org.bson.Document
 * @param a org.bson.Document to be wrapped
 */
class DocumentWrapper(document: Document) {
  /**
   * Gives Nil when the key is absent or holds null. Otherwise the stored value must be a
   * java.util.List, or the cast throws ClassCastException, and each element is converted to T in
   * order.
   */
  private def getListOf[T](key: String)(implicit tag: ClassTag[T]): List[T] = {
    val x = document.get(key)
    if (x == null)
      Nil
    else
      x.asInstanceOf[java.util.List[AnyRef]].asScala.map(DataConverter.convertMongoToCode[T]).toList
  }

  /**
   * When getString yields null, the result is a null enum value and t.withId is not called. Any
   * other string goes to t.withId unchanged.
   */
  def getEnum[T <: SmileEnumObject](key: String, t: T): T#EnumType =
    getString(key) match {
      case null => null.asInstanceOf[T#EnumType]
      case x => t.withId(x)
    }

  /**
   * Option turns the null from getEnum into None.
   */
  def getEnumOption[T <: SmileEnumObject](key: String, t: T): Option[T#EnumType] = Option(getEnum(key, t))

  /**
   * Null elements stay in the result as null rather than being dropped, so the result has as many
   * elements as the stored list.
   */
  def getEnumList[T <: SmileEnumObject](key: String, t: T): List[T#EnumType] = {
    getStringList(key).map {
      case null => null.asInstanceOf[T#EnumType]
      case x => t.withId(x)
    }
  }

  /**
   * The raw value, including null for a missing key, goes straight to DataConverter, so
   * getIdOption gives None only when that conversion returns null.
   */
  def getId(key: String): Id = DataConverter.convertMongoToCode[Id](document.get(key))
  def getIdOption(key: String): Option[Id] = Option(getId(key))
  def getIdList(key: String): List[Id] = getListOf[Id](key)

  def getString(key: String): String = DataConverter.convertMongoToCode[String](document.get(key))
  def getStringOption(key: String): Option[String] = Option(getString(key))
  def getStringList(key: String): List[String] = getListOf[String](key)

  def getJBoolean(key: String): JBoolean = DataConverter.convertMongoToCode[JBoolean](document.get(key))
  /**
   * Unlike getInt there is no sentinel here: a missing or null key throws a RuntimeException.
   */
  def getBoolean(key: String): Boolean = getBooleanOption(key) getOrElse (throw new RuntimeException("no boolean data found"))
  /**
   * The null check runs before conversion, so DataConverter never sees null here and an absent key
   * gives None.
   */
  def getBooleanOption(key: String): Option[Boolean] = Option(document.get(key)).map(x => DataConverter.convertMongoToCode[Boolean](x))
  def getBooleanList(key: String): List[Boolean] = getListOf[Boolean](key)

  /**
   * A missing or null key gives Int.MinValue, the value putInt refuses to write. For example,
   * reading a document without the key and writing the result back with putInt leaves the key
   * absent.
   */
  def getInt(key: String): Int = getIntOption(key) getOrElse (Int.MinValue)
  def getIntOption(key: String): Option[Int] = Option(document.get(key)).map(x => DataConverter.convertMongoToCode[Int](x))
  def getIntList(key: String): List[Int] = getListOf[Int](key)

  /**
   * Same pattern with Long.MinValue as the sentinel, which putLong skips and putNullableLong turns
   * into null.
   */
  def getLong(key: String): Long = getLongOption(key) getOrElse (Long.MinValue)
  def getLongOption(key: String): Option[Long] = Option(document.get(key)).map(x => DataConverter.convertMongoToCode[Long](x))
  def getLongList(key: String): List[Long] = getListOf[Long](key)

  /**
   * Double.NegativeInfinity marks a missing value here, and putDouble skips it when writing.
   */
  def getDouble(key: String): Double = getDoubleOption(key) getOrElse (Double.NegativeInfinity)
  def getDoubleOption(key: String): Option[Double] = Option(document.get(key)).map(x => DataConverter.convertMongoToCode[Double](x))
  def getDoubleList(key: String): List[Double] = getListOf[Double](key)

  def getCalendarDate(key: String): CalendarDate = DataConverter.convertMongoToCode[CalendarDate](document.get(key))
  def getCalendarDateOption(key: String): Option[CalendarDate] = Option(getCalendarDate(key))
  def getCalendarDateList(key: String): List[CalendarDate] = getListOf[CalendarDate](key)

  def getDateTime(key: String): DateTime = DataConverter.convertMongoToCode[DateTime](document.get(key))
  def getDateTimeOption(key: String): Option[DateTime] = Option(getDateTime(key))
  def getDateTimeList(key: String): List[DateTime] = getListOf[DateTime](key)

  def getJustTime(key: String): JustTime = DataConverter.convertMongoToCode[JustTime](document.get(key))
  def getJustTimeOption(key: String): Option[JustTime] = Option(getJustTime(key))
  def getJustTimeList(key: String): List[JustTime] = getListOf[JustTime](key)

  def getDocument(key: String): Document = DataConverter.convertMongoToCode[Document](document.get(key))
  def getDocumentOption(key: String): Option[Document] = Option(getDocument(key))
  def getDocumentList(key: String): List[Document] = getListOf[Document](key)

  def putId(key: String, value: Id): Unit = putType(key, value)
  def putIdOption(key: String, value: Option[Id]): Unit = putTypeOption(key, value)
  def putIdList(key: String, value: List[Id]): Unit = putTypeList(key, value)

  def putString(key: String, value: String): Unit = putType(key, value)
  def putStringOption(key: String, value: Option[String]): Unit = putTypeOption(key, value)
  def putStringList(key: String, value: List[String]): Unit = putTypeList(key, value)

  /**
   * A Scala Boolean boxes to a non-null value, so putType always writes it.
   */
  def putBoolean(key: String, value: Boolean): Unit = putType(key, value)
  def putJBoolean(key: String, value: JBoolean): Unit = putType(key, value)
  def putBooleanOption(key: String, value: Option[Boolean]): Unit = putTypeOption(key, value)
  def putBooleanList(key: String, value: List[Boolean]): Unit = putTypeList(key, value)

  // if the value is equal to the Int.MinValue then do NOT write it
  // Int.MinValue presents an uninitialised, unknown, do not care value
  // can be used in testing to create uninitialised data, or when reading may just ignore such fields 
  def putInt(key: String, value: Int): Unit = {
    // Because the write is skipped rather than cleared, an earlier value under key stays in place;
    // putNullableInt is the variant that overwrites it with null.
    if (value != Int.MinValue)
      document.put(key, DataConverter.convertCodeToMongo(value))
  }
  def putIntOption(key: String, value: Option[Int]): Unit = putTypeOption(key, value)
  def putIntList(key: String, value: List[Int]): Unit = putTypeList(key, value)

  def putLong(key: String, value: Long): Unit = {
    if (value != Long.MinValue)
      document.put(key, DataConverter.convertCodeToMongo(value))
  }
  def putLongOption(key: String, value: Option[Long]): Unit = putTypeOption(key, value)
  def putLongList(key: String, value: List[Long]): Unit = putTypeList(key, value)

  def putDouble(key: String, value: Double): Unit = {
    // Only exactly NegativeInfinity is skipped; PositiveInfinity and NaN are not equal to it, so
    // they are converted and written.
    if (value != Double.NegativeInfinity)
      document.put(key, DataConverter.convertCodeToMongo(value))
  }
  def putDoubleOption(key: String, value: Option[Double]): Unit = putTypeOption(key, value)
  def putDoubleList(key: String, value: List[Double]): Unit = putTypeList(key, value)

  def putCalendarDate(key: String, value: CalendarDate): Unit = putType(key, value)
  def putCalendarDateOption(key: String, value: Option[CalendarDate]): Unit = putTypeOption(key, value)
  def putCalendarDateList(key: String, value: List[CalendarDate]): Unit = putTypeList(key, value)

  def putDateTime(key: String, value: DateTime): Unit = putType(key, value)
  def putDateTimeOption(key: String, value: Option[DateTime]): Unit = putTypeOption(key, value)
  def putDateTimeList(key: String, value: List[DateTime]): Unit = putTypeList(key, value)

  def putJustTime(key: String, value: JustTime): Unit = putType(key, value)
  def putJustTimeOption(key: String, value: Option[JustTime]): Unit = putTypeOption(key, value)
  def putJustTimeList(key: String, value: List[JustTime]): Unit = putTypeList(key, value)

  def putDocument(key: String, value: Document): Unit = putType(key, value)
  def putDocumentOption(key: String, value: Option[Document]): Unit = putTypeOption(key, value)
  def putDocumentList(key: String, value: List[Document]): Unit = putTypeList(key, value)

  /**
   * The enum goes through the same conversion as other values, and getEnum reads it back as a
   * string that is passed to the enum object's withId.
   */
  def putEnum[T <: SmileEnum](key: String, value: T): Unit = putType(key, value)
  def putEnumOption[T <: SmileEnum](key: String, value: Option[T]): Unit = putTypeOption(key, value)
  def putEnumList[T <: SmileEnum](key: String, value: List[T]): Unit = putTypeList(key, value)

  /**
   * A null value writes nothing, so any value already under key remains. Non-null values replace
   * it, since Document.put overwrites.
   */
  private def putType[T](key: String, value: T): Unit = {
    if (value != null)
      document.put(key, DataConverter.convertCodeToMongo(value))
  }
  /**
   * None writes nothing and leaves the key as it was; Some(x) converts and stores x.
   */
  private def putTypeOption[T](key: String, value: Option[T]): Unit = {
    if (value.isDefined)
      document.put(key, DataConverter.convertCodeToMongo(value.get))
  }
  /**
   * An empty list writes nothing, and getListOf reads the missing key as Nil, so on read an empty
   * list and a never-written list look the same. Elements are converted one at a time into a Java
   * list.
   */
  private def putTypeList[T](key: String, value: List[T]) = {
    if (!value.isEmpty)
      document.put(key, value.map(DataConverter.convertCodeToMongo).asJava)

  }

  /**
   * Each putNullable method ends in document.put, so the key is present afterwards and any earlier
   * value is replaced, even when the input is null or None.
   */
  def putNullableId(key: String, value: Id): Unit = putNullableType(key, value)
  def putNullableIdOption(key: String, value: Option[Id]): Unit = putNullableTypeOption(key, value)
  def putNullableIdList(key: String, value: List[Id]): Unit = putNullableTypeList(key, value)

  def putNullableString(key: String, value: String): Unit = putNullableType(key, value)
  def putNullableStringOption(key: String, value: Option[String]): Unit = putNullableTypeOption(key, value)
  def putNullableStringList(key: String, value: List[String]): Unit = putNullableTypeList(key, value)

  def putNullableJBoolean(key: String, value: JBoolean): Unit = putNullableType(key, value)
  def putNullableBooleanOption(key: String, value: Option[Boolean]): Unit = putNullableTypeOption(key, value)
  def putNullableBooleanList(key: String, value: List[Boolean]): Unit = putNullableTypeList(key, value)

  // if the value is equal to the Int.MinValue then write NULL
  // Int.MinValue presents an uninitialised, unknown, could be NULL value
  def putNullableInt(key: String, value: Int): Unit = {
    // The sentinel is stored as an explicit null, which getInt reads back as Int.MinValue, so
    // Int.MinValue becomes null and then Int.MinValue again.
    if (value != Int.MinValue)
      document.put(key, DataConverter.convertCodeToMongo(value))
    else
      document.put(key, null)
  }
  def putNullableIntOption(key: String, value: Option[Int]): Unit = putNullableTypeOption(key, value)
  def putNullableIntList(key: String, value: List[Int]): Unit = putNullableTypeList(key, value)

  def putNullableLong(key: String, value: Long): Unit = {
    if (value != Long.MinValue)
      document.put(key, DataConverter.convertCodeToMongo(value))
    else
      document.put(key, null)
  }
  def putNullableLongOption(key: String, value: Option[Long]): Unit = putNullableTypeOption(key, value)
  def putNullableLongList(key: String, value: List[Long]): Unit = putNullableTypeList(key, value)

  def putNullableDouble(key: String, value: Double): Unit = {
    if (value != Double.NegativeInfinity)
      document.put(key, DataConverter.convertCodeToMongo(value))
    else
      document.put(key, null)
  }
  def putNullableDoubleOption(key: String, value: Option[Double]): Unit = putNullableTypeOption(key, value)
  def putNullableDoubleList(key: String, value: List[Double]): Unit = putNullableTypeList(key, value)

  def putNullableCalendarDate(key: String, value: CalendarDate): Unit = putNullableType(key, value)
  def putNullableCalendarDateOption(key: String, value: Option[CalendarDate]): Unit = putNullableTypeOption(key, value)
  def putNullableCalendarDateList(key: String, value: List[CalendarDate]): Unit = putNullableTypeList(key, value)

  def putNullableDateTime(key: String, value: DateTime): Unit = putNullableType(key, value)
  def putNullableDateTimeOption(key: String, value: Option[DateTime]): Unit = putNullableTypeOption(key, value)
  def putNullableDateTimeList(key: String, value: List[DateTime]): Unit = putNullableTypeList(key, value)

  def putNullableJustTime(key: String, value: JustTime): Unit = putNullableType(key, value)
  def putNullableJustTimeOption(key: String, value: Option[JustTime]): Unit = putNullableTypeOption(key, value)
  def putNullableJustTimeList(key: String, value: List[JustTime]): Unit = putNullableTypeList(key, value)

  def putNullableDocument(key: String, value: Document): Unit = putNullableType(key, value)
  def putNullableDocumentOption(key: String, value: Option[Document]): Unit = putNullableTypeOption(key, value)
  def putNullableDocumentList(key: String, value: List[Document]): Unit = putNullableTypeList(key, value)

  def putNullableEnum[T <: SmileEnum](key: String, value: T): Unit = putNullableType(key, value)
  def putNullableEnumOption[T <: SmileEnum](key: String, value: Option[T]): Unit = putNullableTypeOption(key, value)
  def putNullableEnumList[T <: SmileEnum](key: String, value: List[T]): Unit = putNullableTypeList(key, value)

  /**
   * There is no null check: null is handed to DataConverter and its result is stored under key.
   */
  private def putNullableType[T](key: String, value: T): Unit = {
    document.put(key, DataConverter.convertCodeToMongo(value))
  }
  private def putNullableTypeOption[T](key: String, value: Option[T]): Unit = {
    // None is unwrapped to null before conversion, so None and Some(null) store the same value.
    document.put(key, DataConverter.convertCodeToMongo(value.getOrElse(null)))
  }
  /**
   * A null list stores an explicit null, while an empty list stores an empty Java list, unlike
   * putTypeList, which writes nothing; getListOf reads both as Nil.
   */
  private def putNullableTypeList[T](key: String, value: List[T]) = {
    value match {
      case null => document.put(key, null)
      case x => document.put(key, value.map(DataConverter.convertCodeToMongo).asJava)
    }
  }
}
