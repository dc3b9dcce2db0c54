/*
 * Runs console commands chosen by name. The commands print project and module details, create or
 * drop indices across every Mongo module node, every stream module node and the snapshot store, or
 * print random quotes from a text file. Unknown commands only print a "command not found" message.
 * The result of handle is true in every case.
 */
package com.veltetro.smile.command

import com.veltetro.Smile
import com.veltetro.smile.SmileModule
import com.veltetro.smile.query.SnapshotMongoGateway

import scala.io.Source
import scala.util.{Random, Try}

object SimpleSmileCommandHandler {

  def handle(command:String,args:List[String]):Boolean = {

    command match {
      case "quote" => handleQuote(args)
      case "ensureAllIndices" => simpleEnsureAllIndices()
      case "dropAllIndices"   => simpleDropAllIndices()
      case "aboutProject"     => about()
      case whatever => println(s"$whatever: command not found")
    }
    true

  }

  def about() = {

    val smileString = s"built with smile-${Smile.smileVersion}"
    // If projectName equals releaseName this prints "Release: <release>-<version>". Otherwise it
    // prints the bundle form, with projectName in parentheses after the version.
    val projectString = SmileModule.projectName match {
      case name if name == SmileModule.releaseName => s"Release: ${SmileModule.releaseName}-${SmileModule.version}"
      case _ => s"Bundle Release: ${SmileModule.releaseName}-${SmileModule.version}(${SmileModule.projectName})"
    }

    println(
      s"""$projectString, $smileString
         """.stripMargin)

    // Prints the lib and source module lists between the header line and a closing blank line.
    moduleList

    println("\n")

  }

  def simpleEnsureAllIndices() = {

    // A new handler is built for each node. Mongo nodes get all of their indices ensured, but
    // stream nodes only get the etype index. The snapshot indices come last.
    SmileModule.mongoModuleNodes.foreach(x=> {
      println(s"ensureAllIndices for ${x.name} :")
      new MongoCommandHandler(x).ensureAllIndices() })

    SmileModule.streamModuleNodes.foreach(x=> {
      println(s"ensureAllIndices for ${x.name} :")
      new StreamCommandHandler(x).ensureEtypeIndex() })

    SnapshotMongoGateway.createIndices()
  }

  def simpleDropAllIndices() = {
    // Undoes simpleEnsureAllIndices in the same order: Mongo nodes, then stream etype indices,
    // then snapshot indices.
    SmileModule.mongoModuleNodes.foreach(x=> {
      println(s"dropAllIndices for ${x.name} :")
      new MongoCommandHandler(x).dropAllIndices() })

    SmileModule.streamModuleNodes.foreach(x=> {
      println(s"dropAllIndices for ${x.name} :")
      new StreamCommandHandler(x).dropEtypeIndex() })

    SnapshotMongoGateway.dropIndices()
  }

  def moduleList() = {
    val moduleList = SmileModule.moduleList

    // partition puts lib modules on the left and source modules on the right. A heading whose list
    // is empty is not printed.
    val (libModules, sourceModules) = moduleList.partition(_.isLib)
    if(libModules.nonEmpty) println(
      s"Lib Modules : ${libModules.map(_.name).mkString(", ")}\n")
    if(sourceModules.nonEmpty) println(s"Modules : ${sourceModules.map(_.name).mkString(", ")}")

  }

  def handleQuote(args: List[String]) = {

    // No argument, or a first argument that is not an integer such as "abc", gives 1 quote. Zero
    // or a negative number prints no quotes, because the range 1 to howMany is then empty.
    val howMany:Int = if(args.nonEmpty) Try(args.head.toInt).toOption.getOrElse(1) else 1

    val resourceName = s"${Smile.appPath}/conf/quotes.txt"

    val file = new java.io.File(resourceName)

    if(file.exists()) {

      val source = Source.fromFile(new java.io.File(resourceName))
      // Lines that are empty or only whitespace are dropped. The finally closes the source even if
      // reading fails.
      val lines: List[String] = try source.getLines().filterNot(x => x.trim.length == 0).toList finally source.close()

      if(lines.isEmpty) println("Have a file 'quotes.txt' under conf dir; add your quotes there.")
      else (1 to howMany).foreach(x => {
        val rnd = new Random()
        val range = 1 to lines.length
        // With no non-blank lines the range would be empty and nextInt(0) would throw, so a
        // blank file is reported before this loop.
        val number = range(rnd.nextInt(range.length))

        // number runs from 1 to the line count, so subtracting one gives a valid index. For
        // example, with 3 lines, nextInt(3)=2 gives number 3 and then lines(2).
        val quote = lines(number - 1)
        println(s"""\n$quote""")
        // The pause also follows the last quote, so printing n quotes takes about n×10 seconds.
        Thread.sleep(10000)
      })
    } else {
      println("Have a clue. They're cheap.  All you have to do is pay ttention.")
      println("Have a file 'quotes.txt' under conf dir; add your quotes there.")
    }
  }

}
