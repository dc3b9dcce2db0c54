/*
 * Tracks the highest gap-free sequence number and the numbers seen above it; add merges a range
 * and advances the stable mark.
 */
package com.veltetro.smile.stream

import scala.collection.SortedSet

case class SequencerState(stableEventNo: Long, unstableSet: SortedSet[Long] = SortedSet.empty[Long]) {
  def add(seqNo: Long): SequencerState = {
    add(seqNo, seqNo)
  }

  def add(from: Long, to: Long): SequencerState = {
    val tempSet = unstableSet ++ (from to to)
    val latestStable = latestStableNumber(stableEventNo, tempSet)

    SequencerState(latestStable, tempSet.dropWhile(_ <= latestStable))
  }

  /**
   * Walks the numbers above the given one while they stay contiguous; e.g. 5 with {6,7,9} returns
   * 7.
   */
  private def latestStableNumber(givenNumber: Long, unstableSet: SortedSet[Long]): Long = {
    var uptill = givenNumber
    unstableSet.iterator.filter(_ > givenNumber).foreach(number => {
      if (number == uptill + 1)
        uptill = number
      else
        return uptill
    })

    uptill
  }
}
