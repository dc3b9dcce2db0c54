/*
 * Shortcut that builds the October Month of a given year.
 */
package com.veltetro.smile.primitive

object OCTOBER{
  def of( year : Int ) = new Month( year, 10 )
}
