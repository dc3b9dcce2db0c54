/*
 * Read-only view of a current state value of type T.
 */
package com.veltetro.smile.stream

trait StateReader[T] {
  def state: T
}
