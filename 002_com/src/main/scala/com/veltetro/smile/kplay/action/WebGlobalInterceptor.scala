package com.veltetro.smile.kplay.action

import play.api.mvc.{RequestHeader, Result}

/// WEB INTERCEPTOR

trait WebGlobalInterceptor {

  // returns None if you want to continue; otherwise return the result.
  def intercept(requestHeader: RequestHeader): Option[Result]

}
