/*
 * Shortcut that builds the August Month of a given year.
 */
package com.veltetro.smile.primitive

object AUGUST{
  def of( year : Int ) = new Month( year, 8 )
}
