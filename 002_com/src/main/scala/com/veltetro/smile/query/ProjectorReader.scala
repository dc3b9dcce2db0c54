/*
 * Wraps a view name and defines no members of its own.
 */
package com.veltetro.smile.query

class ProjectorReader(view: String) {

}
