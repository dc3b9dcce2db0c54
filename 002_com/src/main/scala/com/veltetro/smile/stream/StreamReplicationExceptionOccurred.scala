/*
 * Published after a failed replication round with the module, consecutive failure count, retry
 * delay and the cause.
 */
package com.veltetro.smile.stream

import com.veltetro.smile.Message

case class StreamReplicationExceptionOccurred(moduleName: String,
                                              consecutiveCounter: Int,
                                              nextTryInSeconds: Long,
                                              throwable: Throwable) extends Message
