/*
 * Authentication SPI that is also an authorization SPI; by default it reports no authenticated
 * user and uses session key "userName".
 */
package com.veltetro.smile.kplay.action

import play.api.mvc.RequestHeader

trait AuthSpi extends AuthorizationSpi {
  def checkAuthentication(requestHeader: RequestHeader) : Boolean
  def getAuthenticatedUser(requestHeader: RequestHeader) : Option[String] = None
  def getUserSessionKey: String = "userName"
}
