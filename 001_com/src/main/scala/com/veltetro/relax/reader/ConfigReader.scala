package com.veltetro.relax.reader

import java.io.{File, FileInputStream}
import java.util.Properties

import com.veltetro.relax.ProjectHome
import com.typesafe.config.{Config, ConfigException, ConfigFactory}

/**
  * Locate the conf file for the given env,
  * Read it as typesafe Config
  */
object ConfigReader {

  /**
    * Read the config
    */
  def readConfig(moduleNode: ModuleNode): Config = {

    //read the env
    val envName = readEnvName

    // Case-insensitive, so "Default" or "DEFAULT" also loads only the plain module file.
    val envPresent = envName.toLowerCase != "default"

    //the config file is :
    //{moduleName}.conf for default or
    //{env}.{moduleName}.conf when env is given

    val defaultFileName = s"${moduleNode.name.toLowerCase}.conf"
    val envFileName = s"${envName.toLowerCase}.${defaultFileName}"

    //file names fully qualified
    val fqDefaultFileName = s"""${moduleNode.confDir}/${defaultFileName}"""
    val fqEnvFileName = s"""${moduleNode.confDir}/${envFileName}"""

    //if env is present, load it and fall back on default
    //else just load the default
    try {

      if (envPresent) {
        // Keys in the env file win; the default file only supplies keys the env file lacks.
        loadConfig(fqEnvFileName)
          .withFallback(loadConfig(fqDefaultFileName))
      }
      else {
        loadConfig(fqDefaultFileName)
      }

    } catch {
      case e: ConfigException => throw new RuntimeException("not able to read config ", e)
    }
  }

  /*
    reads the config from the file
  */
  private def loadConfig(fqFileName: String): Config = {

    try {

      val file = new File(fqFileName)
      // load() resolves substitutions in each file on its own, so a reference into the other file
      // will not resolve.
      ConfigFactory.load(ConfigFactory.parseFileAnySyntax(file))
    } catch {
      case e: ConfigException => throw new RuntimeException("not able to read config ", e)
    }
  }

  /*
   read the environment
   */
  def readEnvName: String = {

    val envKey = "smile.env"

    //file where we store the env
    val smileConfFile = new File(s"""${ProjectHome.appPath}/conf/env.properties""")

    // No env.properties means the default env, but a file without smile.env is an error.
    if (!smileConfFile.exists()) {
      "default"
    }
    else {
      val stream = new FileInputStream(smileConfFile)
      val p = new Properties()
      try p.load(stream) finally stream.close()

      val env = p.getProperty(envKey)

      if (env == null) {
        throw new RuntimeException(s"smile.env is not defined in ${smileConfFile.getAbsolutePath}")
      }

      env
    }
  }

  /**
   * Exact, case-sensitive match, unlike the lowercase comparison in readConfig.
   */
  def isDefault = readEnvName == "default"
}
