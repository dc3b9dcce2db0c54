/*
 * Carries a requirement map that ActionBuilder converts through clientErrorsToResult.
 */
package com.veltetro.smile.kplay.action

case class WebRequireException(map: Map[String, String]) extends RuntimeException("(" + map.keySet.mkString(",") + ")")
