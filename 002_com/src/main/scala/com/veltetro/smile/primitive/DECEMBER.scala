/*
 * Shortcut that builds the December Month of a given year.
 */
package com.veltetro.smile.primitive

object DECEMBER{
  def of( year : Int ) = new Month( year, 12 )
}
