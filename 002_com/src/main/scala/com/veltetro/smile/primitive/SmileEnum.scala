/*
 * Contracts for enum values with index and id, and lookup by id.
 */
package com.veltetro.smile.primitive

trait SmileEnum {
    def index: Int
    def id: String
}

trait SmileEnumObject {
    type EnumType <: SmileEnum
    def withId(id: String): EnumType
}
