/*
 * Holds a fraction as an unreduced BigDecimal numerator and denominator. Products never cancel
 * common factors, and a decimal is produced only on request with an explicit scale and rounding
 * mode.
 */
package com.veltetro.smile.primitive

import java.math.RoundingMode

object Ratio {
  def apply(numerator: Long, denominator: Long): Ratio = {
    Ratio(BigDecimal(numerator), BigDecimal(denominator))
  }

  def apply(fractional: BigDecimal): Ratio = {
    Ratio(fractional, BigDecimal(1))
  }
}

/**
 * Ratios are rational numbers represented in the system as two decimal numbers, the numerator and
 * denominator.
 */
case class Ratio(numerator: BigDecimal, denominator: BigDecimal){
  require(numerator != null)
  require(denominator != null)

  def *(multiplier: BigDecimal): Ratio = {
    new Ratio(this.numerator * multiplier, this.denominator)
  }

  /**
   * (1/2) * (2/3) gives 2/6, not 1/3.
   */
  def *(multiplier: Ratio): Ratio = {
    new Ratio(this.numerator * multiplier.numerator, this.denominator * multiplier.denominator)
  }

  override def hashCode: Int = {
    return numerator.hashCode()
  }

  /**
   * Dividing 1/3 at scale 2 with HALF_UP yields 0.33.
   */
  def decimalValue(scale: Int, roundingMode: RoundingMode): BigDecimal = {
    BigDecimal(numerator.underlying.divide(denominator.underlying, scale, roundingMode))
  }

  override def equals(other: Any): Boolean = other match {
    case that: Ratio => this.equals(that)
    case _ => false
  }

  /**
   * Comparison is per component, so 1/2 and 2/4 are unequal; hashCode uses only the numerator,
   * which equal ratios share.
   */
  def equals(that: Ratio): Boolean = {
    numerator.equals(that.numerator) && denominator.equals(that.denominator)
  }

  override def toString: String = {
    numerator.toString + '/' + denominator
  }
}
