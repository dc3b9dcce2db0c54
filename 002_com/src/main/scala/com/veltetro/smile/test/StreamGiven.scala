/*
 * Exposes one state value typed as Any, so callers must cast it.
 */
package com.veltetro.smile.test

trait StreamGiven {
  def state: Any
}
