/*
 * Runs MongoDB maintenance subcommands for one module. The "collection" entry point parses its
 * argument list with a scopt parser into a CollectionConfig, then dispatches on the chosen command
 * to print per-collection counts or to ensure or drop indices through the module's MongoMeta. The
 * parser sits in a companion object nested in the handler instance, so its collection-name
 * validation reads the same meta that the actions use. Names listed in newFunctionsAvailable are
 * the ones the inherited reflective execute can call.
 */
package com.veltetro.smile.command

import com.veltetro.smile.{MongoSmileModule, RichT}
import com.veltetro.smile.mongo.MongoMeta
import scopt.OptionParser

class MongoCommandHandler(mongoModule : MongoSmileModule) extends SmileCommandHandler {
	val moduleName = mongoModule.name

	val meta : MongoMeta =  mongoModule.meta

	import scala.collection.JavaConverters._
	private def stat () : Unit = {
		// Counts the documents in each collection the database lists and builds a name-to-count
		// map, so printing order follows the map rather than the listing; a line looks like users
		// -> 12.
		val ret = meta.db.listCollectionNames.asScala.toList.map(collectionName => {
			collectionName -> meta.db.getCollection(collectionName).count
		}).toMap

		ret.map({ case (key, value) => s"$key -> $value"}).mkString("\n").println
	}

	def ensureAllIndices () : Unit = {
		meta.ensureAllIndices()
	}

	def ensureIndices (collectionName : String) : Unit = {
		meta.ensureIndices(collectionName)
	}

	def dropIndices (collectionName : String) : Unit = {
		meta.dropIndices(collectionName)
	}

	def dropAllIndices () : Unit = {
		meta.dropAllIndices()
	}

	override val newFunctionsAvailable = "collection" :: "moduleCommands" :: Nil

	/**
	 * Reached through execute by reflection, so it must stay public and take exactly one
	 * List[String]. parse yields None on bad input, so nothing runs then, and with usage
	 * suppressed on error only the error text shows.
	 */
	def collection(args: List[String]) = {
		CollectionConfig.parser.parse(args, CollectionConfig()) foreach { config =>
			if (config.stat) {
				stat()
			} else if (config.ensureAllIndices) {
				ensureAllIndices()
			} else if (config.ensureIndices) {
				ensureIndices(config.collectionName)
			} else if (config.dropAllIndices) {
				dropAllIndices()
			} else if (config.dropIndices) {
				dropIndices(config.collectionName)
			}
		}
	}

	/**
	 * The default null command is what checkConfig rejects, and at most one flag is true because
	 * each one compares the same single command string.
	 */
	case class CollectionConfig(command: String = null, collectionName: String = null) {
		val stat = command == "stat"
		val ensureIndices = command == "ensureIndices"
		val ensureAllIndices = command == "ensureAllIndices"
		val dropIndices = command == "dropIndices"
		val dropAllIndices = command == "dropAllIndices"
	}

	object CollectionConfig {
		val parser = new OptionParser[CollectionConfig]("collection") {
			override def showUsageOnError = false

			cmd("stat").action((_, c) => c.copy(command = "stat"))
				.text("count the rows in each collection for now!")

			note("\n")
			cmd("ensureIndices").action((_, c) => c.copy(command = "ensureIndices"))
				.text("ensure indices for the collection")
				.children({
					arg[String]("<collectionName>")
						.action((name, c) => c.copy(collectionName = name))
						.validate(collectionName => {
							// Rejects names that meta does not know before any index work starts,
							// and lists the valid names in the message.
							if (meta.collectionNames.contains(collectionName)) {
								success
							} else {
								failure(s"not a valid collection : $collectionName : valid values :${meta.collectionNames.mkString(", ")}")
							}
						})
						.text("provide the collection name")
				})

			note("\n")
			cmd("ensureAllIndices").action((_, c) => c.copy(command = "ensureAllIndices"))
				.text("ensure all indices for all collections")

			note("\n")
			cmd("dropIndices").action((_, c) => c.copy(command = "dropIndices"))
				.text("drop indices for the collection")
				.children({
					arg[String]("<collectionName>")
						.action((name, c) => c.copy(collectionName = name))
						.validate(collectionName => {
							if (meta.collectionNames.contains(collectionName)) {
								success
							} else {
								failure(s"not a valid collection : $collectionName : valid values :${meta.collectionNames.mkString(", ")}")
							}
						})
						.text("provide the collection name")
				})

			note("\n")
			cmd("dropAllIndices").action((_, c) => c.copy(command = "dropAllIndices"))
				.text("drop all indices for all collections")

			note("\n")
			help("help")
				.text("prints this usage text")

			checkConfig(c =>
				if (c.command != null) success
				else failure("missing one of the commands"))
		}
	}

}
