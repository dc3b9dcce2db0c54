/*
 * Accumulates a mutable condition, ordering and paging for one query, then runs it as a list, a
 * first row, a count or an existence check. Field objects call appendAndIfNeeded and then a
 * comparison method. Each comparison replaces cb with the extended builder and sets a flag, so the
 * next field call inserts AND. Subclasses supply the select and count heads and the row mapping.
 * Every call mutates this instance.
 */
package com.veltetro.smile.scalike

import scalikejdbc._
import scalikejdbc.interpolation.SQLSyntax

abstract class RelQuery[DT <: RelCollectionTypes](private var cb: ConditionSQLBuilder[RelRowObject])
  extends RelQueryBuilder {
  /**
   * True right after a comparison, and false after and, or and append; read by appendAndIfNeeded.
   * Example: is(1) on column a, then is(2) on column b, gives a = ? and b = ?.
   */
  private var lastFieldCondition: Boolean = false

  // set when ordering, limit or offset is added before any condition
  private var orderingOnly: Boolean = false

  /**
   * Values reach the condition builder typed as Any, so this factory wraps each one in
   * SmileAsIsParameterBinder, and ParamValueConverter runs before binding.
   */
  implicit val parameterBinderFactory: ParameterBinderFactory[Any] = new ParameterBinderFactory[Any] {
    def apply(value: Any): ParameterBinderWithValue = SmileAsIsParameterBinder(value);
  }

  def selectAndFromSqlBuilder: SelectSQLBuilder[RelRowObject]

  def countSelectAndFromSqlBuilder: SelectSQLBuilder[RelRowObject]

  def fromResultSet(rs: WrappedResultSet): RelRowObject

  // With no condition yet, the where keyword is left out, because the empty builder renders an
  // empty fragment; ordering, limit or offset alone follow the select without it.
  private def withCondition(x: SelectSQLBuilder[RelRowObject]): SQLBuilder[RelRowObject] =
    if (notInited) x else if (orderingOnly) x.append(getCb.sql) else x.where.append(getCb.sql)

  /**
   * Returns every matching row mapped by fromResultSet; no rows gives Nil.
   */
  def find()(implicit session: DBSession      = AutoSession): List[RelRowObject] = {
    withSQL {
      withCondition(selectAndFromSqlBuilder)
    }.map(fromResultSet).list.apply()
  }

  /**
   * Maps only the first row returned, so several matches do not fail; no rows gives None.
   */
  def findOne()(implicit session: DBSession      = AutoSession): Option[RelRowObject] = {
    withSQL {
      withCondition(selectAndFromSqlBuilder)
    }.map(fromResultSet).first.apply()
  }

  /**
   * Reads the count from the first column of the single row that the count head produces.
   */
  def count()(implicit session: DBSession      = AutoSession) : Long = {
    withSQL {
      withCondition(countSelectAndFromSqlBuilder)
    }.map(rs =>
    rs.long(1)).single.apply().get
  }

  def exists()(implicit session: DBSession = AutoSession) : Boolean = count()(session) > 0

  def notExists()(implicit session: DBSession = AutoSession) : Boolean = !exists()(session)

  def eq(column: SQLSyntax, value: Any)= {
    cb = cb.eq(column, value)
    lastFieldCondition = true
    this
  }

  def ne(column: SQLSyntax, value: Any) = {
    cb = cb.ne(column, value)
    lastFieldCondition = true
    this
  }

  def gt(column: SQLSyntax, value: Any)= {
    cb = cb.gt(column, value)
    lastFieldCondition = true
    this
  }

  def ge(column: SQLSyntax, value: Any) = {
    cb = cb.ge(column, value)
    lastFieldCondition = true
    this
  }
  def lt(column: SQLSyntax, value: Any) = {
    cb = cb.lt(column, value)
    lastFieldCondition = true
    this
  }
  def le(column: SQLSyntax, value: Any) = {
    cb = cb.le(column, value)
    lastFieldCondition = true
    this
  }

  def between(column: SQLSyntax, from: Any, to: Any) = {
    cb = cb.between(column, from, to)
    lastFieldCondition = true
    this
  }
  def notBetween(column: SQLSyntax, from: Any, to: Any) = {
    cb = cb.notBetween(column, from, to)
    lastFieldCondition = true
    this
  }

  def isNull(column: SQLSyntax) = {
    cb = cb.isNull(column)
    lastFieldCondition = true
    this
  }

  def isNotNull(column: SQLSyntax) = {
    cb = cb.isNotNull(column)
    lastFieldCondition = true
    this
  }

  def like(column: SQLSyntax, value: String) = {
    cb = cb.like(column, value)
    lastFieldCondition = true
    this
  }

  def notLike(column: SQLSyntax, value: String)= {
    cb = cb.notLike(column, value)
    lastFieldCondition = true
    this
  }

  def in(column: SQLSyntax, values: Seq[Any]) = {
    cb = cb.in(column, values)
    lastFieldCondition = true
    this
  }
  def in(column: SQLSyntax, subQuery: SQLBuilder[_]) = {
    cb = cb.in(column, subQuery)
    lastFieldCondition = true
    this
  }

  def notIn(column: SQLSyntax, values: Seq[Any]) = {
    cb = cb.notIn(column, values)
    lastFieldCondition = true
    this
  }

  def notIn(column: SQLSyntax, subQuery: SQLBuilder[_])= {
    cb = cb.notIn(column, subQuery)
    lastFieldCondition = true
    this
  }

  /**
   * and and or clear the field flag, so the next field call does not add a second AND.
   */
  def and() = {
    cb = cb.and
    lastFieldCondition = false
    this
  }

  def or() = {
    cb = cb.or
    lastFieldCondition = false
    this
  }

  /**
   * Raw SQL also clears the flag, so a field call right after it is not preceded by AND.
   */
  def append(part: SQLSyntax) = {
    cb = cb.append(part)
    lastFieldCondition = false
    this
  }

  /**
   * Brackets, exists, asc and desc leave the field flag as it was.
   */
  def roundBracket(part: SQLSyntax) = {
    cb = cb.roundBracket(part)
    this
  }

  def exists(subQuery: SQLSyntax) = {
    cb = cb.exists(subQuery)
    this
  }

  def notExists(subQuery: SQLSyntax) = {
    cb = cb.notExists(subQuery)
    this
  }

  def asc() = {
    cb = cb.append(sqls" asc")
    this
  }

  def desc() = {
    cb = cb.append(sqls" desc")
    this
  }

  /**
   * When called before any condition, limit marks the query ordering-only, so the fragment follows
   * the select without where.
   */
  def limit(n: Int) = {
    if (notInited) orderingOnly = true
    cb = cb.append(sqls" ${sqls.limit(n)}")
    this
  }

  def offset(n: Int) = {
    if (notInited) orderingOnly = true
    cb = cb.append(sqls" ${sqls.offset(n)}")
    this
  }

  /**
   * With no condition, orderBy(name) then limit(10) renders select ... order by name limit 10.
   */
  def orderBy(columns: SQLSyntax*) = {
    if (notInited) orderingOnly = true
    cb = cb.append(sqls" ${sqls.orderBy(columns: _*)}")
    this
  }

  def getCb = cb

  // joins with AND when the previous call added a field condition
  def appendAndIfNeeded(): RelQuery[DT] = if (lastFieldCondition) and() else this

  /**
   * True while cb is an EmptyConditionSqlBuilder; withCondition then runs the bare select.
   */
  def notInited() = cb.isInstanceOf[EmptyConditionSqlBuilder[_]]
}
