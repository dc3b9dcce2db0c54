/*
 * Defines a singleton marker value with no fields, whose toString is "Repeat".
 */
package com.veltetro.smile.query

case object Repeat
