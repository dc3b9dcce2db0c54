package com.veltetro.relax.rsbt

import java.io.File
import com.veltetro.relax.reader.ModuleNode
import com.veltetro.relax.reader.SmileXml
import sbt._
import sbt.Keys._
import com.veltetro.relax.util.ClassGenHelper
import com.veltetro.relax.reader.PlayModuleNode

object StandardServerModuleTasks {

  def compileTaskList(moduleName: String, prepareTasKey: TaskKey[Unit], generateTasKey: TaskKey[Unit]): Seq[Def.Setting[_]] = {
    //first create the moduleNode
    val moduleNode = try {
      // Any failure to read the module is rethrown, so loading the build settings stops here and
      // no task gets defined.
      SmileXml.getModuleNode(moduleName)
    } catch {
      case t: Throwable => throw new RuntimeException("not able to read/parse smile.xml ", t);
    }

    lazy val prepareTaskSetting = createPrepareTaskSetting(prepareTasKey, moduleNode)
    lazy val generateTaskSetting = createGenerateTaskSetting(generateTasKey, moduleNode)
    lazy val generateForce = createGenerateForceTaskSetting(moduleNode)
    // The key is taken out of the pair so that generate-force can be redefined below on top of its
    // first definition.
    lazy val generateForceTaskKey = generateForce._1
    lazy val generateForceTaskSettings = generateForce._2

    // Because compile depends on generate and generate depends on prepare, every compile runs
    // prepare and then generate. Each of them does real work only when its own file cache sees a
    // change.
    Seq(createPrepareForceTaskSetting(moduleNode), generateForceTaskSettings, prepareTaskSetting, generateTaskSetting,
      (compile in Compile) := ((compile in Compile) dependsOn (generateTasKey)).value,
      (generateTasKey := (generateTasKey dependsOn (prepareTasKey)).value),
      (generateForceTaskKey := {
        val s = streams.value
        val u = generateForceTaskKey.value
        checkUnwantedFiles(s.log)
      }),
      createTestSuiteTaskSetting(moduleNode),
      createLibTask(moduleNode),deleteLibTask(moduleNode))

  }

  private def checkUnwantedFiles(log: Logger) {
  }

  def createPrepareTaskSetting(prepareTaskKey: TaskKey[Unit], moduleNode: ModuleNode) = {
    prepareTaskKey := {
      val t = target.value
      val stream = streams.value
      //Create a cache directory inside the standard sbt target directory to store our cache information.
      val cacheDir = t / moduleNode.name / "prepare"

      //FileFunction.cached reruns only if an input file was modified or an output file does not exist.
      val cachedFun = FileFunction.cached(cacheDir, FilesInfo.lastModified, FilesInfo.exists) { (inFiles: Set[File]) =>
        moduleNode.prepare(stream.log, false)
        //TODO we trust for now that the out put of the prepare is captured by capturing the dependency of the xml itself
        //later to check them using the moduleDependency information and track them
        Set(new File(moduleNode.xmlFileName))
      }

      // These files are the cache inputs. A changed modification time on any of them, or a missing
      // xml output file, runs prepare again.
      val files = moduleNode.prepareDependencyFiles

      //now call the method that does the actual work.
      cachedFun(files)
    }
  }

  def createGenerateTaskSetting(generateTaskKey: TaskKey[Unit], moduleNode: ModuleNode) = {
    generateTaskKey := {
      val stream = streams.value
      val t = target.value
      //Create a cache directory inside the standard sbt target directory to store our cache information.
      val cacheDir = t / moduleNode.name / "generate"

      //FileFunction.cached reruns only if an input file was modified or an output file does not exist.
      val cachedFun = FileFunction.cached(cacheDir, FilesInfo.lastModified, FilesInfo.exists) { (inFiles: Set[File]) =>
        moduleNode.generate(stream.log, false)

        //the generated abstract module class (and the route file of play modules) are the tracked outputs
        val abstractModuleClassFile = new ClassGenHelper(moduleNode.fqAbstractModuleClassName, moduleNode.genDir).file
        moduleNode match {
          // Play modules also track the route file, so deleting either that file or the abstract
          // module class makes the next generate run again.
          case n: PlayModuleNode => Set(new File(n.fqRouteFileName), abstractModuleClassFile)
          case _ => Set(abstractModuleClassFile)
        }
      }

      val files = moduleNode.generateDependencyFiles

      //now call the method that does the actual work.
      cachedFun(files)
    }
  }

  def createPrepareForceTaskSetting(moduleNode: ModuleNode) = {
    val prepareTaskKey = TaskKey[Unit]("prepare-force", "Prepares the xml file even if it does not change")
    val setting = prepareTaskKey := {
      val stream = streams.value
      stream.log.info("prepareForce : " + moduleNode.name)
      // This passes true where the cached task passes false, and it runs outside
      // FileFunction.cached, so it always runs.
      moduleNode.prepare(stream.log, true)
    }
    setting
  }

  def createGenerateForceTaskSetting(moduleNode: ModuleNode) = {
    val generateTaskKey = TaskKey[Unit]("generate-force", "Generate the src-gen file")
    val setting = generateTaskKey := {
      val stream = streams.value
      stream.log.info("generateForce : " + moduleNode.name)
      moduleNode.generate(stream.log, true)
    }
    generateTaskKey -> setting
  }

  def createTestSuiteTaskSetting(moduleNode: ModuleNode) = {
    val key = InputKey[Unit]("create-test-suite", "create the test-suite if not already created")
    val setting = key := {
      val args = Def.spaceDelimited("<arg>").parsed
      // the setting's logger, not streams: sbt 1.9.9 shows neither the key nor the message of a failing task that takes its streams
      val log = sLog.value
      // Exactly one fragment is expected. For example, "create-test-suite Order" produces
      // <packageName>.OrderTestSuite in testDir.
      if (args.size != 1) throw new RuntimeException("expected : create-test-suite <fragment>")
      createTestSuite(args(0), moduleNode, log)
    }
    setting
  }

  private def createTestSuite(fragment: String, moduleNode: ModuleNode, log: Logger) {
    val fqClassName = moduleNode.packageName + "." + fragment + "TestSuite"
    val helper = new ClassGenHelper(fqClassName, moduleNode.testDir)

    // An existing suite is never overwritten.
    if (helper.fileExists) {
      log.info("file already exists:" + helper.file.getAbsolutePath)
    } else {
      val template = ClassGenHelper.getTemplate("test.txt", "createTestSuite")

      template.setAttribute("helper", helper)

      helper.writeToFile(template.toString)
      log.info("file created as:" + helper.file.getAbsolutePath)
    }
  }

    def deleteLibTask(moduleNode: ModuleNode) = {
    val taskKey = TaskKey[Unit]("deleteLib", "deleteLib")
    val setting = taskKey := {
      // Reading packagedArtifact runs packageBin first, which builds the jar just to learn its
      // file name.
      val pa = (packagedArtifact in (Compile, packageBin)).value
      val v = version.value
      val a = artifact.value
      val bd = baseDirectory.value
      val libDir = bd / "lib"
      val binFile = pa._2
      val libJar = libDir / binFile.getName
      println("deleting "+libJar.getAbsolutePath+" ...")
      IO.delete(libJar)
    }
    setting
  }
  
  def createLibTask(moduleNode: ModuleNode) = {
    val taskKey = TaskKey[Unit]("createLib", "createLib")
    val setting = taskKey := {
      val pa = (packagedArtifact in (Compile, packageBin)).value
      val v = version.value
      val a = artifact.value
      val bd = baseDirectory.value
      val libDir = bd / "lib"
      val binFile = pa._2
      // Any jar of the same name already in lib is replaced.
      IO.copyFile(binFile, libDir / binFile.getName)

      println((libDir / binFile.getName).getCanonicalPath)

    }
    setting
  }

}
