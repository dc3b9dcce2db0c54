/*
 * Declares an empty marker trait for search metadata, with no members.
 */
package com.veltetro.smile.search

trait SearchMeta {

}
