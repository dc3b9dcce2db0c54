/*
 * Describes a routed group of named actions; getAllRoles merges every action's roleList without
 * duplicates.
 */
package com.veltetro.smile.kplay

import com.veltetro.smile.kplay.action.Action

trait PlayMetaData {
  def routeFragment: String
  def actionNameMap: Map[String, Action[_]]
  def getAllRoles = actionNameMap.values.toList.flatMap(_.roleList).distinct
  def swaggerNameList: List[String]
}
