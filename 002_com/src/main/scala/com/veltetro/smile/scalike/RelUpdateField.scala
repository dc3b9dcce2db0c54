/*
 * Typed setter that records one column's new value on a RelUpdate.
 */
package com.veltetro.smile.scalike

import scalikejdbc.interpolation.SQLSyntax

class RelUpdateField[DT <: RelCollectionTypes, T](update: RelUpdate[DT], column: SQLSyntax) {
  def set(value: T): RelUpdateBuilder = update.set(column, value)
}
