package com.veltetro.smile.utils

import com.veltetro.Smile

/**
  Generate 64 bit unique integer id suitable for database fields and sorting.

  Generates id based on timestamp, data center id and sequence.
  Able to generate 4096 unique ids per millisecond.

  The data center id is read from the "machine.id" config value and defaults to 0.
  datacenterId has maximum value due to 64 bit limitation
 */
object UniqueId {

  final private val datacenterIdBits = 10L
  final private val maxDatacenterId = -1L ^ (-1L << datacenterIdBits)
  final private val timestampBits = 41L

  final private val datacenterIdShift = 64L - datacenterIdBits
  final private val timestampLeftShift = 64L - datacenterIdBits - timestampBits
  final private val sequenceMax = 4096L
  final private val twepoch = 1288834974657L

  final private val datacenterId = Smile.conf.getLong("machine.id").getOrElse(0L)

  private var lastTimestamp = -1L
  private var sequence = 0L

  /**
   * Synchronized so that concurrent callers share one lastTimestamp/sequence pair and never get
   * the same id.
   */
  def get:Long = synchronized {

    var timestamp = System.currentTimeMillis

    // Going on with an earlier clock could repeat or reorder ids already handed out.
    if (timestamp < lastTimestamp) {
      throw new RuntimeException(s"Clock moved backwards.  Refusing to generate id for ${lastTimestamp - timestamp} milliseconds.")
    }

    if (lastTimestamp == timestamp) {
      // Wraps after 4096 ids in one millisecond. A wrap to 0 waits for the next millisecond, so
      // the reset sequence cannot repeat an id.
      sequence = (sequence + 1) % sequenceMax
      if (sequence == 0) {
        timestamp = tilNextMillis(lastTimestamp)
      }
    } else {
      sequence = 0L
    }

    // With datacenter 0, a timestamp 1000 ms after twepoch and sequence 5, the result is (1000 <<
    // 13) | 5 = 8192005.
    lastTimestamp = timestamp

    ((timestamp - twepoch) << timestampLeftShift.toInt) |
      (datacenterId << datacenterIdShift.toInt) |
      sequence

  }

  // Busy-waits until the clock passes the given timestamp
  private def tilNextMillis(lastTimestamp: Long):Long ={
    var timestamp = System.currentTimeMillis

    while (timestamp <= lastTimestamp) {
      timestamp = System.currentTimeMillis
    }
    timestamp
  }

}
