/*
 * Shortcut that builds the March Month of a given year.
 */
package com.veltetro.smile.primitive

object MARCH{
  def of( year : Int ) = new Month( year, 3 )
}
