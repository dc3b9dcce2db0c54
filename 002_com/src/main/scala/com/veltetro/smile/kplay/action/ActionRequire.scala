/*
 * Declares a single go method returning a string-to-string requirement map.
 */
package com.veltetro.smile.kplay.action

trait ActionRequire {

  def go(): Map[String, String]
}
