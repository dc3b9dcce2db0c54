/*
 * Contract a query meets: filter and sort maps, wrapped as BSON Documents by the defaults, plus
 * limit and skip counts.
 */
package com.veltetro.smile.mongo.query

import java.util

import org.bson.Document

trait QueryBuilder {
    def toDocument: Document = new Document(build())
    def toOrderDocument: Document = new Document(order())

    def build(): util.Map[String, Object]
    def order(): util.Map[String, Object]
    def getLimit(): Int
    def getSkip(): Int
}
