/*
 * Declares a connector's trait name, code and graph fragments, custom flag and referenced task
 * names.
 */
package com.veltetro.relax.reader.flow

import scala.collection.JavaConversions._

trait ToConnectorNode {

  def traitName: String
  def codeFragment: String
  def custom: Boolean

  def graphFragment: String

  def allTaskNameSet: Set[String]

}
