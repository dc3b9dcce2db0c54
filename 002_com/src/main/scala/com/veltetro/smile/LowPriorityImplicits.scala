/*
 * Supplies the Play JSON Reads and Writes that Smile uses for its own types (Id, Document,
 * CalendarDate, DateTime, JustTime) and for primitives, gathered in a trait whose implicit vals
 * come into scope wherever it is mixed in. Each Reads matches on the kind of JSON node, runs the
 * conversion inside Try, and turns a failure into a JsError at the root path carrying a fixed key
 * or a message quoting the input. Each Writes maps a null value to JsNull. The CalendarDate
 * formats are looked up in Smile.conf on every conversion rather than once.
 */
package com.veltetro.smile

import com.veltetro.Smile
import org.bson.types.ObjectId
import play.api.libs.Files.TemporaryFile
import play.api.libs.json._
import play.api.mvc.MultipartFormData.FilePart

import scala.util.{Failure, Success, Try}

/**
 * getMessage reports the file and line of the second stack frame, which is the caller of the
 * method that created the exception; a trace with fewer than two frames makes tail.head throw.
 */
final class NotImplemented extends Exception {
  override def getMessage(): String = "missing implementation at " +
    getStackTrace.tail.head.getFileName + ":" + getStackTrace.tail.head.getLineNumber
}

/**
  * Trait that describes the implicit reads/writes used internally in Smile.
  *
  * Covers non-primitive data types like ObjectId, Document, CalendarDate, DateTime and JustTime,
  * and adds lenient reads for primitives that also accept their string form.
  */
trait LowPriorityImplicits {

  /**
   * ObjectId's constructor throws on text that is not 24 hex characters, so "abc" becomes a
   * Failure and then the error.expected.id key.
   */
  private def convertToObjectId(data: String): Try[Id] = Try(new ObjectId(data))

  implicit val IdReads = new Reads[Id] {
    def reads(json: JsValue): JsResult[Id] = {
      json match {
        // Only strings are accepted; a number or an object holding an id goes to the
        // error.expected.id.string branch.
        case JsString(s) => convertToObjectId(s) match {
          case Success(cd) => JsSuccess(cd)
          case Failure(e) => JsError(Seq(JsPath() -> Seq(JsonValidationError("error.expected.id"))))
        }
        case _ => JsError(Seq(JsPath() -> Seq(JsonValidationError("error.expected.id.string"))))
      }
    }
  }

  implicit val IdWrites = new Writes[Id] {
    def writes(value: Id): JsValue =
      if (null == value) JsNull
      else JsString(value.toString)
  }

  /**
   * Two overloads let DocumentReads handle both a real object and a string: the string one parses
   * the text first, so "{\"a\":1}" sent as a string still yields a Document.
   */
  private def convertToDocument(data: JsObject): Try[Document] = Try(data.toDocument)
  private def convertToDocument(data: String): Try[Document] =
    data.parseToJsObject.map(_.toDocument)

  implicit val DocumentReads = new Reads[Document] {
    def reads(json: JsValue): JsResult[Document] = {
      json match {
        // Conversion failures from either an object or a string share document-0, while any other
        // node kind, such as a number or an array, gets document-1.
        case jo: JsObject => convertToDocument(jo) match {
          case Success(cd) => JsSuccess(cd)
          case Failure(e) => JsError(Seq(JsPath() -> Seq(JsonValidationError("error.expected.document-0"))))
        }
        case JsString(s) => convertToDocument(s) match {
          case Success(cd) => JsSuccess(cd)
          case Failure(e) => JsError(Seq(JsPath() -> Seq(JsonValidationError("error.expected.document-0"))))
        }
        case _ => JsError(Seq(JsPath() -> Seq(JsonValidationError("error.expected.document-1"))))
      }
    }
  }

  implicit val DocumentWrites = new Writes[Document] {
    def writes(value: Document): JsValue =
      if (null == value) JsNull
      else value.toJsObject
  }

  /**
   * When json.read.calendar.date.format is configured, that pattern is used; otherwise the input
   * must be ISO.
   */
  private def convertCalendarDate(data: String): Try[CalendarDate] = {
    Smile.conf.getString("json.read.calendar.date.format") match {
      case Some(fm) => Try(CalendarDate.from(data, fm))
      case _ => Try(CalendarDate.fromIso(data))
    }
  }

  implicit val CalendarDateReads = new Reads[CalendarDate] {
    def reads(json: JsValue): JsResult[CalendarDate] = {
      json match {
        case JsString(s) => convertCalendarDate(s) match {
          case Success(cd) => JsSuccess(cd)
          case Failure(e) => JsError(Seq(JsPath() -> Seq(JsonValidationError("error.expected.calendardate"))))
        }
        case _ => JsError(Seq(JsPath() -> Seq(JsonValidationError("error.expected.calandardate.string"))))
      }
    }
  }

  implicit val CalendarDateWrites = new Writes[CalendarDate] {
    def writes(value: CalendarDate): JsValue =
      if (null == value) JsNull
      else
        // Writing uses its own key, json.write.calendar.date.format, which is separate from the
        // read key, so the two patterns are set independently.
        Smile.conf.getString("json.write.calendar.date.format") match {
          case Some(fm) => JsString(value.toString(fm))
          case _ => JsString(value.toString)
        }
  }

  private def convertDateTime(data: String): Try[DateTime] = Try(DateTime.fromIso(data))

  implicit val DateTimeReads = new Reads[DateTime] {
    def reads(json: JsValue): JsResult[DateTime] = {
      json match {
        case JsString(s) => convertDateTime(s) match {
          case Success(dt) => JsSuccess(dt)
          case Failure(e) => JsError(Seq(JsPath() -> Seq(JsonValidationError("error.expected.datetime"))))
        }
        case _ => JsError(Seq(JsPath() -> Seq(JsonValidationError("error.expected.datetime.string"))))
      }
    }
  }

  /**
   * Output comes from toStringLocal, while DateTimeReads parses with fromIso.
   */
  implicit val DateTimeWrites = new Writes[DateTime] {
    def writes(value: DateTime): JsValue =
      if (null == value) JsNull
      else JsString(value.toStringLocal())
  }

  implicit val JustTimeReads = new Reads[JustTime] {
    def reads(json: JsValue): JsResult[JustTime] = {
      json match {
        case JsString(s) => Try(JustTime.from(s)) match {
          case Success(jt) => JsSuccess(jt)
          case Failure(e) => JsError(Seq(JsPath() -> Seq(JsonValidationError("error.expected.justtime"))))
        }
        case _ => JsError(Seq(JsPath() -> Seq(JsonValidationError("error.expected.justtime.string"))))
      }
    }
  }

  implicit val JustTimeWrites = new Writes[JustTime] {
    def writes(value: JustTime): JsValue =
      if (null == value) JsNull else JsString(value.toString)
  }

  /**
   * Accepts a JSON boolean or a string; StringOps.toBoolean takes "true" or "false" in any case,
   * so "TRUE" succeeds and "yes" or "1" fails.
   */
  implicit val JBooleanReads = new Reads[JBoolean] {
    def reads(json: JsValue): JsResult[JBoolean] =
      json match {
        case JsBoolean(b) => JsSuccess(b)
        case JsString(s) => Try(s.toBoolean) match {
          case Success(b) => JsSuccess(b)
          case Failure(e) => JsError(Seq(JsPath() -> Seq(JsonValidationError(s"not able to convert '$s' to Boolean"))))
        }
        case _ => JsError(Seq(JsPath() -> Seq(JsonValidationError("error.expected.jsboolean"))))
      }
  }

  implicit val JBooleanWrites = new Writes[JBoolean] {
    def writes(value: JBoolean): JsValue =
      if (null == value) JsNull else JsBoolean(value.booleanValue())
  }

  implicit val BigIntReads = new Reads[BigInt] {
    def reads(json: JsValue): JsResult[BigInt] =
      json match {
        case JsNumber(n) => JsSuccess(n.toBigInt)
        // Parsing the string as a BigDecimal first means "1.9e2" gives 190, and toBigInt drops any
        // fraction, so "12.7" gives 12, matching how the JsNumber branch truncates.
        case JsString(s) => Try(BigDecimal(new java.math.BigDecimal(s)).toBigInt()) match {
          case Success(d) => JsSuccess(d)
          case Failure(e) => JsError(Seq(JsPath() -> Seq(JsonValidationError(s"not able to convert '$s' to Int"))))
        }
        case _ => JsError(Seq(JsPath() -> Seq(JsonValidationError("error.expected.jsnumber.or.jsstring"))))
      }
  }

  implicit val BigIntWrites = new Writes[BigInt] {
    def writes(value: BigInt): JsValue =
      if (null == value) JsNull else JsNumber(BigDecimal(value))
  }

  implicit val IntReads = new Reads[Int] {
    def reads(json: JsValue): JsResult[Int] =
      json match {
        // BigDecimal.toInt truncates fractions and keeps only the low 32 bits, so 12.9 gives 12
        // and an out-of-range number wraps instead of failing.
        case JsNumber(n) => JsSuccess(n.toInt)
        // The string path is stricter than the number path: "12.5" and "3000000000" both throw
        // NumberFormatException and produce the error.
        case JsString(s) => Try(s.toInt) match {
          case Success(d) => JsSuccess(d)
          case Failure(e) => JsError(Seq(JsPath() -> Seq(JsonValidationError(s"not able to convert '$s' to Int"))))
        }
        case _ => JsError(Seq(JsPath() -> Seq(JsonValidationError("error.expected.jsnumber.or.jsstring"))))
      }
  }

  implicit val BooleanReads = new Reads[Boolean] {
    def reads(json: JsValue): JsResult[Boolean] =
      json match {
        case JsBoolean(b) => JsSuccess(b)
        case JsString(s) => Try(s.toBoolean) match {
          case Success(b) => JsSuccess(b)
          case Failure(e) => JsError(Seq(JsPath() -> Seq(JsonValidationError(s"not able to convert '$s' to Boolean"))))
        }
        case _ => JsError(Seq(JsPath() -> Seq(JsonValidationError("error.expected.jsboolean.or.jsstring"))))
      }
  }

  implicit val LongReads = new Reads[Long] {
    def reads(json: JsValue): JsResult[Long] =
      json match {
        // As with Int, a number is truncated and reduced to 64 bits, while a string must be a
        // plain integer that fits in a Long.
        case JsNumber(n) => JsSuccess(n.toLong)
        case JsString(s) => Try(s.toLong) match {
          case Success(l) => JsSuccess(l)
          case Failure(e) => JsError(Seq(JsPath() -> Seq(JsonValidationError(s"not able to convert '$s' to Long"))))
        }
        case _ => JsError(Seq(JsPath() -> Seq(JsonValidationError("error.expected.jsnumber.or.jsstring"))))
      }
  }

  implicit val DoubleReads = new Reads[Double] {
    def reads(json: JsValue): JsResult[Double] =
      json match {
        case JsNumber(n) => JsSuccess(n.toDouble)
        case JsString(s) => Try(s.toDouble) match {
          case Success(d) => JsSuccess(d)
          case Failure(e) => JsError(Seq(JsPath() -> Seq(JsonValidationError(s"not able to convert '$s' to Double"))))
        }
        case _ => JsError(Seq(JsPath() -> Seq(JsonValidationError("error.expected.jsnumber"))))
      }
  }

  /**
   * No file is ever rebuilt from JSON: JsNull and any string, whatever its content, both succeed
   * with null, so callers must handle a null FilePart.
   */
  implicit val tempFileReads = new Reads[FilePart[TemporaryFile]] {
                def reads(json: JsValue): JsResult[FilePart[TemporaryFile]] = {
                  json match {
                    case JsNull => JsSuccess(null)
                    case JsString(_) => JsSuccess(null)
                    case _ => JsError(Seq(JsPath() -> Seq(JsonValidationError("error.expected.tempfile.string"))))
                  }}}

  /**
   * The written string is only descriptive: the "TemporaryFile:" prefix plus toString reads back
   * through tempFileReads as null, not as the original part.
   */
  implicit val tempFileWrites = new Writes[FilePart[TemporaryFile]] {
    def writes(value: FilePart[TemporaryFile]): JsValue =
      if (null == value) JsNull
      else JsString(s"TemporaryFile:${value.toString}")
  }
}
