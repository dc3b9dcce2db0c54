/*
 * Two message case classes, each carrying only the task Id concerned.
 */
package com.veltetro.smile.flow

import com.veltetro.smile.Id

case class ExecuteAutoTask(taskId: Id)
case class AutoActorDone(taskId: Id)
