/*
 * Marker for parsed action input that is Jsonable and supplies a router URL fragment.
 */
package com.veltetro.smile.kplay.action

import com.veltetro.smile.Jsonable

trait ActionInput extends Jsonable {

  def routerUrlFragment: String

}
