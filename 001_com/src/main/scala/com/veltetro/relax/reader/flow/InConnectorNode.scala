/*
 * Declares what a connector exposes: trait name, code and graph fragments, and referenced task
 * names.
 */
package com.veltetro.relax.reader.flow

import scala.collection.JavaConversions._

trait InConnectorNode {

  def traitName: String
  def codeFragment: String
  def graphFragment: String

  def allTaskNameSet: Set[String]

}
