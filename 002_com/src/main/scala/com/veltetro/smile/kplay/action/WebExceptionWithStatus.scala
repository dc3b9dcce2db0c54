/*
 * Exception carrying a ready Result, which ActionBuilder returns unchanged.
 */
package com.veltetro.smile.kplay.action

import play.api.mvc.Result

case class WebExceptionWithStatus(result: Result) extends RuntimeException(s"status : ${result.header.status}")
