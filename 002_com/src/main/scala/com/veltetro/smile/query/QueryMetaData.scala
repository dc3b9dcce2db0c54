/*
 * Query metadata contract: sub-views are addressed as "view.subView" and merged with top-level
 * views.
 */
package com.veltetro.smile.query

trait QueryMetaData {
  
	def viewObjectMap: Map[String, Projector]
	def subViewObjectMap: Map[String, Map[String, Projector]]
	def viewNameList = viewObjectMap.keySet toList
	/**
	 * For example, Map("a" -> Map("b" -> p)) flattens to "a.b" -> p.
	 */
	def subViewFlattenObjectMap = subViewObjectMap flatMap {
		case (key, subMap) => subMap map {
			case (subKey, value) => key + "." + subKey -> value
		}
	}
	def viewSubViewNameListMap = subViewObjectMap map {
		case (key, subMap) => key -> subMap.keySet.toList
	}
	/**
	 * On a key clash the flattened sub-view entry wins, because ++ keeps the right-hand value.
	 */
	def allViewObjectMap = viewObjectMap ++ subViewFlattenObjectMap
	def subViewNameList = subViewFlattenObjectMap.keySet toList
	def allViewNameList = viewNameList ++ subViewNameList  
	
}
