/*
 * Typed condition methods for one column of a RelQuery. Each method joins with AND after a prior
 * field condition, records the comparison and returns the query. Lists are passed to in and notIn
 * as they are, empty lists included. Calls on different fields of one query share its condition
 * and flag.
 */
package com.veltetro.smile.scalike

import scalikejdbc.interpolation.SQLSyntax

class RelQueryField[DT <: RelCollectionTypes, T](query: RelQuery[DT], column: SQLSyntax) {

  def is(value: T): RelQueryBuilder = query.appendAndIfNeeded().eq(column, value)
  def not(value: T): RelQueryBuilder = query.appendAndIfNeeded().ne(column, value)
  def ge(value: T): RelQueryBuilder = query.appendAndIfNeeded().ge(column, value)
  def gt(value: T): RelQueryBuilder = query.appendAndIfNeeded().gt(column, value)
  def lt(value: T): RelQueryBuilder = query.appendAndIfNeeded().lt(column, value)
  def le(value: T): RelQueryBuilder = query.appendAndIfNeeded().le(column, value)

  def in(values: List[T]): RelQueryBuilder = query.appendAndIfNeeded().in(column, values)
  def notIn(values: List[T]): RelQueryBuilder = query.appendAndIfNeeded().notIn(column, values)

  def between(from: T, to: T): RelQueryBuilder = query.appendAndIfNeeded().between(column, from, to)
  def notBetween(from: T, to: T): RelQueryBuilder = query.appendAndIfNeeded().notBetween(column, from, to)
}
