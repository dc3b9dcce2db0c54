/*
 * Contract for process metadata: implementers supply projectors, jobs, processors and a gateway.
 */
package com.veltetro.smile.process

import com.veltetro.smile.query.Projector
import com.veltetro.smile.domain.Processor
import com.veltetro.smile.job.JobInfo
import com.veltetro.smile.temporal.RabbitGateway



trait ProcessMetaData {
	def viewObjectMap: Map[String, Projector]
	/**
	 * Names come from map keys, in unspecified order.
	 */
	def viewNameList = viewObjectMap.keySet toList
	def jobInfoList: List[JobInfo]
	def processorMap: Map[String, Processor]
	def rabbitGateWay: RabbitGateway
}
