/*
 * Derives install paths from the directory named by the SMILE_HOME system property. If the
 * property is missing, sys.error throws when the object first initialises.
 */
package com.veltetro.relax

object RelaxHome {
  val RELAX_VERSION = "4.1.1"

  val relaxDir =
    Option(System.getProperty("SMILE_HOME"))
      .getOrElse(sys.error("SMILE_HOME is not defined!"))

  val buildTemplatePath = s"$relaxDir/template/build"
  val binPath = s"$relaxDir/bin"
  val codeGenTemplatePath = s"$relaxDir/template/codegen"
  val templatePath = s"$relaxDir/template"
  val runLibPath = s"$relaxDir/lib/run-lib"
  val componentPath = s"$relaxDir/component"
}
