/*
 * Collects column and value pairs in call order and renders them as the set clause of an update on
 * the subclass's table.
 */
package com.veltetro.smile.scalike

import scala.collection.mutable.ListBuffer
import scalikejdbc._
import scalikejdbc.interpolation.SQLSyntax

abstract class RelUpdate[DT <: RelCollectionTypes]
  extends RelUpdateBuilder {
  private val updateList = ListBuffer.empty[(SQLSyntax, ParameterBinder)]

  def tableNameSqlSyntax: SQLSyntax

  def set[T](column: SQLSyntax, value: T ) = {
    updateList += (column -> SmileAsIsParameterBinder(value))
    this
  }

  def unset(column: SQLSyntax) = {
    updateList += (column -> SmileAsIsParameterBinder(null))
    this
  }

  /**
   * Builds a new builder on each call and adds no where clause itself; setting one column twice
   * keeps both pairs.
   */
  def getUb = new UpdateSQLBuilder(sqls"update ${tableNameSqlSyntax}").set(updateList: _*)
}
