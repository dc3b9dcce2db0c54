/*
 * Shortcut that builds the July Month of a given year.
 */
package com.veltetro.smile.primitive

object JULY{
  def of( year : Int ) = new Month( year, 7 )
}
