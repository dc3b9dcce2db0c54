/*
 * Shortcut that builds the June Month of a given year.
 */
package com.veltetro.smile.primitive

object JUNE{
  def of( year : Int ) = new Month( year, 6 )
}
