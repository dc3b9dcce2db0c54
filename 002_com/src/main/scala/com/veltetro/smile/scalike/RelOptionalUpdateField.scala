/*
 * Sets a nullable column on a RelUpdate to a plain value, or marks it null through unset.
 */
package com.veltetro.smile.scalike

import scalikejdbc.interpolation.SQLSyntax

class RelOptionalUpdateField[DT <: RelCollectionTypes, Z](update: RelUpdate[DT], column: SQLSyntax) extends RelUpdateField[DT, Option[Z]](update, column){
  def sett(value: Z): RelUpdateBuilder = update.set(column, value)
  def setNull(): RelUpdateBuilder = update.unset(column)
}
