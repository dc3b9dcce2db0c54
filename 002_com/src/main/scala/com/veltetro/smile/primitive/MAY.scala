/*
 * Shortcut that builds the May Month of a given year.
 */
package com.veltetro.smile.primitive

object MAY{
  def of( year : Int ) = new Month( year, 5 )
}
