/*
 * Contract whose execute turns one task id and input into an output.
 */
package com.veltetro.smile.flow

import com.veltetro.smile._

trait TaskAuto[I, O] {
  def execute(taskId: Id, input: I): O
}
