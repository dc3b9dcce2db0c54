package com.veltetro.smile.mongo.query

import java.util

import org.bson.Document

trait UpdateBuilder {

    /**
     * Once noUpdate sets this flag, nothing here clears it. updateSkipped returns true after
     * noUpdate has been called.
     */
    private var doNotUpdate = false

    def noUpdate(): Unit = {
        doNotUpdate = true
    }

    private[mongo] def updateSkipped = doNotUpdate

    def toDocument: Document = new Document(build())
    def build(): util.Map[String, Object]

}
