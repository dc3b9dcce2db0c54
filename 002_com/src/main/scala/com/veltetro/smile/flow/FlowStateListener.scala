package com.veltetro.smile.flow

import com.veltetro.smile.{Id, DateTime}

/**
 * allow app to listen in on flow event and invoke custom logic
 * do thing like: stats, reporting, send out notification
 */
trait FlowStateListener {
	/**
	 * general type declaration, application should alias to more specific type
	 */
	type DD

	/**
	 * Procedure syntax makes every callback return Unit, so a listener can only react; it cannot
	 * hand a result back.
	 */
	def onCreated(flowId: Id, document: DD, event: String)

	def onExceptionQ(flowId: Id, document: DD, event: String)

	def onExitQ(flowId: Id, document: DD, event: String)

	def onComplete(flowId: Id, document: DD, event: String)

	def onCancel(flowId: Id, document: DD, event: String)
}

//------------------------------------------------
// Flow error handling plugins
// Flow Time Out plug-in
//------------------------------------------------

/**
 * timed out on various flow queue
 *
 */
trait FlowTimedOut {
	/**
	 * general type declaration, application should alias to more specific type
	 */
	type DD

	/**
	 * Each method is named for the flow queue the document timed out on, and returns Unit like the
	 * listener callbacks.
	 */
	def created(flowId: Id, document: DD)

	def exceptionQ(flowId: Id, document: DD)

	def exitQ(flowId: Id, document: DD)
}

//------------------------------------------------
// Task behavior plug-ins
//------------------------------------------------

/**
 * Custom decision to allocate task or not
 * apply when task get pulled
 */
trait TaskCustomAllocation {
	/**
	 * Implementations set Input to their own task input type; the Option result of allocate
	 * carries the decision.
	 */
	type Input

	/**
	 * perform custom allocation decision
	 * @param taskId
	 * @param input
	 */
	def allocate(taskId: Id, input: Input): Option[String]
}

trait TaskDeferredI {
	/**
	 * proceed answers with a pair: whether to go on, and the time to defer until.
	 */
	type Input

	/**
	 * should the task proceed, or deferred further
	 *
	 * @param  taskId
	 * @param  input
	 * @param  createdTime
	 * @param  counter
	 * @return (should-proceed, deferred-until)
	 */
	def proceed(taskId: Id, input: Input, createdTime: DateTime, counter: Int): (Boolean, DateTime)
}

/**
 * allow app to listen in on task event and invoke custom logic
 * do thing like: stats, reporting, send out notification
 */
trait TaskStateListener {
	/**
	 * general type declaration, application should alias to more specific type
	 */
	type Input

	/**
	 * These callbacks follow the same task queue names as TaskTimedOut.
	 */
	def onCreated(taskId: Id, input: Input, event: String)

	def onToBePulled(taskId: Id, input: Input, event: String)

	def onToBeAllocated(taskId: Id, input: Input, event: String)

	def onResourceUnavailable(taskId: Id, input: Input, event: String)

	def onAllocated(taskId: Id, input: Input, event: String)

	def onStarted(taskId: Id, input: Input, event: String)

	def onExceptionQ(taskId: Id, input: Input, event: String)

	def onExitQ(taskId: Id, input: Input, event: String)

	def onComplete(taskId: Id, input: Input, event: String)

	def onCancel(taskId: Id, input: Input, event: String)
}

//------------------------------------------------
// Task error handling plugins
// Task Time Out plug-in
//------------------------------------------------

/**
 * timed out on various task queue
 */
trait TaskTimedOut {
	/**
	 * general type declaration, application should alias to more specific type
	 */
	type Input

	def created(taskId: Id, input: Input)

	def toBePulled(taskId: Id, input: Input)

	def toBeAllocated(taskId: Id, input: Input)

	def resourceUnavailable(taskId: Id, input: Input)

	def allocated(taskId: Id, input: Input)

	def started(taskId: Id, input: Input)

	def exceptionQ(taskId: Id, input: Input)

	def exitQ(taskId: Id, input: Input)
}
