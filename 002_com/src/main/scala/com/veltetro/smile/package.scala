/*
 * Shared definitions for the smile package: lazily created loggers, aliases for BSON, boxed Java
 * and smile date types, console and failure helpers, and string serialization through the Akka
 * actor system. Implicit wrapper classes add presence checks, naming-style conversion for strings,
 * recursive conversion between nested Scala and Java maps, and JSON/BSON document round trips. The
 * implicit TypeBinder values at the end read DateTime, CalendarDate, JustTime and Id columns from
 * a JDBC ResultSet, using a GMT calendar for the date and time types. The ParameterBinderFactory
 * values write the same four types by calling the scalike binders from the matching Rich wrappers.
 */
package com.veltetro

import java.nio.charset.StandardCharsets
import java.sql.ResultSet
import java.util
import java.util.concurrent.TimeUnit
import java.util.{Calendar, TimeZone}

import akka.serialization.SerializationExtension
import akka.util.Timeout
import com.veltetro.smile.log.Logger
import com.veltetro.smile.predef.SmilePredef
import com.veltetro.smile.scalike.SmileAsIsParameterBinder
import com.veltetro.smile.utils.MapUtil
import com.veltetro.smile.{LowPriorityImplicits, NotImplemented, SmileException, primitive}
import org.bson.types.ObjectId
import play.api.libs.json.{JsObject, Json}
import scalikejdbc.{ParameterBinder, ParameterBinderFactory, TypeBinder}

import scala.concurrent.duration.{DurationLong, FiniteDuration, Duration => ScalaDuration}
import scala.io.StdIn
import scala.util.Try

package object smile extends SmilePredef with LowPriorityImplicits {
  /**
   * Each logger is lazy, so it is built only the first time it is used.
   */
  lazy val smileLogger: Logger     = new Logger("smile")
  lazy val appLogger: Logger       = new Logger("application")
  lazy val playLogger: Logger      = new Logger("play")
  lazy val exceptionLogger: Logger = new Logger("exception")

  type Id           = org.bson.types.ObjectId
  type ObjectId     = org.bson.types.ObjectId
  type Document     = org.bson.Document
  val Document: DocumentObject.type = com.veltetro.DocumentObject

  type ISeq[T]  = collection.immutable.Seq[T]
  val ISeq = collection.immutable.Seq

  type CalendarDate     = primitive.CalendarDate
  /**
   * Each primitive type is re-exported together with its companion, so both the type and its
   * factory methods are reachable through this package.
   */
  val CalendarDate       : primitive.CalendarDate.type =  primitive.CalendarDate
  type DateInterval     = primitive.DateInterval
  val DateInterval       : primitive.DateInterval.type =  primitive.DateInterval
  type DateTime         = primitive.DateTime
  val DateTime           : primitive.DateTime.type =  primitive.DateTime
  type DateTimeInterval = primitive.DateTimeInterval
  val DateTimeInterval   : primitive.DateTimeInterval.type =  primitive.DateTimeInterval
  type JustTime         = primitive.JustTime
  val JustTime           : primitive.JustTime.type =  primitive.JustTime
  type SmileEnum   = primitive.SmileEnum
  type SmileEnumObject   = primitive.SmileEnumObject

  type JBoolean = java.lang.Boolean

  object JBoolean {
    val jtrue         = java.lang.Boolean.TRUE
    val jfalse        = java.lang.Boolean.FALSE
  }

  type JInt         = Integer
  type JLong        = java.lang.Long
  type JDouble      = java.lang.Double

  type Duration     = primitive.Duration
  val Duration       = primitive.Duration

  def waitForEnterKeyStroke(): String = {
    Predef.println("Press Enter to continue")
    StdIn.readLine()
  }

  def waitForMs(ms: Int): Unit = {
    Thread.sleep(ms)
  }

  /**
   * Its Nothing result lets it fill an expression of any type; reaching it throws NotImplemented.
   */
  def ?? : Nothing = { //Predef????
    throw new NotImplemented()
  }

  /**
   * Returns Nothing, so it can end any branch, as in val n: Int = if (ok) 1 else error("bad").
   */
  def error(message: String): Nothing = { //Predef????
    throw new SmileException(message)
  }

  /**
   * For example, timeoutInMs(500) gives a Timeout of 500 milliseconds through DurationLong.milli.
   */
  def timeoutInMs(timeInMs: Long): Timeout = new Timeout(timeInMs.milli)

  /**
   * The serializer is chosen by the runtime class of original. ISO-8859-1 maps each byte to one
   * char, and deserialize turns the chars back into bytes with the same charset.
   */
  def serialize(original: AnyRef): String = {
    // Get the Serialization Extension
    val serialization = SerializationExtension(Smile.actorSystem.akkaActorSystem)

    // Find the Serializer for it
    val serializer = serialization.findSerializerFor(original)

    // Turn it into bytes
    val ret = serializer.toBinary(original)
    new String(ret, StandardCharsets.ISO_8859_1) //TODO !!!!!!! is it ok UTF-8????
  }

  /**
   * The serializer is looked up by clazz, not by the content, so it must be the one serialize
   * picked for an object of that class. None passes no manifest to fromBinary.
   */
  def deserialize(string: String, clazz: java.lang.Class[_]): AnyRef = {
    val serialization = SerializationExtension(Smile.actorSystem.akkaActorSystem)

    // Find the Serializer for it
    val serializer = serialization.serializerFor(clazz)

    // Turn it back into an object
    serializer.fromBinary(string.getBytes(StandardCharsets.ISO_8859_1), None) // UTF-8????
  }

  implicit class RichT[T](val t: T) extends AnyVal { //TODO? write tests

    /**
     * Null, an empty Option, an empty List and the minimum sentinels count as absent:
     * Int.MinValue, Long.MinValue and, for Double, NegativeInfinity. Other empty values, such as
     * Vector() or "", count as present because only List is matched.
     */
    def present: Boolean = t match {
      case null                      => false
      case x: Option[_]  if x.isEmpty => false
      case x: List[_]    if x.isEmpty => false
      case x: Int        if x == Int.MinValue => false
      case x: Long       if x == Long.MinValue => false
      case x: Double     if x == Double.NegativeInfinity => false
      case _                         => true
    }

    def absent: Boolean = !present

    /**
     * With the default "", only the value is printed; 5.println("x") prints "x 5".
     */
    def println(withSomeString: String = ""): Unit = {
      import java.lang.System.out
      out.println(if(withSomeString == "") safeToString else withSomeString + " " + safeToString)
    }

    /**
     * Prints the value and also returns its text, so it can sit inside an expression.
     */
    def println: String = {
      System.out.println(safeToString)
      safeToString
    }

    /**
     * Unlike option, which maps only null to None, option2 uses present, so Long.MinValue.option2
     * is None while 0L.option2 is Some(0).
     */
    def option2 : Option[T] = if(present) Some(t) else None

    def option: Option[T] = Option(t)

    private def safeToString: String = if (t == null) "null" else t.toString

    /**
     * Hands the value unchanged to SmileAsIsParameterBinder for use as a scalikejdbc parameter.
     */
    def toScalike: ParameterBinder = SmileAsIsParameterBinder(t) //TODO rename???
  }

  implicit class RichThrowable(val data: Throwable) extends AnyVal {
    /**
     * Each frame goes on its own line, ending with a newline. The size overload keeps only the top
     * size frames.
     */
    def stackTraceString: String = data.getStackTrace.map(_.toString).mkString("", "\n", "\n")

    def stackTraceString(size: Int): String = data.getStackTrace.take(size).map(_.toString).mkString("", "\n", "\n")

    def asString: String =
    s"""----------------------------------
                    |${data.toString}
                    |$stackTraceString
                    |-------------------------------------------""".stripMargin
  }

  implicit class RichSeq[T](val data: Seq[T]) extends AnyVal {
    /**
     * Groups by toString, so different values with equal text count as duplicates; it returns the
     * texts, e.g. Seq(1, 2, 1) gives Set("1").
     */
    def duplicates : Set[String] = data.toList.groupBy(_.toString).filter(_._2.size > 1).keySet

    def has(t: T): Boolean = data.contains(t)

    /**
     * True only if every listed value is in data. Requiring two fixed arguments keeps this
     * overload apart from has(t).
     */
    def has(tf: T, ts: T, t: T*): Boolean = (tf :: ts :: t.toList).forall(data.contains)

    def toJavaList: java.util.List[T] = {
      // A null sequence gives null, not an empty list.
      if(data == null) return null
      val ret = new java.util.ArrayList[T]()
      data.foreach(ret.add)
      ret
    }

    /**
     * Keeps the first element for each key of f. The result follows the order of the grouping map,
     * so input order is not guaranteed.
     */
    def distinct[B](f: T => B): Seq[T] = {
      data.groupBy(f).values.toSeq.map(_.head)
    }

  }

  implicit class RichOption[T](val data: Option[T]) extends AnyVal {
    def present: Boolean = data.isDefined

    def absent: Boolean = data.isEmpty

  }

  implicit class RichIterator[T](val data: java.util.Iterator[T]) {

    /**
     * Each call reads through to the Java iterator, so both share one position.
     */
    def toScalaIterator: scala.collection.Iterator[T] = new Iterator[T] {
      def hasNext: Boolean = data.hasNext
      def next(): T = data.next()
    }

  }

  implicit class RichString(val data: String) extends AnyVal {

    /**
     * asJsonJsObject throws if the text is not valid JSON or its root is not an object;
     * parseToJsObject returns either case as a Failure.
     */
    def asJsonJsObject: JsObject      = Json.parse(data).asInstanceOf[JsObject]
    def parseToJsObject: Try[JsObject] = Try(Json.parse(data)).map(_.asInstanceOf[JsObject])

    /**
     * Lowercases only the first char, e.g. "UserName" becomes "userName"; an empty string throws
     * at charAt(0).
     */
    def smallize : String = data.charAt(0).toLower.toString + data.substring(1) //TODO

    def underscoreToCap: String = stringToCap("_") //TODO toCamel???
    def minusToCap: String = stringToCap("-")

    def capToUnderscore: String = capToString("_")

    def capToMinus: String = capToString("-")

    /**
     * Splits on the separator, drops empty pieces and capitalizes every piece after the first. So
     * "user_first_name" gives "userFirstName" and "_x" gives "X", because piece 0 is empty and
     * piece 1 is capitalized.
     */
    private def stringToCap(inputString: String): String = {
      val names = data.split(inputString)
      val newName = new StringBuilder
      var i = 0
      while (i < names.length) {
        if (names(i) != "") {
          if (i > 0) {
            val temp = names(i).substring(0, 1).toUpperCase + names(i).substring(1)
            newName.append(temp)
          }
          else {
            newName.append(names(i))
          }
        }
        i += 1
      }
      newName.toString
    }

    /**
     * Copies the first char as is, and puts the separator before each later uppercase letter,
     * lowered. Only the first digit in the string gets a separator. With "_", "userId2Name" gives
     * "user_id_2_name" and "a12" gives "a_12". An empty string throws at charAt(0).
     */
    private def capToString(str: String) = {
      val ret = new StringBuilder
      ret.append(data.charAt(0))
      var digital = false
      var i       = 1
      while (i < data.length) {
        val ch = data.charAt(i)
        if (Character.isUpperCase(ch)) ret.append(str + Character.toLowerCase(ch))
        else if (Character.isDigit(ch) && !digital) {
          digital = true
          ret.append(str + ch)
        }
        else ret.append(ch)
        i += 1
      }
      ret.toString
    }

    /**
     * The ObjectId constructor throws if the text is not a valid ObjectId hex string.
     */
    def toId = new ObjectId(data)

  }

  implicit class RichJDouble(val data: JDouble) extends AnyVal with Ordered[JDouble] {

    /**
     * Mixing in Ordered lets <, >, <= and >= work directly on boxed values, using the implicit
     * Ordering.
     */
    override def compare(that: JDouble) = implicitly[Ordering[JDouble]].compare(data, that)
  }

  implicit class RichJInt(val data: JInt) extends AnyVal with Ordered[JInt]  {

    override def compare(that: JInt): Int = implicitly[Ordering[JInt]].compare(data, that)

  }

  implicit class RichJBoolean(val data: JBoolean) extends AnyVal with Ordered[JBoolean]  {

    override def compare(that: JBoolean) = implicitly[Ordering[JBoolean]].compare(data, that)

    /**
     * Unboxing a null throws a NullPointerException; toScalaBooleanOrFalse maps null to false
     * instead.
     */
    def toScalaBoolean: Boolean = data

    def toScalaBooleanOrFalse: Boolean = if (data == null) false else data.booleanValue
  }

  implicit class RichLong(val data: Long) extends AnyVal with Ordered[Long]  {

    override def compare(that: Long) = implicitly[Ordering[Long]].compare(data, that)

    /**
     * milliSeconds builds smile's own Duration, while seconds builds a Scala FiniteDuration.
     */
    def milliSeconds: Duration = Duration.milliSeconds(data)

    def seconds: FiniteDuration = ScalaDuration.create(data, TimeUnit.SECONDS)
  }

  implicit class RichJLong(val data: JLong) extends AnyVal with Ordered[JLong] {

    override def compare(that: JLong): Int = implicitly[Ordering[JLong]].compare(data, that)

  }

  implicit class RichBoolean(val data: Boolean) extends AnyVal  {
    def toJavaBoolean: JBoolean = data

    /**
     * true gives Some(true) and false gives None.
     */
    def toTrueOption: Option[Boolean] = data.option.filter(x => x)

    def not : Boolean = !data

  }

  implicit class RichDateTime(val data: DateTime) extends AnyVal {

    /**
     * The returned binder is what dtParameterBinderFactory applies to (stmt, idx) when a DateTime
     * is a query parameter.
     */
    def scalike: DateTimeBinder = new DateTimeBinder(data)

  }

  implicit class RichCalendarDate(val data: CalendarDate) extends AnyVal {

    def scalike: CalendarDateBinder = new CalendarDateBinder(data)

  }

  implicit class RichJustTime(val data: JustTime) extends AnyVal {

    def scalike: JustTimeBinder = new JustTimeBinder(data)

  }

  implicit class RichId(val data: Id) extends AnyVal { //TODO rename stuff like this???

    def scalike: IdBinder = new IdBinder(data)

  }

  implicit class RichMap(val data: Map[String, Any]) extends AnyVal {

    def flat: Map[String, Any] = MapUtil.flatten(data)
    def unflat: Map[String, Any] = MapUtil.unflatten(data)

    def toJavaMap: java.util.Map[String, Any] = toJavaMap1(data)

    /**
     * Nested Maps become Java maps and Lists become ArrayLists. The first element decides for the
     * whole list: if it is a Map, every element is converted as a map. Other values pass through
     * as they are.
     */
    private def toJavaMap1(map: Map[String, Any]): java.util.Map[String, Any] = {
      import scala.collection.JavaConverters._
      val ret = new java.util.HashMap[String, Any]().asScala
      ret ++= map.transform { case (name: String, value: AnyRef) =>
        value match {
          case map: Map[_, _] => toJavaMap1(map.asInstanceOf[Map[String,Any]])
          case list: List[Any] =>  if(list.isEmpty) new java.util.ArrayList[Any]() else
            list(0) match {
              case _: Map[_, _] => list.map{p => toJavaMap1(p.asInstanceOf[Map[String,Any]])}.toJavaList
              case _ => list.toJavaList
            }
          case other => other
        }
      }
      ret.asJava
    }

  }

  implicit class RichJMap(val data: java.util.Map[String, Any]) extends AnyVal { //todo write tests

    def toScalaMap: Map[String, Any] = toScalaMap1(data)

    // nested maps and lists are converted in place inside the given java map before copying
    private def toScalaMap1(map: java.util.Map[String, Any]): Map[String, Any] = {
      import scala.collection.JavaConverters._
      // The Java map's entries are mapped by a transform over its asScala wrapper before being
      // added to an empty immutable Map. An empty Java list becomes an empty List, and any other
      // list takes its handling from its first element, as in toJavaMap.
      Map[String, Any]() ++ map.asScala.transform { case (name: String, value: AnyRef) =>
        value match {
          case map: java.util.Map[_, _] => toScalaMap1(map.asInstanceOf[java.util.Map[String,Any]])
          case list: java.util.List[Any] =>
            if(list.size() == 0) List() else {
              if(list.get(0).isInstanceOf[java.util.Map[_, _]]) {
                List() ++ list.asScala.map(p => toScalaMap1(p.asInstanceOf[java.util.Map[String,Any]]))
              } else List() ++ list.asScala
            }
          case other => other
        }
      }
    }

  }

  implicit class RichDocument(val data: Document) extends AnyVal {

    /**
     * Round-trips through the JSON text from Document.toJson, so special BSON types appear in
     * whatever JSON form toJson writes.
     */
    def toJsObject: JsObject = Json.parse(data.toJson).asInstanceOf[JsObject]

  }

  implicit class RichJsObject(val data: JsObject) extends AnyVal {
    /**
     * Goes back through JSON text, parsed by DocumentObject.parse.
     */
    def toDocument: Document = Document.parse(data.toString)
  }

  /**
   * Passing a GMT Calendar makes JDBC read timestamps as GMT instead of in the JVM's default time
   * zone.
   */
  implicit val dateTimeTypeBinder: TypeBinder[DateTime] = new TypeBinder[DateTime] {
    private val gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"))

    def apply(rs: ResultSet, columnIndex: Int): DateTime = DateTime.from(rs.getTimestamp(columnIndex, gmt))
    def apply(rs: ResultSet, columnLabel: String): DateTime = {
      rs.getTimestamp(columnLabel, gmt)
      DateTime.from(rs.getTimestamp(columnLabel, gmt))
    }
  }

  implicit val calendarDateTypeBinder: TypeBinder[CalendarDate] = new TypeBinder[CalendarDate] {
    private val gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"))

    def apply(rs: ResultSet, columnIndex: Int): CalendarDate = CalendarDate.fromAtGmt(rs.getDate(columnIndex, gmt))
    def apply(rs: ResultSet, columnLabel: String): CalendarDate = CalendarDate.fromAtGmt(rs.getDate(columnLabel, gmt))
  }

  implicit val justTimeTypeBinder: TypeBinder[JustTime] = new TypeBinder[JustTime] {
    private val gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"))

    def apply(rs: ResultSet, columnIndex: Int): JustTime = JustTime.fromAtGmt(rs.getTime(columnIndex, gmt))
    def apply(rs: ResultSet, columnLabel: String): JustTime = JustTime.fromAtGmt(rs.getTime(columnLabel, gmt))
  }

  /**
   * The column must hold ObjectId hex text, which is parsed by the ObjectId constructor.
   */
  implicit val idTypeBinder: TypeBinder[Id] = new TypeBinder[Id] {
    def apply(rs: ResultSet, columnIndex: Int): Id = new ObjectId(rs.getString(columnIndex))
    def apply(rs: ResultSet, columnLabel: String): Id = new ObjectId(rs.getString(columnLabel))
  }

  /**
   * Each factory defers to the scalike binder of its Rich wrapper, so these four types can be
   * passed straight into scalikejdbc queries.
   */
  implicit val cdParameterBinderFactory: ParameterBinderFactory[CalendarDate] = ParameterBinderFactory {
    value => (stmt, idx) => value.scalike(stmt, idx)
  }

  implicit val dtParameterBinderFactory: ParameterBinderFactory[DateTime] = ParameterBinderFactory {
    value => (stmt, idx) => value.scalike(stmt, idx)
  }

  implicit val jtParameterBinderFactory: ParameterBinderFactory[JustTime] = ParameterBinderFactory {
    value => (stmt, idx) => value.scalike(stmt, idx)
  }

  implicit val oidParameterBinderFactory: ParameterBinderFactory[Id] = ParameterBinderFactory {
    value => (stmt, idx) => value.scalike(stmt, idx)
  }

}
