/*
 * Pairs a name string with a value string as an immutable case-class record.
 */
package com.veltetro.relax.reader.flow

case class NameValuePair(name: String, value: String) {

}
