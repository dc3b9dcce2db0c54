package com.veltetro.smile.stream

/*
Downstream error handling strategy - what to if the downstream system we write to runs into errors:
  Continue = ignore the error and continue execution
  Stop = stop execution
  Retry = retry
  StopNowStartLater = stop now but start later, e.g. in 3 hours
 */
sealed trait DownstreamEHStrategy

object DownstreamEHStrategy {
  case object Continue extends DownstreamEHStrategy

  case object Stop extends DownstreamEHStrategy

  case object Retry extends DownstreamEHStrategy

  /**
   * inSec is the delay in seconds; three hours is 10800.
   */
  case class StopNowStartLater(inSec: Int) extends DownstreamEHStrategy
}
