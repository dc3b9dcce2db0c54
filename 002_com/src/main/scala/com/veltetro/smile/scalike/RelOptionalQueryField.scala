/*
 * Builds conditions on a nullable column of a RelQuery, taking plain values even though the column
 * type is an Option, and adds null checks. Each call first joins with AND when the previous call
 * added a field condition. It then records the new condition on the shared query and returns that
 * query for chaining.
 */
package com.veltetro.smile.scalike

import scalikejdbc.interpolation.SQLSyntax

class RelOptionalQueryField[DT <: RelCollectionTypes, Z](query: RelQuery[DT], column: SQLSyntax) extends RelQueryField[DT, Option[Z]](query, column) {

  def iss(value: Z): RelQueryBuilder = query.appendAndIfNeeded().eq(column, value)
  def nott(value: Z): RelQueryBuilder = query.appendAndIfNeeded().ne(column, value)
  def gee(value: Z): RelQueryBuilder = query.appendAndIfNeeded().ge(column, value)
  def gtt(value: Z): RelQueryBuilder = query.appendAndIfNeeded().gt(column, value)
  def ltt(value: Z): RelQueryBuilder = query.appendAndIfNeeded().lt(column, value)
  def lee(value: Z): RelQueryBuilder = query.appendAndIfNeeded().le(column, value)

  def inn(values: List[Z]): RelQueryBuilder = query.appendAndIfNeeded().in(column, values)
  def notInn(values: List[Z]): RelQueryBuilder = query.appendAndIfNeeded().notIn(column, values)

  def betweenn(from: Z, to: Z): RelQueryBuilder = query.appendAndIfNeeded().between(column, from, to)
  def notBetweenn(from: Z, to: Z): RelQueryBuilder = query.appendAndIfNeeded().notBetween(column, from, to)

  /**
   * Null checks count as field conditions, so a field call that follows is joined with AND.
   */
  def isNull: RelQueryBuilder = query.appendAndIfNeeded().isNull(column)
  def isNotNull: RelQueryBuilder = query.appendAndIfNeeded().isNotNull(column)
}
