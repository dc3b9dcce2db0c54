package com.veltetro.smile.predef

trait SmilePredef
    extends SmileReflexion
    with SmileFunctional
{
  // Sentinel values standing for "no value" in primitive fields
  object AbsentValue {
    /**
     * Sentinel for absent ints; real data must never hold MinValue.
     */
    val IntAbsentValue = Int.MinValue
    val LongAbsentValue = Long.MinValue
    /**
     * Negative infinity compares below every finite double, like the MinValue sentinels.
     */
    val DoubleAbsentValue = Double.NegativeInfinity
  }
}
