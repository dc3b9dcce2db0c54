/*
 * Shortcut that builds the September Month of a given year.
 */
package com.veltetro.smile.primitive

object SEPTEMBER{
  def of( year : Int ) = new Month( year, 9 )
}
