/*
 * Shortcut that builds the November Month of a given year.
 */
package com.veltetro.smile.primitive

object NOVEMBER{
  def of( year : Int ) = new Month( year, 11 )
}
