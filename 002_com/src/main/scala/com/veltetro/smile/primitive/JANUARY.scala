/*
 * Shortcut that builds the January Month of a given year.
 */
package com.veltetro.smile.primitive

object JANUARY {
  def of( year : Int ) = new Month( year, 1 )
}
