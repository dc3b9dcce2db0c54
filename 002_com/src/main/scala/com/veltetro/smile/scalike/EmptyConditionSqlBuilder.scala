/*
 * Renders an empty SQL fragment, marking a query with no condition yet.
 */
package com.veltetro.smile.scalike

import scalikejdbc._

class EmptyConditionSqlBuilder[T] extends ConditionSQLBuilder[T] {
  override def sql: SQLSyntax = sqls""
}
