/*
 * Builds sbt settings for a module described by a SlickModuleNode. The first is an input task that
 * reads a live database schema through Slick and appends text generated from it to the module's
 * lang file. Two input tasks create the next numbered SQL or Scala migration file. Six further
 * settings come from TaskCreator.createRunTask, each naming the module's fqMigrationClassName plus
 * a suffix. compileTaskList gathers them all, and the Models case classes wrap Slick's model so
 * templates can read names and types through bean getters.
 */
package com.veltetro.relax.rsbt

import java.io.File

import com.veltetro.Relax._
import com.veltetro.relax.reader.slick.SlickModuleReader
import com.veltetro.relax.reader.{ConfigReader, SlickModuleNode, SmileXml}
import com.veltetro.relax.util.ClassGenHelper
import sbt.Keys._
import sbt._

import scala.collection.JavaConverters._
import scala.concurrent.Await
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration.Duration
import slick.ast.ColumnOption
import slick.jdbc.JdbcProfile
import slick.model.{Column, ForeignKey, Model, PrimaryKey, Table}

object SlickTasks {

  /**
   * Each of these six helpers looks up the module's root node on every call and appends a fixed
   * suffix to its fqMigrationClassName: a root name of a.Mig gives a.MigInit here. The result goes
   * to TaskCreator.createRunTask with a task name and a description.
   */
  private def createMigrationInitTask(moduleName: String) = {
    val fqClassName = SlickModuleReader.getSlickModuleRootNode(moduleName).fqMigrationClassName + "Init"
    TaskCreator.createRunTask("schema-init", "initialize schema", fqClassName)
  }

  private def createMigrationInfoTask(moduleName: String) = {
    val fqClassName = SlickModuleReader.getSlickModuleRootNode(moduleName).fqMigrationClassName + "Info"
    TaskCreator.createRunTask("schema-info", "schema info", fqClassName)
  }

  private def createMigrationValidateTask(moduleName: String) = {
    val fqClassName = SlickModuleReader.getSlickModuleRootNode(moduleName).fqMigrationClassName + "Validate"
    TaskCreator.createRunTask("schema-validate", "validate migration", fqClassName)
  }

  private def createMigrationGoTask(moduleName: String) = {
    val fqClassName = SlickModuleReader.getSlickModuleRootNode(moduleName).fqMigrationClassName + "Go"
    TaskCreator.createRunTask("schema-migrate", "migrate up to the latest", fqClassName)
  }

  private def createMigrationCleanTask(moduleName: String) = {
    val fqClassName = SlickModuleReader.getSlickModuleRootNode(moduleName).fqMigrationClassName + "Clean"
    TaskCreator.createRunTask("schema-clean", "clean schema", fqClassName)
  }

  private def createMigrationRepairTask(moduleName: String) = {
    val fqClassName = SlickModuleReader.getSlickModuleRootNode(moduleName).fqMigrationClassName + "Repair"
    TaskCreator.createRunTask("schema-repair", "repair schema", fqClassName)

  }

  /**
   * The version is one above the highest number found in both migration directories, and the
   * arguments are joined with underscores. For example, with V3 as the highest and the arguments
   * add users, the file is V4__add_users.sql.
   */
  private def createMigrationSqlTaskSetting(moduleNode: SlickModuleNode) = {
    val key = InputKey[Unit]("schema-create-sql", "create the sql file")
    key := {
      val args: Seq[String] = Def.spaceDelimited("<arg>").parsed
      // the setting's logger, not streams: sbt 1.9.9 shows neither the key nor the message of a failing task that takes its streams
      val log = sLog.value

      // With no arguments the task fails here, before any directory is scanned or written.
      if (args.size < 1) sys.error("expected : schema-create-sql <description> <description> ...")

      val version = findLatestVersionNumber(moduleNode) + 1
      val description = args.mkString("_")
      val fileName = s"V${version}__$description.sql"

      createMigrationSqlFile(fileName, moduleNode, log)
    }
  }

  private def createMigrationSqlFile(fileName: String, moduleNode: SlickModuleNode, log: Logger): Unit = {
    // This is the same directory findLatestVersionNumber scans, and it already created it, so each
    // new file raises the next version by one.
    val file = new File(moduleNode.confDir + "/migration/" + moduleNode.name.toLowerCase + "/" + fileName)
    // An existing file is left untouched, and the task still ends without error.
    if (file.exists()) {
      log.info("file already exists:" + file.getAbsolutePath)
      return
    }

    val content =
      """/*
          |write sqls separated by ;
          |*/
        """.stripMargin

    IO.write(file, content)

    log.info("file created as:" + file.getAbsolutePath)
  }

  /**
   * Scala and SQL migrations share one numbering, so after creating a Scala V4 the next SQL file
   * becomes V5.
   */
  private def createMigrationScalaTaskSetting(moduleNode: SlickModuleNode) = {
    val key = InputKey[Unit]("schema-create-scala", "create the scala file")
    key := {
      val args: Seq[String] = Def.spaceDelimited("<arg>").parsed
      // the setting's logger, not streams: sbt 1.9.9 shows neither the key nor the message of a failing task that takes its streams
      val log = sLog.value

      if (args.size < 1) sys.error("expected : schema-create-scala <description> <description> ...")

      val version = findLatestVersionNumber(moduleNode) + 1
      val description = args.mkString("_")
      val className = s"V${version}__$description"

      createMigrationScalaFile(className, moduleNode, log)
    }
  }

  private def createMigrationScalaFile(className: String, moduleNode: SlickModuleNode, log: Logger): Unit = {
    // The class goes in package migration.<lowercased module name>; helper.fileExists decides
    // whether anything is written.
    val fqClassName = "migration." + moduleNode.name.toLowerCase + "." + className
    val helper = new ClassGenHelper(fqClassName, moduleNode.srcDir)
    if (helper.fileExists) {
      log.info("file already exists:" + helper.file.getAbsolutePath)
      return
    }

    // The createMigrationScala template from slick.txt gets the helper and the module's root node,
    // and its rendered text becomes the whole file.
    val template = ClassGenHelper.getTemplate("slick.txt", "createMigrationScala")
    template.setAttribute("helper", helper)
    template.setAttribute("slickModuleRootNode", SlickModuleReader.getSlickModuleRootNode(moduleNode.name))

    helper.writeToFile(template.toString)

    log.info("file created as:" + helper.file.getAbsolutePath)
  }

  /**
   * listFiles gives null for a directory that does not exist, so each directory is created first.
   * Only files named V...__... with the right extension count, and the text between V and the
   * first "__" is taken as the number: V12__add_index.sql gives "12". A name such as Vx__a.sql
   * makes toInt throw NumberFormatException.
   */
  private def findLatestVersionNumber(moduleNode: SlickModuleNode) = {
    //find the sql
    val sqlMigDir: File = new File(moduleNode.confDir + "/migration/" + moduleNode.name.toLowerCase)
    if (!sqlMigDir.exists()) sqlMigDir.mkdirs()

    val sqlNumbers: Array[String] = sqlMigDir.listFiles()
      .filter(f => f.isFile)
      .map(f => f.getName)
      .filter(name => name.startsWith("V") && name.contains("__") && name.endsWith(".sql"))
      .map(name => name.substring(1, name.indexOf("__")))

    val scalaMigDir: File = new File(moduleNode.srcDir + "/migration/" + moduleNode.name.toLowerCase)
    if (!scalaMigDir.exists()) scalaMigDir.mkdirs()

    val scalaNumbers: Array[String] = scalaMigDir.listFiles()
      .filter(f => f.isFile)
      .map(f => f.getName)
      .filter(name => name.startsWith("V") && name.contains("__") && name.endsWith(".scala"))
      .map(name => name.substring(1, name.indexOf("__")))

    (sqlNumbers ++ scalaNumbers)
      .map(s => s.toInt)
      .sorted
      .reverse
      .headOption.getOrElse(0)
  }

  def taskList(moduleName: String): Seq[Def.Setting[_]] = {
    compileTaskList(moduleName)
  }

  def compileTaskList(moduleName: String): Seq[Def.Setting[_]] = {

    // The cast throws ClassCastException if the module's node is not a SlickModuleNode.
    val moduleNode: SlickModuleNode = SmileXml.getModuleNode(moduleName).asInstanceOf[SlickModuleNode]

    // Only the setting half of the pair is kept; the key is dropped.
    lazy val prePrepareTaskSetting = createPrePrepareTaskSetting(moduleNode)._2

    Seq(
      prePrepareTaskSetting
      , createMigrationSqlTaskSetting(moduleNode)
      , createMigrationScalaTaskSetting(moduleNode)
    ) ++
      createMigrationInitTask(moduleName) ++
      createMigrationInfoTask(moduleName) ++
      createMigrationValidateTask(moduleName) ++
      createMigrationGoTask(moduleName) ++
      createMigrationCleanTask(moduleName) ++
      createMigrationRepairTask(moduleName)
  }

  /**
   * The key is returned alongside its setting so callers can refer to the task.
   */
  def createPrePrepareTaskSetting(slickModuleNode: SlickModuleNode): (InputKey[Unit], Def.Setting[InputTask[Unit]]) = {
    val prepareTaskKey = InputKey[Unit]("pre-prepare", "updates .kslick file based on the database state")
    prepareTaskKey -> (prepareTaskKey := {

      val args: Seq[String] = Def.spaceDelimited("<arg>").parsed // table names
    val model = createModel(slickModuleNode)

      // Names are matched case-insensitively, and one unknown name fails the whole task before any
      // code is generated. With a database holding only USERS, the arguments users foo throw an
      // error naming foo.
      val notFoundTableNames = args.filterNot(tableName => model.tables.exists(_.name.table.toLowerCase == tableName.toLowerCase))
      if (!notFoundTableNames.isEmpty) {
        throw new Exception("the following tables are not found in db:" + notFoundTableNames.mkString(","))
      }

      // With no arguments every table is used. Otherwise the model's table order is kept and
      // tables are filtered by dbName, so users orders yields them in database order.
      val tableList = if (args.isEmpty) Models.SModel(model).tableList
      else Models.SModel(model).tableList.asScala.filter(t => args.exists(a => a.toLowerCase == t.dbName.toLowerCase())).asJava

      generateCode(slickModuleNode, tableList)
    })
  }

  /**
   * The slickDriver entry must be the fully qualified name of a JdbcProfile object, which
   * companion2 loads by reflection. The separate prePrepareJdbcDriver names the JDBC driver class
   * for the connection.
   */
  private[rsbt] def createModel(slickModuleNode: SlickModuleNode): Model = {

    val config = ConfigReader.readConfig(slickModuleNode)

    val slickDriver = config.getString("slickDriver")

    val profile: JdbcProfile = companion2[JdbcProfile](slickDriver)

    val url = config.getString("url")
    val prePrepareJdbcDriver = config.getString("prePrepareJdbcDriver")
    val username = config.getString("username")
    val password = config.getString("password")

    import profile.api._
    val database: profile.backend.DatabaseDef = Database.forURL(url, username, password, driver = prePrepareJdbcDriver)

    // The call blocks until the model is read. The finally clause closes the database even when
    // reading fails, and the exception still propagates.
    try Await.result(database.run(profile.createModel()), Duration.Inf)
    finally database.close()
  }

  // returns the instance of the Scala object with the given fully qualified name
  def companion2[T: reflect.ClassTag](name: String): T =
    // The object's name must resolve through this class's class loader; otherwise reflection
    // throws.
    reflect.runtime.universe.runtimeMirror(getClass.getClassLoader)
      .reflectModule(reflect.runtime.universe.runtimeMirror(getClass.getClassLoader).staticModule(name))
      .instance.asInstanceOf[T]

  def generateCode(slickModuleNode: SlickModuleNode, tableList: java.util.List[Models.STable]) = {

    // The rendered text is appended rather than written, so running the task twice adds the tables
    // twice.
    val template = ClassGenHelper.getTemplate("slick.txt", "langCode")
    template.setAttribute("slickModuleNode", slickModuleNode)
    template.setAttribute("tableList", tableList)

    val langFileName = slickModuleNode.langFileName
    ClassGenHelper.appendToFile(langFileName, template.toString)

  }

}

object Models {

  /**
   * BeanProperty adds a getTableList getter, the bean form of access the templates use.
   */
  case class SModel(model: Model) {
    @scala.beans.BeanProperty
    val tableList: java.util.List[STable] = model.tables.map(t => STable(t)).asJava
  }

  case class STable(table: Table) {
    @scala.beans.BeanProperty
    val name: String = table.name.table.toLowerCase.capitalize.underscoreToCap
    @scala.beans.BeanProperty
    val dbName: String = table.name.table
    @scala.beans.BeanProperty
    val columnList: java.util.List[SColumn] = table.columns.map(c => SColumn(c)).asJava
    @scala.beans.BeanProperty
    val isPk: Boolean = !table.primaryKey.isEmpty
    @scala.beans.BeanProperty
    lazy val pk = SPK(table.primaryKey.get)
    @scala.beans.BeanProperty
    val fkList: java.util.List[SFK] = table.foreignKeys.map(fk => SFK(fk)).asJava

  }

  case class SPK(pk: PrimaryKey) {
    @scala.beans.BeanProperty
    val dbName: String = pk.name.getOrElse("pk")
    @scala.beans.BeanProperty
    val name: String = pk.name.getOrElse("pk").camelCase
    @scala.beans.BeanProperty
    val columnNames: String = pk.columns.map(c => c.name.camelCase).mkString(",")
  }

  case class SFK(fk: ForeignKey) {
    @scala.beans.BeanProperty
    val dbName: String = fk.name.getOrElse("fk")
    @scala.beans.BeanProperty
    val name: String = fk.name.getOrElse("fk").camelCase
    @scala.beans.BeanProperty
    val columnNames: String = fk.referencingColumns.map(c => c.name.camelCase).mkString(",")
    @scala.beans.BeanProperty
    val fname: String = fk.referencedTable.table.toLowerCase.capitalize.underscoreToCap
    @scala.beans.BeanProperty
    val fColumnNames: String = fk.referencedColumns.map(c => c.name.camelCase).mkString(",")
  }

  case class SColumn(column: Column) {

    @scala.beans.BeanProperty
    val name: String = column.name.camelCase
    @scala.beans.BeanProperty
    val dbName: String = column.name
    @scala.beans.BeanProperty
    val dbType: String = column.nullable match {
      case true => this.smileType + "?"
      case false => this.smileType
    }
    @scala.beans.BeanProperty
    val isPk: Boolean = column.options.contains(ColumnOption.PrimaryKey)
    @scala.beans.BeanProperty
    val isAutoInc: Boolean = column.options.contains(ColumnOption.AutoInc)

    lazy val smileType: String = column.tpe match {
      case "java.sql.Timestamp" => "DateTime"
      case "java.sql.Date" => "CalendarDate"
      case "java.sql.Time" => "JustTime"
      // Any other type string passes through unchanged, so "String" stays "String".
      case s@_ => s
    }
  }

}
