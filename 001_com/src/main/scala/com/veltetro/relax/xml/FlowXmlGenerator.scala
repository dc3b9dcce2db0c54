package com.veltetro.relax.xml

import com.veltetro.kflow.kflow._
import org.eclipse.emf.common.util.URI
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl
import org.eclipse.emf.ecore.EObject
import com.veltetro.kflow.kflow
import scala.collection.JavaConverters._
import com.veltetro.ksmile.KsmileStandaloneSetup
import com.veltetro.relax.KdataStandaloneSetup
import com.veltetro.kstream.KstreamStandaloneSetup
import com.veltetro.kflow.KflowStandaloneSetup
import com.veltetro.relax.kdata.DataModule
import com.veltetro.relax.xml.Utils.normalize
import com.veltetro.relax.xml.Utils.trimBkExpr

class FlowXmlGenerator(langFile: String) {

  KsmileStandaloneSetup.doSetup()
  KdataStandaloneSetup.doSetup()
  KstreamStandaloneSetup.doSetup()
  KflowStandaloneSetup.doSetup()

  private val module: FlowModule = {
    val rs = new ResourceSetImpl
    val resource = rs.getResource(URI.createURI("file:/" + langFile), true)
    resource.getContents.get(0).asInstanceOf[FlowModule]
  }

  def toSmile(): String = {

    var fragment : String =
      """<?xml version="1.0" encoding="UTF-8"?>
        <!DOCTYPE flow-module SYSTEM "smile-flow.dtd">
        <flow-module name="""" + module.getName + """">"""

    for (flow <- module.getFlowList.asScala) fragment += "\n\t" + toSmile(flow)

    fragment += "\n</flow-module>"

    fragment
  }

  private def toSmile(listener: FLowListener): String = {

    if(listener == null) return ""

    val created = listener.getList.contains( FLowListenerEnum.CREATED)
    val exceptionQ = listener.getList.contains( FLowListenerEnum.EXCEPTION_Q)
    val exitQ = listener.getList.contains( FLowListenerEnum.EXIT_Q)
    val cancelled =listener.getList.contains( FLowListenerEnum.CANCELLED)
    val completed =listener.getList.contains( FLowListenerEnum.COMPLETED)

    "<listener " + "created=\"" + created + "\" " +
    "exception-q=\"" + exceptionQ + "\" " +
    "exit-q=\"" + exitQ + "\" " +
    "completed=\"" + completed + "\" " +
    "cancelled=\"" + cancelled + "\"" + "/>"

  }

  private def toSmile(listener: TaskListener): String = {

    if(listener == null) return ""

    val created = listener.getList.contains( TaskListenerEnum.CREATED)
    val toBePulled = listener.getList.contains( TaskListenerEnum.TO_BE_PULLLED)
    val toBeAllocated =listener.getList.contains( TaskListenerEnum.TO_BE_ALLOCATED)
    val ru = listener.getList.contains( TaskListenerEnum.RU)
    val allocated = listener.getList.contains( TaskListenerEnum.ALLOCATED)
    val started =listener.getList.contains( TaskListenerEnum.STARTED)
    val exceptionQ = listener.getList.contains( TaskListenerEnum.EXCEPTION_Q)
    val exitQ = listener.getList.contains( TaskListenerEnum.EXIT_Q)
    val cancelled =listener.getList.contains( TaskListenerEnum.CANCELLED)
    val completed =listener.getList.contains( TaskListenerEnum.COMPLETED)

    "<listener " + "created=\"" + created + "\" " +
      "to-be-allocated=\"" + toBeAllocated + "\" " +
      "to-be-pulled=\"" + toBePulled + "\" " +
      "ru=\"" + ru + "\" " +
      "allocated=\"" + allocated + "\" " +
      "started=\"" + started + "\" " +
      "exception-q=\"" + exceptionQ + "\" " +
      "exit-q=\"" + exitQ + "\" " +
      "completed=\"" + completed + "\" " +
      "cancelled=\"" + cancelled + "\"" + "/>"
  }

  private def containsAndDurable(timeout:TaskTimeout, taskTimeoutEnum: TaskTimeoutEnum): Tuple2[Boolean, Boolean] ={

    val item = timeout.getList.asScala.find( x=>x.getValue == taskTimeoutEnum)
    val contains = item.isDefined
    val durable = contains && item.get.isDurable

    (contains, durable)
  }

  private def toSmile(timeout: FLowTimeout): String = {

    if(timeout == null) return ""

    val (created: Boolean, durableCreated: Boolean) = containsAndDurable(timeout, FLowTimeoutEnum.CREATED)
    val (exceptionQ: Boolean, durableExceptionQ: Boolean) = containsAndDurable(timeout, FLowTimeoutEnum.EXCEPTION_Q)
    val (exitQ: Boolean, durableExitQ: Boolean) = containsAndDurable(timeout, FLowTimeoutEnum.EXIT_Q)

    """<timeout created=""" + "\"" + created + "\"" +
      """ durable-created=""" + "\"" + durableCreated + "\"" +
      s"""
       |exception-q="$exceptionQ" durable-exception-q="$durableExceptionQ"
       |exit-q="$exitQ" durable-exit-q="$durableExitQ"
       |/>""".stripMargin
  }

  private def containsAndDurable(timeout:FLowTimeout, fLowTimeoutEnum: FLowTimeoutEnum): Tuple2[Boolean, Boolean] ={

    val item = timeout.getList.asScala.find( x=>x.getValue == fLowTimeoutEnum)
    val contains = item.isDefined
    val durable = contains && item.get.isDurable

    (contains, durable)
  }

  private def toSmile(timeout: TaskTimeout): String = {

    if(timeout == null) return ""

    val (created: Boolean, durableCreated: Boolean) = containsAndDurable(timeout, TaskTimeoutEnum.CREATED)
    val (toBePulled: Boolean, durableToBePulled: Boolean) = containsAndDurable(timeout, TaskTimeoutEnum.TO_BE_PULLLED)
    val (toBeAllocated: Boolean, durableToBeAllocated: Boolean) = containsAndDurable(timeout, TaskTimeoutEnum.TO_BE_ALLOCATED)
    val (ru: Boolean, durableRu: Boolean) = containsAndDurable(timeout, TaskTimeoutEnum.RU)
    val (allocated: Boolean, durableAllocated: Boolean) = containsAndDurable(timeout, TaskTimeoutEnum.ALLOCATED)
    val (started: Boolean, durableStarted: Boolean) = containsAndDurable(timeout, TaskTimeoutEnum.STARTED)
    val (exceptionQ: Boolean, durableExceptionQ: Boolean) = containsAndDurable(timeout, TaskTimeoutEnum.EXCEPTION_Q)
    val (exitQ: Boolean, durableExitQ: Boolean) = containsAndDurable(timeout, TaskTimeoutEnum.EXIT_Q)

    """<timeout created=""" + "\"" + created + "\"" +
      """ durable-created=""" + "\"" + durableCreated + "\"" +
      s"""
       |to-be-allocated="$toBeAllocated" durable-to-be-allocated="$durableToBeAllocated"
       |to-be-pulled="$toBePulled" durable-to-be-pulled="$durableToBePulled"
       |ru="$ru" durable-ru="$durableRu"
       |allocated="$allocated" durable-allocated="$durableAllocated"
       |started="$started" durable-started="$durableStarted"
       |exception-q="$exceptionQ" durable-exception-q="$durableExceptionQ"
       |exit-q="$exitQ" durable-exit-q="$durableExitQ"
       |/>""".stripMargin
  }

  private def toSmile(flow: Flow): String ={

    val supervisor: String = {if(flow.getSuperRoleRef == null) {
      "Supervisor"
    } else {
      if(flow.getSuperRoleRef.getRole.getValue == null) flow.getSuperRoleRef.getRole.getName else flow.getSuperRoleRef.getRole.getValue
    }}

    var ret: String = "<flow" + " " +
      "name=\"" + flow.getName + "\" " +
      "supervisor=\"" + supervisor + "\" " +
      " listener=\"" + (flow.getListener != null) +  "\"" +
      " timeout=\"" + (flow.getTimeout != null) +  "\"" + " >"

     ret += " \n\t<doc>"  + {if(flow.getDoclet == null) "" else normalize(flow.getDoclet)} + "</doc>"

     ret += "\n\t" + toSmile(flow.getTags)

     flow.getAnnotationRefList.asScala.foreach{ref => ret += "\n\t" + toSmile(ref)}

     ret += "\n\t" + toSmile(flow.getListener)

     ret += "\n\t" + toSmile(flow.getTimeout)

     ret += "\n\t" + toSmile(flow.getDocument)

     flow.getTaskList.asScala.foreach{task => ret += toSmile(task, supervisor)}

     flow.getSubtaskList.asScala.foreach{subTask => ret += toSmile(subTask, supervisor)}

     flow.getNetCombinationList.asScala.foreach{netCombination => ret += toSmile(netCombination)}

     ret += "\n\t" + "</flow>"

     ret
  }

  private def toSmile(netCombination: NetCombination): String = {
    val name = netCombination.getName
    val label = if(netCombination.getLabel == null) name else netCombination.getLabel.getName
    var ret: String = "<net name=" + "\"" + name + "\"" + " " + "label=" + "\"" + label + "\"" + " archived=" + "\"" + netCombination.isArchived + "\"" + ">"
    ret += "\n\t" + toSmile(netCombination.getNet.getInitDocument, netCombination.getNet.getCid)

    if(netCombination.getNet.getStartConnector != null) { // flow net
      ret += toSmile(netCombination.getNet.getStartConnector)

      netCombination.getNet.getConnectorList.asScala.foreach{ connector  => ret += toSmile(connector)}

      ret += toSmile(netCombination.getNet.getEndConnector)
    }
    else { //bb net
      netCombination.getNet.getBbExecList.asScala.foreach{ bbExec => ret += toSmile(bbExec)}
      ret += toSmile(netCombination.getNet.getBbSkipExec)
    }

    ret += toSmileExitCheck(netCombination.getNet)

    ret + "</net>"
  }

  private def toSmile(startConnector: StartConnector): String = {

    var ret: String = "<connector" + " " +
      "name=\"" + "START" + "\" " +
      " in-composite=" + "\"\"" +
      ">"

    if(startConnector.getToPart != null) ret += "\n\t"+ toSmile(startConnector.getToPart)

    ret += "\n\t" + "</connector>"

    ret

  }

  private def toSmile(endConnector: EndConnector): String = {

    val inComposite = if(endConnector.getAndInPart != null) "and" else if (endConnector.getOrInPart != null) "or" else ""

    var ret: String = "<connector" + " " +
      "name=\"" + "END" + "\"" +
      " in-composite=" + "\"" + inComposite + "\" " +
      ">"

    //InPart
    if(endConnector.getAndInPart != null) {
      ret += "\n\t" + toSmile(endConnector.getAndInPart.getFirst)
      ret +=  "\n\t" + toSmile(endConnector.getAndInPart.getSecond)
    }
    else if (endConnector.getOrInPart != null) {
      ret +=  "\n\t" + toSmile(endConnector.getOrInPart.getFirst)
      ret +=  "\n\t" + toSmile(endConnector.getOrInPart.getSecond)
    }
    else {
      ret += "\n\t" + toSmile(endConnector.getInPart)
    }

    ret += "\n\t" + "</connector>"
    ret
  }

  private def toSmile(connector: Connector): String = {
    val inComposite = if(connector.getAndInPart != null) "and" else if (connector.getOrInPart != null) "or" else ""

    var ret: String = "<connector" + " " +
      "name=\"" + connector.getName + "\"" +
      " in-composite=" + "\"" + inComposite + "\" " +
      ">"

    //InPart
    if(connector.getAndInPart != null) {
      ret += "\n\t" + toSmile(connector.getAndInPart.getFirst)
      ret +=  "\n\t" + toSmile(connector.getAndInPart.getSecond)
    }
    else if (connector.getOrInPart != null) {
      ret += "\n\t" + toSmile(connector.getOrInPart.getFirst)
      ret +=  "\n\t" + toSmile(connector.getOrInPart.getSecond)
    }
    else {
      ret += "\n\t" + toSmile(connector.getInPart)
    }

    //ToPart
    if(connector.getToPart != null) ret += "\n\t"+ toSmile(connector.getToPart)

    ret += "\n\t" + "</connector>"
    ret
  }

  private def toSmile(toPart: ToPart) : String = {

    var ret: String = "<to" + " " +
      "custom=\"" + toPart.isCustom + "\"" +
      ">"

    if(toPart.getOutPart != null) ret += "\n\t"+ toSmile(toPart.getOutPart)
    if(toPart.getSelectPart != null) ret += "\n\t"+ toSmile(toPart.getSelectPart)

    ret + "\n\t" + "</to>"
  }

  private def toSmile(outPart: OutPart): String = {
    var ret: String = "<out>"
    outPart.getOutlist.asScala.foreach{ it => ret += toSmile(it)}
    ret + "\n\t" + "</out>"
  }

  private def toSmile(selectPart: SelectPart): String = {

    var ret: String = "<select>"

    selectPart.getDefaultTaskRefList.asScala.foreach{ defaultRef => ret += "\n\t" + "<default-task-ref name=\""+ defaultRef.getRef.getName + "\" />"}
    selectPart.getLetList.asScala.foreach{ let => ret += toSmile(let)}

    selectPart.getCaseList.asScala.foreach{ xcase => ret += toSmile(xcase)}

    ret + "\n\t" + "</select>"
  }

  private def toSmile(xcase: Case): String = {

    var ret: String = "<case" + " " +
      "name=\"" + xcase.getName + "\"" +
      ">"

    xcase.getTaskRefList.asScala.foreach{taskRef => ret += "\n\t" + toSmile(taskRef)}

    ret += " \n\t<doc>"  + {if(xcase.getDoclet == null) "" else normalize(xcase.getDoclet)} + "</doc>"
    ret += " \n\t<expr>"  + trimBkExpr(xcase.getExpr,xcase.isQ4times) + "</expr>"

    ret + "\n\t" + "</case>"
  }

  private def toSmile(bbSkipExec: BlackBoardSkipExec): String = {

    val expr =      if(bbSkipExec == null ) "" else trimBkExpr(bbSkipExec.getExpr,bbSkipExec.isQ4times)

     " \n\t<bb-exec-skip-expr>"  + expr + "</bb-exec-skip-expr>"
  }

  private def toSmile(bbExec: BlackBoardExec): String = {

    var ret: String = "<bb-exec" + " " +
      "name=\"" + bbExec.getName + "\" forever=\"" +  bbExec.isForever + "\"" +
      ">"

    bbExec.getTaskRefList.asScala.foreach{taskRef => ret += "\n\t" + "<task-ref name=\""+ taskRef.getRef.getName + "\"/>"}
    bbExec.getDependsOnTaskRefList.asScala.foreach{taskRef => ret += "\n\t" + "<depends-on-task-ref name=\""+ taskRef.getRef.getName + "\"/>"}

    val expr =      if(bbExec.getExpr == null && !bbExec.isQ4times ) "`true`" else bbExec.getExpr

    ret += " \n\t<expr>"  + trimBkExpr(expr,bbExec.isQ4times) + "</expr>"

    ret + "\n\t" + "</bb-exec>"

  }

  private def toSmile(inPart: InPart): String = {
    var ret: String = "<in" + " " +
      "any=\"" + inPart.isInAny + "\"" + " " + "custom=\"" + inPart.isInCustom + "\"" +
      ">"

    inPart.getInlist.asScala.foreach{ it => ret += toSmile(it)}

    ret + "\n\t" + "</in>"

  }

  private def toSmile(taskRef: TaskRef): String = {
    """<task-ref""" + " " +
      "name=\"" + taskRef.getRef.getName + "\" " +
      """/> """
  }

  private def toSmile(roleName: String, distribution: Distribution): String = {

    if(distribution==null) return """<distribution dtype="user" role=""" + "\"" + roleName + "\"" +
      """ four-eyes="" same-user-task-name="">""" +
      """</distribution>"""

    val fourEyes = if(distribution.getFourEyesTaskref == null) "" else distribution.getFourEyesTaskref.getName
    val sameUserTaskName = if(distribution.getSameUserTaskref == null) "" else distribution.getSameUserTaskref.getName
    val dtype =     if( distribution.isCustom) "custom"
                    else if (distribution.isSystem) "system"
                    else if (distribution.isUser) "user"
                    else "supervisor"

    var ret: String = """<distribution dtype=""" + "\"" + dtype + "\"" +
                      """ role=""" + "\"" + roleName + "\"" +
                      """ four-eyes=""" + "\"" + fourEyes + "\"" +
                      """ same-user-task-name=""" + "\"" + sameUserTaskName + "\"" + " >"
    ret += "\n\t" + """</distribution>"""
    ret

  }

  private def toSmile(task: Task, flowSupervisorName: String): String = {

    val supervisor: String = {if(task.getSuperRoleRef == null) {
      flowSupervisorName
    } else {
      if(task.getSuperRoleRef.getRole.getValue == null) task.getSuperRoleRef.getRole.getName else task.getSuperRoleRef.getRole.getValue
    }}

    val isNop =  task.getRealizer == null || (task.getRealizer != null && task.getRealizer.isNop)
    val isDeferred = task.getRealizer != null && task.getRealizer.isDeferred
    val isSelf = task.getRealizer != null && task.getRealizer.isSelf

    val isWorker = task.getRealizer != null && task.getRealizer.isWorker
    val isMi = task.getRealizer != null && task.getRealizer.isMi
    val isFlow = task.getRealizer != null && task.getRealizer.isFlow
    val isManual = task.getRealizer != null && task.getRealizer.isManual
    val idempotent = (isSelf || isWorker) && task.getRealizer.isIdempotent
    val retryable = idempotent && task.getRealizer.isRetryable

    val fqFlowRef = if(isFlow == false) ""
    else {
      val moduleName =
        if(task.getRealizer.getFlowRef.getModule == null) getMyFlowModule(task.getRealizer.getFlowRef).getName
        else task.getRealizer.getFlowRef.getModule.getName

      moduleName +"::"+ task.getRealizer.getFlowRef.getFlow.getName
    }

    val miTaskRef     = if(isMi == false) "" else {task.getRealizer.getSubtaskRef.getSubtask.getName}
    val flowRefNet    = if(isFlow == false) "" else {task.getRealizer.getFlowRef.getNet.getName}
    val flowRefNetList= if(isFlow == false) "" else {
      if(task.getRealizer.getFlowRef.getNetList.isEmpty) flowRefNet
      else  task.getRealizer.getFlowRef.getNetList.asScala.map{ _.getName}.mkString(",")
    }

    val label = if(task.getLabel== null) task.getName else task.getLabel.getName

    var ret: String = ("""<task""" + " " +
      """name="""" + task.getName + "\" " +
      """label="""" + label + "\" " +
      """archived="""" + task.isArchived + "\" " +
      """nop="""" + isNop + "\" " +
      """deferred="""" + isDeferred + "\" " +
      """supervisor="""" + supervisor + "\" " +
      """subtask="""" + false + "\"" +
      """
         | listener=""" + "\"" + (task.getListener != null) + "\" " +

      """timeout="""  + "\"" + (task.getTimeout != null) + "\" " +
      """mi="""  + "\"" + isMi + "\"" +
      """ flow="""  + "\"" +  isFlow + "\"" +
      """
         | self="""  + "\"" +  isSelf + "\"" +
      """ idempotent="""  + "\"" +  idempotent + "\"" +
      """ retryable="""  + "\"" +  retryable + "\"" +
      """ worker=""" + "\"" +  isWorker + "\"" +
      """ manual="""  + "\"" + isManual + "\"" +
      """
         | fq-flow-ref="""  + "\"" + fqFlowRef + "\"" +
      """ flow-ref-net-list= """  + "\"" + flowRefNetList + "\"" +
      """ flow-ref-net="""  + "\"" + flowRefNet + "\"" +
      """ mi-task-ref="""  + "\"" + miTaskRef + "\"" + """ >""").stripMargin

    ret += " \n\t<doc>"  + {if(task.getDoclet == null) "" else normalize(task.getDoclet)} + "</doc>"

    task.getDependsOnTaskList.asScala.foreach{ dependsOnTask=> ret += " \n\t<depends-on task-name=" +  "\"" + dependsOnTask.getName + "\"" + """/>"""}

    ret += "\n\t" + toSmile(task.getTags)

    task.getAnnotationRefList.asScala.foreach{ ref => ret += "\n\t" + toSmile(ref)}

    ret += "\n\t" + toSmile(task.getListener)

    ret += "\n\t" + toSmile(task.getTimeout)

    //outbound
    val flow: Flow = getMyFlow(task)

    flow.getNetCombinationList.asScala.filter{ combination => combination.getNet.getBbExecList.isEmpty}.foreach { combination =>
      getOutboundConnectorName(combination.getNet, task.getName).foreach{
        connectorName => ret += " \n\t<outbound net-name=" + "\"" + combination.getName + "\""  + " " +"connector-name=" + "\"" + connectorName + "\"" + """/>"""
      }
    }

    val distribution: Distribution = if(isManual && task.getRealizer != null) task.getRealizer.getDistribution() else null

    val roleName: String = if(task.getRealizer != null && task.getRealizer.getRoleRef != null)
                            if(task.getRealizer.getRoleRef.getRole.getValue == null) task.getRealizer.getRoleRef.getRole.getName
                            else task.getRealizer.getRoleRef.getRole.getValue
                           else ""

    ret += "\n\t" + toSmile(roleName,distribution)

    ret += "\n\t" + toSmile(task.getInput)

    ret += "\n\t" + toSmile(task.getOutput)

    ret += "\n\t" + toSmile(null.asInstanceOf[kflow.SubtaskInput])

    ret += "\n\t" + toSmile(null.asInstanceOf[kflow.SubtaskOutput])

    ret += "\n\t" + toSmileExitCheck(task)

    ret + "\n\t" + "</task>"
  }

  private def toSmile(subTask: SubTask, flowSupervisorName: String): String = {

    val supervisor: String = {if(subTask.getSuperRoleRef == null) {
      flowSupervisorName
    } else {
      if(subTask.getSuperRoleRef.getRole.getValue == null) subTask.getSuperRoleRef.getRole.getName else subTask.getSuperRoleRef.getRole.getValue
    }}

    val isNop = subTask.getRealizer == null || (subTask.getRealizer != null && subTask.getRealizer.isNop)
    val isDeferred = subTask.getRealizer != null && subTask.getRealizer.isDeferred
    val isSelf = subTask.getRealizer != null && subTask.getRealizer.isSelf

    val isWorker = subTask.getRealizer != null && subTask.getRealizer.isWorker
    val isMi = subTask.getRealizer != null && subTask.getRealizer.isMi
    val isFlow = subTask.getRealizer != null && subTask.getRealizer.isFlow
    val isManual = subTask.getRealizer != null && subTask.getRealizer.isManual
    val idempotent = (isSelf || isWorker) && subTask.getRealizer.isIdempotent
    val retryable = idempotent && subTask.getRealizer.isRetryable

    val fqFlowRef = if(isFlow == false) ""
    else {
      val moduleName =
        if(subTask.getRealizer.getFlowRef.getModule == null) getMyFlowModule(subTask.getRealizer.getFlowRef).getName
        else subTask.getRealizer.getFlowRef.getModule.getName

      moduleName +"::"+ subTask.getRealizer.getFlowRef.getFlow.getName
    }

    val miTaskRef     = if(isMi == false) "" else {subTask.getRealizer.getSubtaskRef.getSubtask.getName}
    val flowRefNet    = if(isFlow == false) "" else {subTask.getRealizer.getFlowRef.getNet.getName}
    val flowRefNetList= if(isFlow == false) "" else {
      if(subTask.getRealizer.getFlowRef.getNetList.isEmpty) flowRefNet
      else  subTask.getRealizer.getFlowRef.getNetList.asScala.map{ _.getName}.mkString(",")
    }

    val label = if(subTask.getLabel== null) subTask.getName else subTask.getLabel.getName

    var ret: String = ("""<subtask""" + " " +
      """name="""" + subTask.getName + "\" " +
      """label="""" + label + "\" " +
      """archived="""" + subTask.isArchived + "\" " +
      """nop="""" + isNop + "\" " +
      """deferred="""" + isDeferred + "\" " +
      """supervisor="""" + supervisor + "\" " +
      """subtask="""" + true + "\"" +
      """
         | listener=""" + "\"" + (subTask.getListener != null) + "\" " +

      """timeout="""  + "\"" + (subTask.getTimeout != null) + "\" " +
      """mi="""  + "\"" + isMi + "\"" +
      """ flow="""  + "\"" +  isFlow + "\"" +
      """ self="""  + "\"" +  isSelf + "\"" +
      """ idempotent="""  + "\"" +  idempotent + "\"" +
      """
         | retryable="""  + "\"" +  retryable + "\"" +
      """ worker=""" + "\"" +  isWorker + "\"" +
      """ manual="""  + "\"" + isManual + "\"" +
      """ fq-flow-ref="""  + "\"" + fqFlowRef + "\"" +
      """ flow-ref-net-list= """  + "\"" + flowRefNetList + "\"" +
      """ flow-ref-net="""  + "\"" + flowRefNet + "\"" +
      """ mi-task-ref="""  + "\"" + miTaskRef + "\"" + ">").stripMargin

    ret += " \n\t<doc>"  + {if(subTask.getDoclet == null) "" else normalize(subTask.getDoclet)} + "</doc>"

    ret += "\n\t" + toSmile(subTask.getTags)

    subTask.getAnnotationRefList.asScala.foreach{ ref => ret += "\n\t" + toSmile(ref)}

    ret += "\n\t" + toSmile(subTask.getListener)

    ret += "\n\t" + toSmile(subTask.getTimeout)

    val roleName: String =  if(subTask.getRealizer != null && subTask.getRealizer.getRoleRef != null)
        if(subTask.getRealizer.getRoleRef.getRole.getValue == null) subTask.getRealizer.getRoleRef.getRole.getName
        else subTask.getRealizer.getRoleRef.getRole.getValue
    else ""

    val distribution: Distribution = if(isManual && subTask.getRealizer != null) subTask.getRealizer.getDistribution() else null

    ret += "\n\t" + toSmile(roleName,distribution)

    ret += "\n\t" + toSmile(null.asInstanceOf[kflow.Input])

    ret += "\n\t" + toSmile(null.asInstanceOf[kflow.Output])

    ret += "\n\t" + toSmile(subTask.getInput)

    ret += "\n\t" + toSmile(subTask.getOutput)

    ret += "\n\t" + toSmileExitCheck(subTask)

    ret + "\n\t" + "</subtask>"
  }

  private def toSmile(tags: Tags): String = {
    if(tags == null) return ""

    var ret: String = ""

    tags.getTagList.asScala.foreach{
      it => ret += "\n\t" + "<tag>" + it + "</tag>"
    }

    ret
  }

  private def toSmile(annotationRef: AnnotationRef): String = {
    val value = if(annotationRef.getValue == null) "" else {if(annotationRef.getValue.getValue == null) annotationRef.getValue.getName else annotationRef.getValue.getValue}
    "\n\t" + "<annotation name=\"" + annotationRef.getAnnotation.getName + "\">" + value + "</annotation>"
  }

  private def toSmile(input: Input): String = {

    if(input == null) return """<input><display-id tag="DisplayId">$taskId</display-id></input>"""

    var ret: String = """<input>"""
    input.getParamlist.asScala.foreach{it => ret += toSmile(it) }

    input.getComputedList.asScala.foreach{it => ret += toSmile(it) }

    val displayId = if(input.getDisplayId == null) "$taskId" else input.getDisplayId.getDid
    val displayIdTag = if(input.getDisplayId == null) "DisplayId" else  {if(input.getDisplayId.getTag == null) "DisplayId" else input.getDisplayId.getTag}
    ret += "<display-id tag=" + "\"" + displayIdTag + "\"" + ">" +displayId + "</display-id>"

    ret + "\n\t" + "</input>"
  }

  private def toSmile(output: Output): String = {

    if(output == null) return """<output/>"""

    var ret: String = """<output>"""
    output.getParamlist.asScala.foreach{it => ret += toSmile(it) }
    ret + "\n\t" + "</output>"
  }

  private def toSmile(input: SubtaskInput): String = {

    if(input == null) return """<subtask-input><display-id tag="DisplayId">$taskId</display-id></subtask-input>"""

    var ret: String = """<subtask-input>"""
    input.getPropertyList.asScala.foreach{it => ret += toSmile(it) }

    input.getComputedList.asScala.foreach{it => ret += toSmile(it) }

    val displayId = if(input.getDisplayId == null) "$taskId" else input.getDisplayId.getDid
    val displayIdTag = if(input.getDisplayId == null) "DisplayId" else  {if(input.getDisplayId.getTag == null) "DisplayId" else input.getDisplayId.getTag}
    ret += "<display-id tag=" + "\"" + displayIdTag + "\"" + ">" +displayId + "</display-id>"

    ret + "\n\t" + "</subtask-input>"
  }

  private def toSmile(output: SubtaskOutput): String = {

    if(output == null) return """<subtask-output/>"""

    var ret: String = """<subtask-output>"""
    output.getPropertyList.asScala.foreach{it => ret += toSmile(it) }
    ret + "\n\t" + "</subtask-output>"
  }

  private def toSmile(pcRef: PCRef): String = {

    val alias = if (pcRef.getAlias == null) pcRef.getRef.getName else pcRef.getAlias

    s"""<param name="$alias" ref-name="${pcRef.getRef.getName}" bang="${pcRef.isBang}">
       |<expr>${trimBkExpr(pcRef.getExpr)}</expr>
     </param>""".stripMargin
  }

  private def toSmile(document: Document): String = {
    if(document == null) return """<document><display-id tag="DisplayId">$flowId</display-id></document>"""

    var ret: String = """<document>"""
    document.getPropertyList.asScala.foreach{it => ret += toSmile(it) }

    document.getComputedList.asScala.foreach{it => ret += toSmile(it) }

    val displayId = if(document.getDisplayId == null) "$flowId" else document.getDisplayId.getDid
    val displayIdTag = if(document.getDisplayId == null) "DisplayId" else  {if(document.getDisplayId.getTag == null) "DisplayId" else document.getDisplayId.getTag}
    ret += "<display-id tag=" + "\"" + displayIdTag + "\"" + ">" +displayId + "</display-id>"

    ret + "\n\t" + "</document>"
  }

  private def toSmile(initDocument: InitDocument, correlationId: CorrelationId): String = {

    if(initDocument == null) return """<init-document cid="flowId" cid-tag="CorrelationId"/>"""

    val cid = if(correlationId == null) "flowId" else correlationId.getPropRef.getRef.getName
    val cidTag = if(correlationId == null) "CorrelationId" else correlationId.getTag
    var ret: String = """<init-document cid="""" + cid + "\"" +" cid-tag=" + "\"" + cidTag + "\"" + ">"

    initDocument.getPropRefList.asScala foreach{ profRef =>
      ret += "\n\t" + s"""<init-property name="${profRef.getRef.getName}" bang="${profRef.isBang}">
             |<expr>${trimBkExpr(profRef.getExpr)}</expr>
             |</init-property>""".stripMargin
    }
    ret + "\n\t" + "</init-document>"
  }

  private def toSmile(property: Property): String =  {

    val optional = property.getType.isQuestion || property.getType.isStar
    val listable = property.getType.isStar
    val pec = getPec(property.getType)
    val typeName = getTypeInString(property.getType)

    var ret: String = "\n\t" + "\t" + "<property"  + " "  +
      "name=" + "\"" +  property.getName +  "\"" + " " +
      "optional=" +"\"" +  optional +  "\"" +  " " +
      "pec=" + "\"" + pec + "\"" +  " " +
      "type="  + "\"" + typeName +  "\"" + " " +
      "listable="  + "\"" + listable + "\"" + ">"

    ret += " \n\t<doc>"  + {if(property.getDoclet == null) "" else normalize(property.getDoclet)} + "</doc>"
    ret += " \n\t<expr>"  + trimBkExpr(property.getExpr) + "</expr>"

    ret + "\n\t" + "</property>"

  }

  private def toSmile(computed: Computed): String =  {

    val pec = getPec(computed.getType)
    val optional = computed.getType.isQuestion || computed.getType.isStar
    val listable = computed.getType.isStar
    val typeName = getTypeInString(computed.getType)

    var ret: String = "\n\t" + "\t" + "<computed"  + " "  +
                      "name=" + "\"" +  computed.getName +  "\"" + " " +
                      "optional=" +"\"" +  optional +  "\"" +  " " +
                      "pec=" + "\"" + pec + "\"" +  " " +
                      "type="  + "\"" + typeName +  "\"" + " " +
                      "listable="  + "\"" + listable + "\"" + ">"

    ret += " \n\t<doc>"  + {if(computed.getDoclet == null) "" else normalize(computed.getDoclet)} + "</doc>"
    ret += " \n\t<expr>"  + trimBkExpr(computed.getExpr,computed.isQ4times) + "</expr>"

    ret + "\n\t" + "</computed>"
  }

  private def toSmileExitCheck(combination: Combination): String = {
    if(combination.getExitCheck == null) {
      return """<exit-check/>"""
    }

    var ret: String = "<exit-check>"
    combination.getExitCheck.getLetList.asScala.foreach{it => ret += toSmile(it)}
    combination.getExitCheck.getConstraintList.asScala.foreach{it => ret += toSmile(it)}
    ret + "\n\t" + "</exit-check>"
  }

  private def toSmileExitCheck(task: Task): String = {
    if(task.getExitCheck == null) {
      return """<exit-check/>"""
    }

    var ret: String = "<exit-check>"
    task.getExitCheck.getLetList.asScala.foreach{it => ret += toSmile(it)}
    task.getExitCheck.getConstraintList.asScala.foreach{it => ret += toSmile(it)}
    ret + "\n\t" + "</exit-check>"
  }

  private def toSmileExitCheck(subTask: SubTask): String = {
    if(subTask.getExitCheck == null) {
      return """<exit-check/>"""
    }

    var ret: String = "<exit-check>"
    subTask.getExitCheck.getLetList.asScala.foreach{it => ret += toSmile(it)}
    subTask.getExitCheck.getConstraintList.asScala.foreach{it => ret += toSmile(it)}
    ret + "\n\t" + "</exit-check>"
  }

  private def toSmile(let: Let): String =  {

    val pec = getPec(let.getType)
    val optional = let.getType.isQuestion || let.getType.isStar
    val listable = let.getType.isStar
    val typeName = getTypeInString(let.getType)

    var ret: String = "\n\t" + "\t" + "<let"  + " "  +
      "name=" + "\"" +  let.getName +  "\"" + " " +
      "optional=" +"\"" +  optional +  "\"" +  " " +
      "pec=" + "\"" + pec + "\"" +  " " +
      "type="  + "\"" + typeName +  "\"" + " " +
      "listable="  + "\"" + listable + "\"" + ">"

    ret += " \n\t<doc>"  + {if(let.getDoclet == null) "" else normalize(let.getDoclet)} + "</doc>"
    ret += " \n\t<expr>"  + trimBkExpr(let.getExpr, let.isQ4times) + "</expr>"

    ret + "\n\t" + "</let>"
  }

  private def toSmile(constraint: Constraint): String =  {

    var ret: String = "\n\t" + "\t" + "<constraint"  + " "  +
      "name=" + "\"" +  constraint.getName +  "\"" + " " +
      ">"

    constraint.getDependsList.asScala foreach{x=>
      ret += " \n\t<dependsOn name=" + "\"" + x.getName + "\"" + "></dependsOn>"
    }

    ret += " \n\t<doc>"  + {if(constraint.getDoclet == null) "" else normalize(constraint.getDoclet)} + "</doc>"
    ret += " \n\t<message>"  + {if(constraint.getMessage == null) "" else normalize(constraint.getMessage)} + "</message>"
    ret += " \n\t<expr>"  + trimBkExpr(constraint.getExpr,constraint.isQ4times) + "</expr>"
    ret + "\n\t" + "</constraint>"
  }

  private def getPec(pecTypeDecl: APECTypeDecl): String = {

    val isEnum      = pecTypeDecl.getEctypeRef != null && pecTypeDecl.getEctypeRef.getEc.isInstanceOf[com.veltetro.relax.kdata.Enum]
    val isComposite = pecTypeDecl.getEctypeRef != null && pecTypeDecl.getEctypeRef.getEc.isInstanceOf[com.veltetro.relax.kdata.Composite]
    val isAdt       = pecTypeDecl.getEctypeRef != null && pecTypeDecl.getEctypeRef.getEc.isInstanceOf[com.veltetro.relax.kdata.Adt]
    lazy val isTypeAlias  = pecTypeDecl.getEctypeRef != null && pecTypeDecl.getEctypeRef.getEc.isInstanceOf[com.veltetro.relax.kdata.TypeAlias]

    if(isEnum) "enum" else if(isComposite) "composite" else if(isAdt) "adt" else if(isTypeAlias) "type-alias" else "primitive"

  }

  private def getPriorityInt(priority: String): Int = {

    if(priority =="high") 1 else if (priority =="low") -1 else 0
  }

  private def getTypeInString(pecTypeDecl: APECTypeDecl): String = {

    val pec = getPec(pecTypeDecl)

    if(pec == "composite" || pec == "enum" || pec == "adt") {
      val dataModule: DataModule = pecTypeDecl.getEctypeRef.getModule
      dataModule.getName +"::"+ pecTypeDecl.getEctypeRef.getEc.getName
    }
    else {
      if(pec == "type-alias") pecTypeDecl.getEctypeRef.getEc.asInstanceOf[com.veltetro.relax.kdata.TypeAlias].getValue()
      else pecTypeDecl.getPrimitive.toString
    }
  }

  // Name of the connector whose inputs list the task, else END when the end connector does
  private def getOutboundConnectorName(combination: Combination, taskName: String) : Option[String] = {

    def connectorContains(connector: Connector) = {
      val inList =
        if(connector.getAndInPart != null)
          connector.getAndInPart.getFirst.getInlist.asScala ++ connector.getAndInPart.getSecond.getInlist.asScala
        else if(connector.getOrInPart != null)
          connector.getOrInPart.getFirst.getInlist.asScala ++ connector.getOrInPart.getSecond.getInlist.asScala
        else
          connector.getInPart.getInlist.asScala

      inList.map( _.getRef.getName).contains(taskName)
    }

    def endCombinationContains(it: Combination) = {
      val inList =
        if(it.getEndConnector.getAndInPart != null)
          it.getEndConnector.getAndInPart.getFirst.getInlist.asScala ++ it.getEndConnector.getAndInPart.getSecond.getInlist.asScala
        else if(it.getEndConnector.getOrInPart != null)
          it.getEndConnector.getOrInPart.getFirst.getInlist.asScala ++ it.getEndConnector.getOrInPart.getSecond.getInlist.asScala
        else
          it.getEndConnector.getInPart.getInlist.asScala

      inList.map( _.getRef.getName).contains(taskName)
    }

    combination.getConnectorList.asScala.find(connectorContains).map(_.getName).orElse{
      if(endCombinationContains(combination)) Some("END") else None
    }
  }

  private def getMyFlow(eobject: EObject): Flow = {

    if(eobject.isInstanceOf[Flow]) return eobject.asInstanceOf[Flow]

    getMyFlow(eobject.eContainer)
  }

  private def getMyFlowModule(eobject: EObject): FlowModule = {
    if(eobject.isInstanceOf[FlowModule]) return eobject.asInstanceOf[FlowModule]

    getMyFlowModule(eobject.eContainer)
  }
}
