/*
 * Decides contextual access from the request, the parsed input and the contextual names.
 */
package com.veltetro.smile.kplay.action

import play.api.mvc.RequestHeader

trait ContextualRoleResolver[T <: ActionTypes] {
  def resolve(requestHeader: RequestHeader, input: T#Input, contextualList: List[String]): Boolean
}
