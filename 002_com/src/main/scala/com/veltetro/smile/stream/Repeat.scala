/*
 * Declares a field-less singleton, a distinct type that never equals query.Repeat.
 */
package com.veltetro.smile.stream

case object Repeat
