/*
 * Keeps one volatile current value, seeded by initState, that updateState replaces.
 */
package com.veltetro.smile.stream

trait StateHolder[T] extends StateReader[T] {
  def initState: T
  @volatile private var currentState: T = initState

  def state: T = currentState

  def updateState(state: T) = { currentState = state }
}
