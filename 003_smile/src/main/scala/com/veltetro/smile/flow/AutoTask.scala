/*
 * Describes a task that exposes its TaskAuto implementation, retry settings and actor
 * configuration.
 */
package com.veltetro.smile.flow

import com.veltetro.smile.actor.ActorConfig

trait AutoTask extends Task {
  def getImpl: TaskAuto[INPUT, OUTPUT]

  def idempotent: Boolean

  def isRetryable: Boolean

  def retryIntervalList: List[Int]

  def actorConfig: ActorConfig
}
