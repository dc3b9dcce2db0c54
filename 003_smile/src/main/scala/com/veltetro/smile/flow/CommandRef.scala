/*
 * Command contract: execute takes a task id, input and output, and returns a Try of string pairs.
 */
package com.veltetro.smile.flow

import scala.util.Try
import com.veltetro.smile._

trait CommandRef[I, O] {
  def execute(taskId: Id, input: I, output: O): Try[Map[String, String]]
}
