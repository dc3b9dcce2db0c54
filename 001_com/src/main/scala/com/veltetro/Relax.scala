/*
 * Gathers string and IO helpers into one import, adding Boolean negation and a find-or-throw for
 * sequences.
 */
package com.veltetro

import com.veltetro.relax.predef.{IOPredef, StringPredef}

object Relax
  extends StringPredef
  with IOPredef
{
  implicit class RichBoolean(val data:Boolean) extends AnyVal {
    def not = ! data
  }

  implicit class RichSeq[T](val data:Seq[T]) extends AnyVal {
    def findMust(p:T => Boolean):T = data.find(p).get
  }
}
