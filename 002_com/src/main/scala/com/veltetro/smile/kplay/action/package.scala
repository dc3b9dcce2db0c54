/*
 * Lets any Play Result be thrown as a WebExceptionWithStatus.
 */
package com.veltetro.smile.kplay

import play.api.mvc.Result

package object action {
  implicit class RichResult(val result: Result) extends AnyVal {
    def throwItUp = throw new WebExceptionWithStatus(result)
  }
}
