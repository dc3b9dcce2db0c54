/*
 * Models a flow net as named connectors between tasks. Each connector joins an in side, which
 * decides from a flow id and document whether it may fire, with a to side, which lists the tasks
 * to fire next. In sides ask a ConnectorSpi about inbound tasks for one, every or any of them,
 * pass them in completion order to a custom rule, or combine two other in sides with and or or.
 */
package com.veltetro.smile.flow

import com.veltetro.smile.{ Id, Jsonable }

trait FlowNet {
  def name: String
  def label: String
  def archived: Boolean
  def active: Boolean = !archived
  def connectorMap: Map[String, Connector]
  def realTaskNameSet: Set[String]
  // present only for blackboard-driven nets
  def blackBoard: Option[BlackBoard]
  /**
   * A net counts as blackboard-driven exactly when blackBoard holds a value.
   */
  final def isBB: Boolean = blackBoard.isDefined
}

//
// in connectors
//

trait InConnector {
  def name: String
  type DD <: Jsonable
  def canItBeFired(flowId: Id, doc: Jsonable): Boolean
}

trait ConnectorSpi {
  def connectorExist(connectorName: String, flowId: Id, taskName: String): Boolean
  // return enabled task names in the order of execution
  def connectorEnabled(connectorName: String, flowId: Id): List[String]
}

trait StartInConnector extends InConnector {
  def canItBeFired(flowId: Id, doc: Jsonable): Boolean = true
}

trait OneInConnector extends InConnector {
  def inbound: Task
  def spi: ConnectorSpi
  /**
   * Fires once the SPI reports this connector's record for the single inbound task in this flow.
   */
  def canItBeFired(flowId: Id, doc: Jsonable): Boolean = spi.connectorExist(name, flowId, inbound.name)
}

trait EveryInConnector extends InConnector {
  def inboundList: List[Task]
  def spi: ConnectorSpi
  /**
   * With an empty inboundList, forall yields true, so the connector can fire at once.
   */
  def canItBeFired(flowId: Id, doc: Jsonable): Boolean = inboundList.forall(x => spi.connectorExist(name, flowId, x.name))
}

trait CustomInConnector1 extends InConnector {
  def inboundList: List[Task]
  def spi: ConnectorSpi
  def custom: CustomInConnector
  def canItBeFired(flowId: Id, doc: Jsonable): Boolean = {
    // Fetched once, this list gives both membership and completion order for every inbound task.
    val enabled = spi.connectorEnabled(name, flowId)
    val (done, notYet) = inboundList.partition(x => enabled.contains(x.name))
    // Example: enabled b, a, c and inbound a, b, d give done a, b, sorted to b, a, with d left in
    // notYet; every done name is in enabled, so indexOf never returns -1 here.
    val doneSorted = done.sortWith { (a, b) => enabled.indexOf(a.name) < enabled.indexOf(b.name) }
    custom.canItBeFired1(doneSorted, flowId, doc, notYet)
  }
}

trait CustomInConnector {
  type TSK <: Task
  type DD <: Jsonable
  def canItBeFired1(done: List[Task], flowId: Id, doc: Jsonable, notYetList: List[Task]): Boolean =
    // These casts are unchecked for list elements and abstract DD, so a wrong type fails later,
    // where a TSK or DD member is used.
    canItBeFired(done.asInstanceOf[List[TSK]], flowId, doc.asInstanceOf[DD], notYetList.asInstanceOf[List[TSK]])
  // TSK list in 'done' are in the order of completion; earliest first
  def canItBeFired(done: List[TSK], flowId: Id, doc: DD, notYetList: List[TSK]): Boolean
}

trait AnyInConnector extends InConnector {
  def inboundList: List[Task]
  def spi: ConnectorSpi
  /**
   * With an empty inboundList, exists yields false, so this connector never fires.
   */
  def canItBeFired(flowId: Id, doc: Jsonable): Boolean = inboundList.exists(x => spi.connectorExist(name, flowId, x.name))
}

/**
 * The && stops early, so secondConnector is asked only when firstConnector can fire.
 */
trait AndInConnector extends InConnector {
  def firstConnector: InConnector
  def secondConnector: InConnector
  // these connectors should never have StartInConnector
  def canItBeFired(flowId: Id, doc: Jsonable): Boolean = (firstConnector.canItBeFired(flowId, doc)) && (secondConnector.canItBeFired(flowId, doc))
}

/**
 * The || stops early, so secondConnector is asked only when firstConnector cannot fire.
 */
trait OrInConnector extends InConnector {
  def firstConnector: InConnector
  def secondConnector: InConnector
  // these connectors should never have StartInConnector
  def canItBeFired(flowId: Id, doc: Jsonable): Boolean = (firstConnector.canItBeFired(flowId, doc)) || (secondConnector.canItBeFired(flowId, doc))
}

//
// to connectors
//

trait ToConnector {
  type DD <: Jsonable
  def firingOutBoundList(flowId: Id, doc: DD): List[Task]
}

trait EndToConnector extends ToConnector {
  // out bound list is empty
  def firingOutBoundList(flowId: Id, doc: DD): List[Task] = Nil
}

trait OneToConnector extends ToConnector {
  def outbound: Task
  def firingOutBoundList(flowId: Id, doc: DD): List[Task] = List(outbound)
}

trait EveryToConnector extends ToConnector {
  def outboundList: List[Task]
  def firingOutBoundList(flowId: Id, doc: DD): List[Task] = outboundList
}

trait SelectToConnector extends ToConnector {
  def selectOutboundList(doc: DD): List[Task]
  /**
   * The flowId is ignored; the selection depends only on the document.
   */
  def firingOutBoundList(flowId: Id, doc: DD): List[Task] = selectOutboundList(doc)
}

trait CustomToConnector extends ToConnector {
  def customOutboundList(doc: DD): List[Task]
  def firingOutBoundList(flowId: Id, doc: DD): List[Task] = customOutboundList(doc)
}

trait BlackBoard {
  type DD <: Jsonable
  type TSK <: Task
  def conditionTaskList(conditionExecutedSet: Set[String], completedTaskSet: Set[String], doc: DD): (List[String], List[TSK])
}

//
// connector
//

// connector is just a container for a n:m relationship of tasks
// there is no behavior
trait Connector extends InConnector with ToConnector
