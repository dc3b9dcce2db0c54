/*
 * Decides whether a request may run the named action, given the allowed flag and the role list.
 */
package com.veltetro.smile.kplay.action

import play.api.mvc.RequestHeader

trait AuthorizationSpi {
  def checkAuthorization(appId: String, requestHeader: RequestHeader, fqActionName : String, allowed: Boolean, roleList: List[String]) : Boolean
}
