/*
 * Exposes three lists of event names: active, archived and projectable.
 */
package com.veltetro.smile.stream

trait StreamMetaData {
  def activeEventNames: List[String]

  def archivedEventNames: List[String]

  def projectableEventNames: List[String]
}
