/*
 * Sealed set of five processor exception handling strategies, so the compiler can check that a
 * match over them covers every case.
 */
package com.veltetro.smile.domain

/**
 * Processor exception handling strategy
 */
sealed trait ProcessorEHStrategy
object ProcessorEHStrategy {
  case object Retry extends ProcessorEHStrategy
  case object RestartRetry extends ProcessorEHStrategy
  case object Restart extends ProcessorEHStrategy
  case object Stop extends ProcessorEHStrategy
  case object Ignore extends ProcessorEHStrategy
}
