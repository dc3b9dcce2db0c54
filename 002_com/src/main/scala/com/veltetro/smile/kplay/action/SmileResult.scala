/*
 * Play Result rebuilt from another Result's parts that also carries the total input map.
 */
package com.veltetro.smile.kplay.action

import play.api.mvc.Result

class SmileResult(val result: Result, val inputMap: Map[String, Any]) extends Result(result.header, result.body, result.newSession, result.newFlash, result.newCookies)
