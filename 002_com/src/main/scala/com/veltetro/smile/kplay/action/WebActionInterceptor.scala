package com.veltetro.smile.kplay.action

import play.api.mvc.{RequestHeader, Result}

/**
 * Runs after authorization and validation, just before the handler. The first Some wins.
 */
trait WebActionInterceptor {

  // returns None if you want to continue; otherwise return the result.
  def intercept(actionInput: ActionInput, requestHeader: RequestHeader): Option[Result]

}
