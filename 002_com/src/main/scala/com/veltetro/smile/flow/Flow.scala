/*
 * Defines the metadata contract for workflows and their tasks, with lookups that resolve a flow or
 * task by qualified name from the metadata of the module nodes that SmileModule reports. A flow is
 * named "module::name" and a task "module::name.task". Flow.findFlow matches the module part
 * case-insensitively and then the full flow name exactly, and Task.findTask splits off the task
 * name and delegates to it. The Task subtypes (manual, self-executed, child-flow, multi-instance
 * and processor) add the hooks each kind needs, and Task's helper methods pattern-match on them.
 */
package com.veltetro.smile.flow

import scala.util.Try

import org.bson.types.ObjectId

import com.veltetro.smile.Id
import com.veltetro.smile.Jsonable
import com.veltetro.smile.SmileModule
import com.veltetro.smile.actor.ActorConfig

import play.api.libs.json._

object Flow {
  /**
   * A module whose metadata access throws contributes nothing instead of failing the whole list,
   * because its failed Try becomes an empty list.
   */
  def flowList: List[Flow] = {
    SmileModule.flowModuleNodes.flatMap { m => Try {
      m.metadata
    }.toOption.toList.flatMap(_.flowList) }
  }

  /**
   * Any failure yields None: a name without exactly one "::" raises a MatchError, and an unknown
   * module or flow makes get throw. For "a::b::c" the split gives three parts, so the match fails
   * and the result is None.
   */
  def findFlow(fqFlowName: String): Option[Flow] = Try {
    fqFlowName.split("::") match {
      case Array(moduleName, _) => SmileModule.flowModuleNodes.find(_.name.toLowerCase == moduleName.toLowerCase).get.metadata.
                                       flowList.find(_.fqName == fqFlowName).get      
    }  
  }.toOption
}

trait Flow {
  self =>

  type DD <: Jsonable with Displayable

  type TSK <: Task

  def moduleName : String

  def name : String

  /**
   * This qualified name drives findFlow and equality. For example, module "hr" and name "hire"
   * give "hr::hire".
   */
  def fqName : String = moduleName + "::" + name

  def annotationList: List[String]

  def tagKeyList: List[String]

  def supervisorRoleName: String
  
  def displayIdTag: String
  
  def doclet: Option[String]

  def scheduleResourceUnavailableIntervalInSeconds: Int
  
  def scheduleResourceUnavailableSize: Int 

  def listenerPresent: Boolean

  def listenerAbsent = !listenerPresent

  def timeoutPresent: Boolean

  def timeoutPresent(state: String): Boolean
  
  def durableTimeout(state: String): Boolean

  def timeoutInSecond(state: String): Int

  def netMap: Map[String, FlowNet]

  def netNames: Set[String] = netMap.keySet

  def findTask(taskName : String) : Option[Task] = self.taskList.find(_.name == taskName)

  def taskList: List[TSK]

  /**
   * Only non-deferred NopTasks are dropped, so deferred NOP tasks stay in this list.
   */
  def realTaskList: List[TSK] = self.taskList.filterNot(_.isPureNopTask)

  final override def equals(that: Any): Boolean = {
    that match {
      case f: Flow => f.fqName == fqName
      case _ => false
    }
  }

  /**
   * Throws NoSuchElementException when the net or the connector is absent, so callers must pass
   * names taken from netNames or connectorMap.
   */
  def getConnector(netName: String, connectorName : String) : Connector = netMap.get(netName).get.connectorMap.get(connectorName).get

  def getConnectorList(netName: String) : List[Connector] = netMap.get(netName).get.connectorMap.values.toList
  
  // jsonable

  def jsonToDocumentData(jsObject: JsObject): DD

  def jsonToInitDocumentData(netName: String, jsObject: JsObject): HasCid with Jsonable

  /**
   * Reports only whether init-data conversion succeeds. A parse error or JSON that is not an
   * object makes the cast throw, which gives false.
   */
  def canCreateDocument(netName: String, jsonString: String): Boolean = Try {
    jsonToInitDocumentData(netName, Json.parse(jsonString).asInstanceOf[JsObject])
  }.isSuccess

  def canCreateDocument(netName: String, jsObject: JsObject): Boolean = Try {
    jsonToInitDocumentData(netName, jsObject)
  }.isSuccess  

  /**
   * Round-trips the data. It builds the init document for the net, serialises it, then checks that
   * the result parses as full document data and yields a display id. Any exception along the way
   * gives false.
   */
  def canCreateDisplayId(netName: String, initJsonString: String): Boolean = Try {
    val initDoc = jsonToInitDocumentData(netName, Json.parse(initJsonString).asInstanceOf[JsObject])
    canCreateDisplayId(initDoc.toJsonString)
  }.getOrElse(false)
  
  /**
   * A freshly generated ObjectId string serves as the id, so only whether displayId succeeds
   * matters, not the value it returns.
   */
  def canCreateDisplayId(jsonString: String): Boolean = Try {
    val dd = jsonToDocumentData(Json.parse(jsonString).asInstanceOf[JsObject])
    dd.displayId(new ObjectId().toString(), dd)
  }.isSuccess  
  
  def canCreateDisplayId(dd: DD): Boolean = Try {
    dd.displayId(new ObjectId().toString(), dd)
  }.isSuccess  

  def documentSchemaDecorator: String
  
  def initDocumentSchemaDecorator(netName: String): String

  // validation hook
  def exitCheck(netName: String, document: DD): Map[String, String] 
}

object Task {
  /**
   * Expects "module::flow.task". For "hr::hire.approve", the split gives "hr::hire" and "approve".
   * A name with zero dots or several dots fails the match, which yields None.
   */
  def findTask(fqTaskName: String): Option[Task] = Try {
    fqTaskName.split('.') match {
      case Array(fqFlowName, taskName) => findTask(fqFlowName, taskName).get
    }
  }.toOption
  
  def findTask(fqFlowName: String, taskName: String): Option[Task] = Flow.findFlow(fqFlowName).flatMap(_.findTask(taskName))
}

trait Task {
  self =>

  type DD <: Jsonable

  type INPUT <: Jsonable with Displayable

  type OUTPUT <: Jsonable

  def flow: Flow

  def name: String

  def label: String

  /**
   * For example, "hr::hire.approve", which is the form Task.findTask parses.
   */
  def fqName: String = flow.fqName + "." + self.name

  def supervisorRoleName: String

  def displayIdTag: String

  def annotationList: List[String]

  def tagKeyList: List[String]

  def isSubTask: Boolean

  def listenerPresent: Boolean

  def timeoutPresent: Boolean

  def timeoutPresent(state: String): Boolean
  
  def durableTimeout(state: String): Boolean

  def timeoutInSecond(state: String): Int

  def taskType: String

  def ifManualTask: Option[ManualTask] = self match {
    case t: ManualTask => Some(t)
    case _ => None
  }

  def ifFlowTask: Option[FlowTask] = self match {
    case t: FlowTask => Some(t)
    case _ => None
  }
  
  /**
   * NopTask does not extend Task, so this case matches only a task that also mixes in NopTask and
   * has deferred set to false.
   */
  def isPureNopTask = self match {
    case t: NopTask if !t.deferred => true
    case _ => false
  }
  
  /**
   * Gives false for non-manual tasks and for manual tasks without a distribution. It gives true
   * only when the distribution's dtype is exactly "user".
   */
  def isDistributionUser = self match {
    case t: ManualTask => t.distribution.isDefined && t.distribution.get.user
    case _ => false
  }  
  
  def isDistributionSupervisor = self match {
    case t: ManualTask => t.distribution.isDefined && t.distribution.get.supervisor
    case _ => false
  }
  
  def isDistributionSystem = self match {
    case t: ManualTask => t.distribution.isDefined && t.distribution.get.system
    case _ => false
  }
  
  /**
   * Gives None unless the task is a ManualTask that has a distribution.
   */
  def getDistributionRole = ifManualTask.flatMap(_.distribution.map(_.roleName))

  final override def equals(that: Any): Boolean = {
    that match {
      case t: Task => t.fqName == fqName
      case _ => false
    }
  }

  def dependsOnTaskList: List[Task]
    
  def copyToTaskInput(documentData : DD): INPUT

  def copyFromTaskOutput(documentData : DD, taskOutput : OUTPUT): DD

  // jsonable
  def jsonToTaskOutput(jsObject: JsObject): OUTPUT

  def jsonToTaskInput(jsObject: JsObject): INPUT

  // validation hook
  def exitCheck(input : INPUT, output : OUTPUT) : Map[String, String] 

  def outbound(netName: String) : Connector

  def outputSchemaDecorator: String

  def inputSchemaDecorator: String
}

/**
 * Each flag compares dtype case-sensitively with one literal, so at most one flag is true. Any
 * other dtype leaves all four flags false.
 */
case class Distribution(dtype: String, roleName: String, sameUserName: Option[String], fourEyes: Option[String]) {
  val supervisor = dtype == "supervisor"
  val system = dtype == "system"
  val user = dtype == "user"
  val custom = dtype == "custom"
}

/**
 * SelfTask.getImpl returns this type with the task's INPUT and OUTPUT as type arguments.
 */
trait TaskSelf[I, O] {
  def execute(taskId: Id, input: I): O
}

trait NopTask {
  def deferred: Boolean
}

trait ManualTask extends Task {
  def distribution: Option[Distribution]
}

trait SelfTask extends Task {
  def getImpl: TaskSelf[INPUT, OUTPUT]

  def idempotent: Boolean
  
  def isRetryable: Boolean
  
  def retryIntervalList: List[Int]

  def actorConfig: ActorConfig
}

trait FlowTask extends Task {
  type CF_DD <: Jsonable with Displayable

  def childFlowName: String

  def childFlowNetNameList: List[String]

  def childFlowDefaultNetName: String
  
  /**
   * Maps this task's input to the child flow's init document for the given net. documentToOutput
   * then turns the child document, together with the original input, into this task's output.
   */
  def inputToInitDocument(input : INPUT, netName: String): Jsonable

  def documentToOutput(input : INPUT, doc : CF_DD): OUTPUT

}

trait MiTask extends Task {
  type MIINPUT <: Jsonable with Displayable

  type MIOUTPUT <: Jsonable

  def childTaskName: String

  def childTask: Task

  /**
   * Splits the input into one input per instance of childTask. miOutputToOutput later combines
   * their output list with the original input.
   */
  def inputToMiInput(input: INPUT): List[MIINPUT]

  def miOutputToOutput(input: INPUT, miOutputList: List[MIOUTPUT]): OUTPUT
}

trait ProcessorTask extends Task {
  def idempotent: Boolean

  def isRetryable: Boolean
  
  def retryIntervalList: List[Int]
}
