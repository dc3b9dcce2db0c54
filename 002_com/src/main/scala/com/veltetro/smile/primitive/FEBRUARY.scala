/*
 * Shortcut that builds the February Month of a given year.
 */
package com.veltetro.smile.primitive

object FEBRUARY{
  def of( year : Int ) = new Month( year, 2 )
}
