/*
 * Immutable bit set of update options: upsert sets bit 1 and multiUpdate sets bit 2. So
 * options("upsert", "multiUpdate") yields value 3, and names it does not recognise are ignored.
 */
package com.veltetro.smile.mongo.query

case class UpdateOptionsBuilder(value: Int = 0) {
    def upsert = {
        UpdateOptionsBuilder(value | 1)
    }

    def multiUpdate = {
        UpdateOptionsBuilder(value | 2)
    }
}

object UpdateOptionsBuilder {
    def options(options: String*) = {
        val optionsList = options.toList
        var ret = UpdateOptionsBuilder()
        if (optionsList.contains("upsert")) {
            ret = ret.upsert
        }
        if (optionsList.contains("multiUpdate")) {
            ret = ret.multiUpdate
        }
        ret
    }
}
