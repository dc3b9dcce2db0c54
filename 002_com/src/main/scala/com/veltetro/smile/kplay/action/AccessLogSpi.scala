/*
 * Declares one logging callback that receives an action's name, input map, time taken and response
 * status.
 */
package com.veltetro.smile.kplay.action

import play.api.mvc.RequestHeader

trait AccessLogSpi {
  def log(id: Long, actionName: String, inputMap : Map[String, Any], timeTaken: Long, responseStatus: Int, requestHeader: RequestHeader, contextString: Option[String] = None)
}
