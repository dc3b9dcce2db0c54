/*
 * Adds LIKE and NOT LIKE on a text column; the pattern string is passed to the query unchanged.
 */
package com.veltetro.smile.scalike

import scalikejdbc.interpolation.SQLSyntax

class StringRelQueryField[DT <: RelCollectionTypes](query: RelQuery[DT], column: SQLSyntax) extends RelQueryField[DT, String](query, column){
  def like(value: String): RelQueryBuilder = query.appendAndIfNeeded().like(column, value)
  def notLike(value: String): RelQueryBuilder = query.appendAndIfNeeded().notLike(column, value)
}
