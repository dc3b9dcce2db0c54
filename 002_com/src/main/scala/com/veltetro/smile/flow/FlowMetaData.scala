package com.veltetro.smile.flow

/**
 * provide meta data for all flows to be supported by the flow engine
 * it is the meta data about the Flow, not the Flow itself
 */
trait FlowMetaData {
	/**
	 * Returns whole Flow values, unlike FlowData, which only describes one.
	 */
	def flowList: List[Flow]
}
