/*
 * Declares scripts whose execute method accepts their own ScriptInput subtype.
 */
package com.veltetro.smile.script

trait Script {

  type Input <: ScriptInput

  def execute(input: Input): Unit

}

trait ScriptInput
