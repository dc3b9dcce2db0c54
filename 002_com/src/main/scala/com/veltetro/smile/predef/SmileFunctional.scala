/*
 * Lifts plain functions onto Option; lift2 yields Some only when both inputs are Some.
 */
package com.veltetro.smile.predef

trait SmileFunctional {
  def lift[A,B](f: A => B): Option[A] => Option[B] = _ map f
  def lift2[A,B,C](f: (A,B) => C): (Option[A],Option[B]) => Option[C] = {
    (a,b) => a flatMap { a1 =>
      b map { b1 =>
        f(a1, b1)
      }
    }
  }
}
