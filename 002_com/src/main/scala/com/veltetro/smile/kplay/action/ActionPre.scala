/*
 * Wraps a parsed input; a non-empty require map makes composeInput reject it.
 */
package com.veltetro.smile.kplay.action

trait ActionPre[Input <: ActionInput] {

  def input: Input

  def require: Map[String, String]
}
