/*
 * Groups an action's Input and Pre types so code can refer to T#Input and T#Pre.
 */
package com.veltetro.smile.kplay.action

trait ActionTypes {
  type Input <: ActionInput
  type Pre <: ActionPre[_ <: ActionInput]
}
