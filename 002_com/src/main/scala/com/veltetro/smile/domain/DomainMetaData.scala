package com.veltetro.smile.domain

import com.veltetro.smile._
import com.veltetro.smile.actor.SmileActorController
import com.veltetro.smile.query.Projector

trait DomainMetaData {
  def streamProjectorMap : Map[String, Projector]
  /**
   * Order follows the map's key iteration, so it is unspecified for hash-based maps.
   */
  def streamNameList : List[String] = streamProjectorMap.keySet.toList

  /**
   * Returns actor command queue that handles given stream's commands
   */
  def commandQueueMap : Map[String, SmileActorController]
}
