/*
 * Bridges Scala and smile value types to MongoDB's BSON layer. The codec classes let a
 * CodecRegistry handle Scala Int, Long, Double and Boolean and the smile date types by delegating
 * to codecs the given registry already holds for boxed and java.util.Date values.
 * addCodesForSmileMongoTypes chains them behind that registry. convertCodeToMongo and
 * convertMongoToCode apply the same mapping to single values, for code that builds or reads
 * Documents by hand.
 */
package com.veltetro.smile.mongo.reader

import com.veltetro.smile.{CalendarDate, DateTime, JBoolean, JDouble, JInt, JLong, JustTime}
import com.veltetro.smile.primitive.SmileEnum
import org.bson.{BsonReader, BsonWriter}
import org.bson.codecs.{Codec, DecoderContext, EncoderContext}
import org.bson.codecs.configuration.{CodecRegistries, CodecRegistry}
import scala.reflect.ClassTag
import com.veltetro.smile
import java.{util => ju}

/**
 * Wraps the given registry's JInt codec, with Scala boxing and unboxing the Int on each call;
 * getEncoderClass reports the primitive int class.
 */
class IntCodec(jIntCodec:Codec[JInt]) extends Codec[Int]
{
  override def encode(bsonWriter: BsonWriter, t: Int, encoderContext: EncoderContext): Unit = {
    jIntCodec.encode(bsonWriter,t,encoderContext)
  }

  override def getEncoderClass(): Class[Int] = {
    classOf[Int]
  }

  override def decode(bsonReader: BsonReader, decoderContext: DecoderContext): Int = {
    jIntCodec.decode(bsonReader,decoderContext)
  }
}

class LongCodec(givenCodec:Codec[JLong]) extends Codec[Long]
{
  override def encode(bsonWriter: BsonWriter, t: Long, encoderContext: EncoderContext): Unit = {
    givenCodec.encode(bsonWriter,t,encoderContext)
  }

  override def getEncoderClass(): Class[Long] = {
    classOf[Long]
  }

  override def decode(bsonReader: BsonReader, decoderContext: DecoderContext): Long = {
    givenCodec.decode(bsonReader,decoderContext)
  }
}

class DoubleCodec(givenCodec:Codec[JDouble]) extends Codec[Double]
{
  override def encode(bsonWriter: BsonWriter, t: Double, encoderContext: EncoderContext): Unit = {
    givenCodec.encode(bsonWriter,t,encoderContext)
  }

  override def getEncoderClass(): Class[Double] = {
    classOf[Double]
  }

  override def decode(bsonReader: BsonReader, decoderContext: DecoderContext): Double = {
    givenCodec.decode(bsonReader,decoderContext)
  }
}

class BooleanCodec(givenCodec:Codec[JBoolean]) extends Codec[Boolean]
{
  override def encode(bsonWriter: BsonWriter, t: Boolean, encoderContext: EncoderContext): Unit = {
    givenCodec.encode(bsonWriter,t,encoderContext)
  }

  override def getEncoderClass(): Class[Boolean] = {
    classOf[Boolean]
  }

  override def decode(bsonReader: BsonReader, decoderContext: DecoderContext): Boolean = {
    givenCodec.decode(bsonReader,decoderContext)
  }
}

/**
 * Stored through the given java.util.Date codec: encode converts with toUtilDateAtGMT and decode
 * rebuilds with fromAtGmt, so the two calls must stay paired.
 */
class CalendarDateCodec(givenCodec:Codec[ju.Date]) extends Codec[CalendarDate] {
  override def encode(bsonWriter: BsonWriter, t: CalendarDate, encoderContext: EncoderContext): Unit = {
    givenCodec.encode(bsonWriter, t.toUtilDateAtGMT, encoderContext)
  }

  override def getEncoderClass(): Class[CalendarDate] = classOf[CalendarDate]

  override def decode(bsonReader: BsonReader, decoderContext: DecoderContext): CalendarDate = {
    smile.CalendarDate.fromAtGmt( givenCodec.decode(bsonReader,decoderContext) )
  }
}

class DateTimeCodec(givenCodec:Codec[ju.Date]) extends Codec[DateTime] {
  override def encode(bsonWriter: BsonWriter, t: DateTime, encoderContext: EncoderContext): Unit = {
    givenCodec.encode(bsonWriter, t.toJavaDate, encoderContext)
  }

  override def getEncoderClass(): Class[DateTime] = classOf[DateTime]

  override def decode(bsonReader: BsonReader, decoderContext: DecoderContext): DateTime = {
    smile.DateTime.from( givenCodec.decode(bsonReader,decoderContext) )
  }
}

/**
 * toSqlTimeAtGmt's result goes to a java.util.Date codec, so it must be a java.util.Date subtype.
 */
class JustTimeCodec(givenCodec:Codec[ju.Date]) extends Codec[JustTime] {
  override def encode(bsonWriter: BsonWriter, t: JustTime, encoderContext: EncoderContext): Unit = {
    givenCodec.encode(bsonWriter, t.toSqlTimeAtGmt, encoderContext)
  }

  override def getEncoderClass(): Class[JustTime] = classOf[JustTime]

  override def decode(bsonReader: BsonReader, decoderContext: DecoderContext): JustTime = {
    smile.JustTime.fromAtGmt( givenCodec.decode(bsonReader,decoderContext) )
  }
}

object DataConverter
{
  /**
   * Each given.get runs here, so the given registry must already supply codecs for the four boxed
   * types and java.util.Date, or the lookup fails before anything is registered.
   */
  def addCodesForSmileMongoTypes(given:CodecRegistry ): CodecRegistry = {
    val ourCodecs = CodecRegistries.fromCodecs(
      new IntCodec(          given.get(classOf[JInt]).asInstanceOf[Codec[JInt]] ),
      new LongCodec(         given.get(classOf[JLong]).asInstanceOf[Codec[JLong]] ),
      new DoubleCodec(       given.get(classOf[JDouble]).asInstanceOf[Codec[JDouble]] ),
      new BooleanCodec(      given.get(classOf[JBoolean]).asInstanceOf[Codec[JBoolean]] ),
      new CalendarDateCodec( given.get(classOf[java.util.Date]).asInstanceOf[Codec[java.util.Date]] ),
      new DateTimeCodec(     given.get(classOf[java.util.Date]).asInstanceOf[Codec[java.util.Date]] ),
      new JustTimeCodec(     given.get(classOf[java.util.Date]).asInstanceOf[Codec[java.util.Date]] )
    )
    // given is consulted first, so these codecs only serve classes it has no codec for.
    CodecRegistries.fromRegistries(given,ourCodecs )
  }

  /**
   * value is erased, so case Int also matches a boxed Integer. Cases run in order, so an object
   * that is both a SmileEnum and a RowObject is stored as its id. Unmatched values, null included,
   * pass through unchanged, for example a String.
   */
  def convertCodeToMongo[T]( value:T ) : Any = {
    value match {
      case i: Int => new JInt(i)
      case l: Long => new JLong(l)
      case d: Double => new JDouble(d)
      case b:Boolean => new JBoolean(b)
      case p: CalendarDate => p.toUtilDateAtGMT
      case t: JustTime => t.toSqlTimeAtGmt
      case dt:DateTime => dt.toJavaDate
      case v:SmileEnum => v.id
      case s: RowObject => s.toDocument
      case _ => value
    }
  }

  def convertMongoToCode[T]( value:AnyRef )(implicit tag: ClassTag[T]) : T = {
    // A null comes back as null; for a primitive T the caller's unboxing then yields 0 or false.
    if( value == null ) return null.asInstanceOf[T]

    val clazz:Class[_ <: AnyRef] = tag.runtimeClass.asInstanceOf[Class[_ <: AnyRef]]
    val ret =
    // The first branch whose class T is assignable from wins. Primitive classes match only their
    // own T, while T = AnyRef skips the numeric branches and takes the CalendarDate one, so a Date
    // would come back as a CalendarDate.
    if( clazz.isAssignableFrom(classOf[Int]) ) value match {
      case mi:JInt => mi.intValue()
      // Narrowing keeps only the low 32 bits, for example 4294967297L becomes 1, and a JDouble is
      // truncated toward zero, so 3.9 becomes 3.
      case ml:JLong => ml.intValue()
      case md:JDouble => md.intValue()
      case _ => value
    } else
    if( clazz.isAssignableFrom(classOf[Long]) ) value match {
      case mi:JInt => mi.intValue().toLong
      case ml:JLong => ml.longValue()
      case md:JDouble => md.longValue()
      case _ => value
    } else
    if( clazz.isAssignableFrom(classOf[Double]) ) value match {
      case mi:JInt => mi.intValue().toDouble
      case ml:JLong => ml.longValue().toDouble
      case md:JDouble => md.doubleValue()
      case _ => value
    } else
    if( clazz.isAssignableFrom(classOf[Boolean]) ) value match {
      case mb:JBoolean => mb.booleanValue()
      case _ => value
    } else
    if( clazz.isAssignableFrom(classOf[CalendarDate]) ) value match {
      case dt : ju.Date => smile.CalendarDate.fromAtGmt(dt)
      case _ => value
    } else
    if( clazz.isAssignableFrom(classOf[DateTime]) ) value match {
      case dt : ju.Date => smile.DateTime.from(dt)
      case _ => value
    } else
    if( clazz.isAssignableFrom(classOf[JustTime]) ) value match {
      case dt : ju.Date => smile.JustTime.fromAtGmt(dt)
      case _ => value
    } else {
      value
    }

    // The cast is unchecked under erasure, so a value left unconverted by a fallback case fails
    // only where the caller uses it as T.
    ret.asInstanceOf[T]
  }
}
