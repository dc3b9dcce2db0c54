/*
 * A calendar year as a DateInterval from January 1 to December 31, where month(n) gives its n-th
 * Month.
 */
package com.veltetro.smile.primitive

object Year {
  def of( year : Int ) = new Year( year )
}

case class Year( val year : Int )
  extends DateInterval( new CalendarDate( year, 1, 1), new CalendarDate( year, 12, 31 ) ) {
  def month( month : Int ) = new Month( year, month )
}
