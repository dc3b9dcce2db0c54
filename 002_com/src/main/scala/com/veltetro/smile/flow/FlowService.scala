package com.veltetro.smile.flow

import com.veltetro.smile.Jsonable

trait FlowService {
  def start(): Unit

  def stop(): Unit
}

// client id
trait HasCid {
  def cid(id: String): String
}

trait Displayable {
  // full address -> short address
  def displayId(id: String, document: Jsonable): String
}
