/*
 * Adds LIKE and NOT LIKE on a nullable text column, joined with AND after a preceding field
 * condition.
 */
package com.veltetro.smile.scalike

import scalikejdbc.interpolation.SQLSyntax

class StringRelOptionalQueryField[DT <: RelCollectionTypes](query: RelQuery[DT], column: SQLSyntax) extends RelOptionalQueryField[DT, String](query, column) {
  def like(value: String): RelQueryBuilder = query.appendAndIfNeeded().like(column, value)
  def notLike(value: String): RelQueryBuilder = query.appendAndIfNeeded().notLike(column, value)
}
