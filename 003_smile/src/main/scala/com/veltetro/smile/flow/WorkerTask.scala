/*
 * Task trait declaring idempotence, retryability and a list of retry intervals.
 */
package com.veltetro.smile.flow

trait WorkerTask extends Task {

  def idempotent: Boolean

  def isRetryable: Boolean

  def retryIntervalList: List[Int]
}
