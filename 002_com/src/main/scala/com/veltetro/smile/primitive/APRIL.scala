/*
 * Shortcut that builds the April Month of a given year.
 */
package com.veltetro.smile.primitive

object APRIL{
  def of( year : Int ) = new Month( year, 4 )
}
