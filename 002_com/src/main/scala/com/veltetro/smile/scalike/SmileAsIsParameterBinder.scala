/*
 * Binds a value as is, after running it once through ParamValueConverter when the binder is built.
 */
package com.veltetro.smile.scalike

import scalikejdbc._

class SmileAsIsParameterBinder(given: Any) extends AsIsParameterBinder(ParamValueConverter.convert(given))

object SmileAsIsParameterBinder extends Serializable {
  def apply(given: Any) = new SmileAsIsParameterBinder(given)
}
