/*
 * Loads a kDomain model file into an EMF resource set and walks its tree to build one SMILE XML
 * document as a string. The public toSmile starts at the root DomainModule and hands each domain,
 * stream handler and aggregate to private overloaded toSmile methods. These descend into funclets,
 * proclets, procs, events, lets, constraints and params, and each returns an XML fragment that its
 * caller appends in a fixed child order. The companion object holds the input and output property
 * converters and the getPec and getTypeInString helpers that fill the pec, type, optional and
 * listable attributes of typed elements.
 */
package com.veltetro.relax.xml

import scala.collection.JavaConverters._
import com.veltetro.kdomain.KdomainStandaloneSetup
import com.veltetro.kdomain.kdomain.Aggregate
import com.veltetro.kdomain.kdomain.CommandEventProperty
import com.veltetro.kdomain.kdomain.Computed
import com.veltetro.kdomain.kdomain.Constraint
import com.veltetro.kdomain.kdomain.Domain
import com.veltetro.kdomain.kdomain.DomainDecl
import com.veltetro.kdomain.kdomain.DomainModule
import com.veltetro.kdomain.kdomain.Funclet
import com.veltetro.kdomain.kdomain.InputProperty
import com.veltetro.kdomain.kdomain.Let
import com.veltetro.kdomain.kdomain.OutputProperty
import com.veltetro.kdomain.kdomain.Param
import com.veltetro.kdomain.kdomain.Prefix
import com.veltetro.kdomain.kdomain.Proc
import com.veltetro.kdomain.kdomain.ProcEvent
import com.veltetro.kdomain.kdomain.Proclet
import com.veltetro.relax.KdataStandaloneSetup
import com.veltetro.kstream.KstreamStandaloneSetup
import com.veltetro.ksmile.KsmileStandaloneSetup
import org.eclipse.emf.common.util.URI
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl
import com.veltetro.relax.kdata.DataModule
import org.eclipse.emf.ecore.EObject
import com.veltetro.relax.kdata.Composite
import com.veltetro.relax.kdata.Adt
import com.veltetro.kdomain.kdomain.StreamHandler
import com.veltetro.relax.kdata.TypeAlias
import com.veltetro.kdomain.kdomain.Group
import com.veltetro.kstream.kstream.StreamModule
import com.veltetro.kstream.kstream.Event
import com.veltetro.kdomain.kdomain.CommandActor
import com.veltetro.kdomain.kdomain.APECTypeDecl
import com.veltetro.kdomain.kdomain.LetFuncletRef
import com.veltetro.kdomain.kdomain.LetActualParam

/**
  * Transform a kDomain model to SMILE xml file
  *
  */
class DomainXmlGenerator(langFile: String) {

  // These setups run as constructor statements before module is initialised, because Scala runs
  // field initialisers in order; they register the languages so getResource can parse the file and
  // resolve references into kdata, kstream and ksmile models. Moving module above them would load
  // the file before registration.
  KsmileStandaloneSetup.doSetup()
  KdataStandaloneSetup.doSetup()
  KstreamStandaloneSetup.doSetup()
  KdomainStandaloneSetup.doSetup()

  /**
   * The model is loaded eagerly, once per generator instance. The first root object of the
   * resource is cast to DomainModule, so a file whose first root is another type fails with
   * ClassCastException, and a resource with no contents fails in get(0).
   */
  private val module = {
    val rs = new ResourceSetImpl()
    // langFile is appended directly after the "file:/" scheme prefix; the second argument true
    // makes EMF load the resource if it is not already loaded.
    val resource = rs.getResource(URI.createURI("file:/" + langFile), true)

    val eobject = resource.getContents().get(0)
    eobject.asInstanceOf[DomainModule]
  }

  /** **************************************************************
    * Convert to SMILE XML format
    */
  def toSmile(): String = {
    // The triple-quoted literal keeps its line breaks and leading spaces, so the declaration,
    // DOCTYPE and opening domain-module tag appear in the output with that indentation.
    var fragment: String =
      """<?xml version="1.0" encoding="UTF-8"?>
        <!DOCTYPE domain-module SYSTEM "smile-domain.dtd">
        <domain-module name="""" + module.getName() + "\">";

    // doclet
    fragment += " \n\t<doc>" + (if (module.getDoclet() != null) Utils.normalize(module.getDoclet) else "") + "</doc>"

    // generate default command queue if needed

    val defaultCommandQueueNeeded = module.getAggregateList().asScala.flatMap { it => it.getProcList().asScala }.exists(it => it.getCommandActor() == null)
    // A proc with no command actor is later given the fq queue name moduleName::moduleName, so a
    // queue named after the module is declared only when at least one such proc exists. For
    // example, module "Shop" with one actor-less proc emits command-queue name="Shop"
    // default="true".
    if (defaultCommandQueueNeeded) {
      fragment = fragment + "<command-queue name=\"" + module.getName() + "\" default=\"true\"/>\n\t";
    }

    // Each declared command actor becomes a non-default queue. Names are not compared with the
    // module name, so an actor named like the module gives two command-queue elements with the
    // same name.
    module.getCommandActorList.asScala.foreach { ca: CommandActor =>
      fragment = fragment + "<command-queue name=\"" + ca.getName() + "\" default=\"false\"/>\n\t";
    }

    // domains
    module.getDomainList().asScala.foreach { domain: Domain =>
      // The module body is emitted in this order: domains, then stream handlers, then aggregates.
      fragment = fragment + "\n\t" + toSmile(domain);
    }

    // stream handlers
    module.getStreamHandlerList().asScala.foreach { streamHandler: StreamHandler =>
      fragment = fragment + "\n\t" + toSmile(streamHandler);
    }

    // aggregates
    module.getAggregateList().asScala.foreach { aggregate: Aggregate =>
      fragment = fragment + "\n\t" + toSmile(aggregate);
    }

    fragment = fragment + "\n</domain-module>";
    fragment;

  }

  /**
    * Convert domain to SMILE xml
    *
    */
  private def toSmile(domain: Domain): String = {
    // The custom and define-only booleans print as "true" or "false", and the prefix becomes its
    // dot-joined segments or an empty string when absent.
    var ret = "<domain name=\"" + domain.getName() + "\" custom=\"" + domain.isCustom() + "\" define-only=\"" + domain.isDefinition + "\" prefix=\"" + prefixToString(domain.getPrefix()) + "\" >";
    // doclet
    ret = ret + " \n\t<doc>" + (if (domain.getDoclet() != null) Utils.normalize(domain.getDoclet) else "") + "</doc>"

    // funclets
    domain.getFuncletList().asScala.foreach { funclet: Funclet =>
      ret = ret + toSmile(funclet)
    }

    // proclets
    domain.getProcletList.asScala.foreach { proclet: Proclet =>
      ret = ret + toSmile(proclet)
    }

    ret = ret + "\n\t</domain>";
    ret;
  }

  /**
    * Convert funclet to SMILE xml
    *
    */
  private def toSmile(funclet: Funclet): String = {
    // Children appear in this order: return, params, doc, expr.
    var ret = "<funclet name=\"" + funclet.getName() + "\" >";

    // return
    val optionalReturn = funclet.getReturnType.isQuestion() || funclet.getReturnType.isStar
    val listableReturn = funclet.getReturnType.isStar
    val ReturnTypeInString = DomainXmlGenerator.getTypeInString(funclet.getReturnType());
    val ReturnTypeName = ReturnTypeInString;
    ret = ret + "\n\t\t<return type=\"" + ReturnTypeName + "\" optional=\"" + optionalReturn + "\" listable=\"" + listableReturn + "\"  pec=\"" + DomainXmlGenerator.getPec(funclet.getReturnType()) + "\" />";
    // params
    if (funclet.getParamList() != null) {
      // A funclet without a parameter list emits no param elements.
      funclet.getParamList().getList().asScala.foreach { p: Param =>
        ret = ret + toSmile(p)
      }
    }

    // doclet
    ret = ret + " \n\t<doc>" + (if (funclet.getDoclet() != null) Utils.normalize(funclet.getDoclet) else "") + "</doc>"

    // expr
    ret = ret + " \n\t<expr>" + Utils.trimBkExpr(funclet.getExpr) + "</expr>"

    ret = ret + "\n\t</funclet>"
    ret;
  }

  /**
    * Convert proclet to SMILE xml
    *
    */
  private def toSmile(proclet: Proclet): String = {
    // Proclets are emitted as funclet elements too. They differ only in defaulting a missing
    // return type to Unit and in always having an empty expr.
    var ret = "<funclet name=\"" + proclet.getName() + "\" >";

    // return
    if (proclet.getReturnType() != null) {
      val optionalReturn = proclet.getReturnType.isQuestion() || proclet.getReturnType.isStar
      val listableReturn = proclet.getReturnType.isStar
      val ReturnTypeInString = DomainXmlGenerator.getTypeInString(proclet.getReturnType());
      val ReturnTypeName = ReturnTypeInString;
      ret = ret + "\n\t\t<return type=\"" + ReturnTypeName + "\" optional=\"" + optionalReturn + "\" listable=\"" + listableReturn + "\"  pec=\"" + DomainXmlGenerator.getPec(proclet.getReturnType()) + "\" />";
    } else {
      // A missing return type is written as a non-optional, non-listable primitive Unit.
      ret = ret + "\n\t\t<return type=\"Unit\" optional=\"false\" listable=\"false\" pec=\"primitive\"/>";
    }
    // params
    if (proclet.getParamList() != null) {
      proclet.getParamList().getList().asScala.foreach { p =>
        ret = ret + toSmile(p)
      }
    }

    // doclet
    ret = ret + " \n\t<doc>" + (if (proclet.getDoclet() != null) Utils.normalize(proclet.getDoclet) else "") + "</doc>"

    // expr
    ret = ret + " \n\t<expr>" + "" + "</expr>"

    ret = ret + "\n\t</funclet>"
    ret;
  }

  /**
    * Convert stream handler to SMILE xml
    *
    */
  private def toSmile(streamHandler: StreamHandler): String = {
    // The stream module's name qualifies every event reference. For example, module "Orders" and
    // event "Placed" give event-ref name="Orders::Placed".
    val streamModule: StreamModule = streamHandler.getStreamModule().getStreamModule()
    var ret = "<stream-handler name=\"" + streamHandler.getName() + "\" stream-module-name=\"" + streamModule.getName() + "\"  >";
    // Events listed directly on the handler go into a leading group with an empty name, followed
    // by one group per named Group.
    ret = ret + "\n\t\t<stream-handler-group name=\"\">";
    streamHandler.getEventRefList().asScala.foreach { event: Event =>
      ret = ret + "\n\t\t<event-ref name=\"" + streamModule.getName() + "::" + event.getName() + "\"/>";
    }
    ret = ret + "\n\t</stream-handler-group>";

    streamHandler.getGroupList().asScala.foreach { group: Group =>
      ret = ret + "\n\t\t<stream-handler-group name=\"" + group.getName() + "\">";
      group.getEventRefList().asScala.foreach { event: Event =>
        ret = ret + "\n\t\t<event-ref name=\"" + streamModule.getName() + "::" + event.getName() + "\"/>";
      }
      ret = ret + "\n\t</stream-handler-group>";
    }
    ret = ret + "\n\t</stream-handler>";
    ret;
  }

  /**
    * Convert aggregate to SMILE xml
    *
    */
  private def toSmile(aggregate: Aggregate): String = {
    // An aggregate with no stream module reference gets an empty stream-module-name attribute.
    val streamModuleName = if (aggregate.getStreamModuleRef() != null) aggregate.getStreamModuleRef().getStreamModule().getName() else ""
    var ret = "<aggregate name=\"" + aggregate.getName() + "\" stream-module-name=\"" + streamModuleName + "\"  >";

    //domain refs
    aggregate.getDomainRefList().asScala.foreach { it =>
      // Domain refs are written before the procs of the aggregate.
      ret = ret + toSmile(it);
    }

    //procs
    aggregate.getProcList().asScala.foreach { proc: Proc =>
      ret = ret + "\n\t" + toSmile(proc);
    }

    ret = ret + "\n\t</aggregate>"
    ret;
  }

  /**
    * Convert proc to SMILE xml
    *
    */
  private def toSmile(proc: Proc): String = {
    // The queue name is module::actor. Without an actor, the enclosing module's name fills both
    // parts, which matches the default queue emitted by the public toSmile. With an actor, an
    // explicit module qualifier on the reference is used; otherwise the actor's own containing
    // module is found by walking up the tree.
    val fqCommandActorName = if (proc.getCommandActor() == null) {
      getMyDomainModule(proc).getName() + "::" + getMyDomainModule(proc).getName();
    } else {
      val moduleName = if (proc.getCommandActor().getModule() != null) proc.getCommandActor().getModule().getName() else getMyDomainModule(proc.getCommandActor().getCommandActor()).getName()
      moduleName + "::" + proc.getCommandActor().getCommandActor().getName();
    };

    // Proc children follow this order: doc, input, require, each raised event, outputs, verify.
    var ret = "<proc name=\"" + proc.getName() + "\" fq-command-queue=\"" + fqCommandActorName + "\">"
    // doclet
    ret = ret + " \n\t<doc>" + (if (proc.getDoclet() != null) Utils.normalize(proc.getDoclet) else "") + "</doc>"

    // input
    ret = ret + toSmileCommandInput(proc);

    // require
    ret = ret + toSmileRequire(proc);

    // events
    proc.getEventList().asScala.foreach { event: ProcEvent =>
      ret = ret + toSmile(event);
    }

    // output
    if (proc.getOutput() != null) {
      proc.getOutput().getPropertyList().asScala.foreach { out: OutputProperty =>
        ret = ret + DomainXmlGenerator.toSmile(out);
      }
    }

    // verify
    ret = ret + toSmileVerify(proc);

    ret = ret + "\n\t</proc>"
    ret;
  }

  /**
    * Convert proc event to SMILE xml
    *
    */
  private def toSmile(procEvent: ProcEvent): String = {
    // An event-raised entry without a name is emitted with the name "apply".
    val name = if (procEvent.getName() == null) "apply" else procEvent.getName()
    var ret = "\n\t<event-raised name=\"" + name + "\">"
    procEvent.getEventList().asScala.foreach { property: CommandEventProperty =>
      ret = ret + toSmile(property)
    }
    ret = ret + "\n\t</event-raised>"
    ret;
  }

  /**
    * Convert domain ref to SMILE xml
    *
    */
  private def toSmile(domainRef: DomainDecl): String = {
    // An explicit module on the reference wins; otherwise the module is the one that contains the
    // referenced domain. The result is written as module::domain.
    val domainModule = if (domainRef.getModule() == null) getMyDomainModule(domainRef.getDomain()) else domainRef.getModule()
    "<domain-ref name=\"" + domainRef.getName() + "\" fq-domain=\"" + domainModule.getName() + "::" + domainRef.getDomain().getName() + "\" />"
  }

  /**
    * Convert input to SMILE xml
    *
    */
  private def toSmileCommandInput(proc: Proc): String = {
    // A missing input block yields an empty input element; otherwise input properties come first,
    // then computed values.
    if (proc.getInput() == null) "<input/>"
    else {
      var ret = "<input>"
      proc.getInput().getPropertyList().asScala.foreach { it =>
        ret = ret + DomainXmlGenerator.toSmile(it)
      }
      proc.getInput().getComputedList().asScala.foreach { it =>
        ret = ret + toSmile(it)
      }
      ret = ret + "\n\t</input>"
      ret
    }
  }

  /**
    * Convert computed to SMILE xml
    *
    */
  private def toSmile(computed: Computed): String = {
    // Computed values pass the q4times flag to trimBkExpr, unlike input properties, which use the
    // one-argument form.
    val pec = DomainXmlGenerator.getPec(computed.getType());
    val optional = computed.getType().isQuestion() || computed.getType().isStar()
    val listable = computed.getType().isStar()
    val typeName = DomainXmlGenerator.getTypeInString(computed.getType())

    var ret = "\n\t\t<computed name=\"" + computed.getName() + "\" optional=\"" + optional + "\" pec=\"" + pec + "\" type=\"" + typeName + "\" listable=\"" + listable + "\">"

    // doclet
    ret = ret + " \n\t<doc>" + (if (computed.getDoclet() != null) Utils.normalize(computed.getDoclet) else "") + "</doc>"

    // expr
    ret = ret + " \n\t<expr>" + Utils.trimBkExpr(computed.getExpr, computed.isQ4times) + "</expr>"

    ret = ret + "\n\t</computed>"
    ret;

  }

  /**
    * Get let expression
    */
  private def getExpression(let: Let): String = {

    // Precedence is an inline expression first, then the q4times marker rendered as "??", then the
    // funclet reference. A let with neither of the first two must therefore carry a funclet
    // reference, which is then dereferenced.
    if (let.getExpr() != null) {
      Utils.trimBkExpr(let.getExpr)
    }
    else if (let.isQ4times()) {
      "??"
    } else {
      getExpression(let.getFuncletRef)
    }

  }

  /**
    * Get let expression for funclet ref
    */
  private def getExpression(letFuncletRef: LetFuncletRef): String = {
    /**
      * Get name where reference points to
      */
    def getRefName(param: LetActualParam): String = {
      // An input reference becomes "input.name", an output reference becomes "output.name", and
      // anything else is taken as a let reference and used by its bare name.
      if (param.getInref() != null) {
        "input." + param.getInref().getName()
      } else if (param.getOutref() != null) {
        "output." + param.getOutref.getName()
      } else {
        param.getLetref.getName()
      }
    }

    var param = ""
    if (letFuncletRef.getParamList() != null) {
      // For each actual parameter, a bracket expression is used as trimmed text, the D flag
      // appends ".get", the L flag wraps the value in Option(...), and otherwise the plain
      // reference is used; results are joined by commas. For example, input ref qty with D plus
      // plain let ref price gives "(input.qty.get,price)", and the call becomes
      // domainLogicRef.<domainRef>.<funclet>(...). No parameter list means no parentheses.
      param = "(" + letFuncletRef.getParamList().getList().asScala.map { it: LetActualParam =>
        if (it.getBk() != null) {
          Utils.trimBkExpr(it.getBk)
        } else if (it.isD()) {
          getRefName(it) + ".get"
        } else if (it.isL()) {
          "Option(" + getRefName(it) + ")"
        } else {
          getRefName(it)
        }
      }.mkString(",") + ")"
    }

    "domainLogicRef." + letFuncletRef.getDomainRef().getName() + "." + letFuncletRef.getFunclet().getName() + param;
  }

  /**
    * Convert property of the event raised by proc to SMILE xml
    *
    */
  private def toSmile(property: CommandEventProperty): String = {
    // The property carries the name of the event it refers to; it has no pec or type attribute.
    val optional = property.isQuestion() || property.isStar()
    val listable = property.isStar()
    var ret = "\n\t\t<command-event-property name=\"" + property.getName() + "\" optional=\"" + optional + "\"\n              event-ref-name=\"" + property.getEvent.getName + "\" listable=\"" + listable + "\">"
    ret = ret + "\n\t</command-event-property>"
    ret
  }

  /**
    * Convert let to SMILE xml
    *
    */
  private def toSmile(let: Let): String = {
    // The let's expr comes from getExpression, so it may be inline code, "??" or a generated
    // domainLogicRef call.
    val pec = DomainXmlGenerator.getPec(let.getType());
    val optional = let.getType().isQuestion() || let.getType().isStar()
    val listable = let.getType().isStar()
    val typeName = DomainXmlGenerator.getTypeInString(let.getType())


    var ret = "\n\t\t<let name=\"" + let.getName() + "\" optional=\"" + optional + "\" pec=\"" + pec + "\" type=\"" + typeName + "\" listable=\"" + listable + "\">"

    // doclet
    ret = ret + " \n\t<doc>" + (if (let.getDoclet() != null) Utils.normalize(let.getDoclet) else "") + "</doc>"

    // expr
    ret = ret + " \n\t<expr>" + getExpression(let) + "</expr>"

    ret = ret + "\n\t</let>"
    ret;

  }

  /**
    * Convert require to SMILE xml
    *
    */
  private def toSmileRequire(proc: Proc): String = {
    // A missing require block yields an empty require element; otherwise its lets are written
    // before its constraints.
    if (proc.getRequire == null) "<require/>"
    else {
      var ret = "<require>"
      proc.getRequire().getLetList().asScala.foreach { it: Let =>
        ret += toSmile(it)
      }
      proc.getRequire().getConstraintList().asScala.foreach { it: Constraint =>
        ret += toSmile(it)
      }

      ret = ret + "\n\t</require>"
      ret
    }
  }

  /**
    * Convert verify to SMILE xml
    *
    */
  private def toSmileVerify(proc: Proc): String = {
    // Same layout as require: an empty verify element when absent, otherwise lets followed by
    // constraints.
    if (proc.getVerify() == null) "<verify/>"
    else {
      var ret = "<verify>"
      proc.getVerify().getLetList().asScala.foreach { it: Let =>
        ret += toSmile(it)
      }
      proc.getVerify().getConstraintList().asScala.foreach { it: Constraint =>
        ret += toSmile(it)
      }

      ret = ret + "\n\t</verify>"
      ret
    }
  }

  /**
    * Convert constraint to SMILE xml
    *
    */
  private def toSmile(constraint: Constraint): String = {
    // Children follow this order: one dependsOn per dependency, doc, message, and then expr, which
    // DomainExprGenerator renders as Scala code.
    var ret = "\n\t\t<constraint name=\"" + constraint.getName() + "\" >"

    // dependsOn
    constraint.getDependsList().asScala.foreach{x =>
      ret  = ret + " \n\t<dependsOn name=\"" + x.getName + "\"></dependsOn>"
    }

    // doclet
    ret = ret + " \n\t<doc>" + (if (constraint.getDoclet() != null) Utils.normalize(constraint.getDoclet) else "") + "</doc>"

    // message
    ret = ret + " \n\t<message>" + (if (constraint.getMessage() != null) Utils.normalize(constraint.getMessage) else "") + "</message>"

    // expr
    ret = ret + " \n\t<expr>" + new DomainExprGenerator(constraint.getExpr).getScalaCode  + "</expr>"

    ret = ret + "\n\t</constraint>"
    ret;
  }

  /**
   * Unlike toSmile(param), this variant always marks the param optional, whatever its ? marker;
   * listable still follows the * marker.
   */
  private def toSmileStateParam(param: Param): String = {
    val optional = true
    val listable = param.getParamType().isStar()
    val typeName = DomainXmlGenerator.getTypeInString(param.getParamType())
    "\n\t\t<param name=\"" + param.getName() + "\" type=\"" + typeName + "\" optional=\"" + optional + "\" listable=\"" + listable + "\"  pec=\"" + DomainXmlGenerator.getPec(param.getParamType()) + "\" />"

  }

  /**
   * optional is true for ? or *, and listable only for *, as with returns and properties.
   */
  private def toSmile(param: Param): String = {
    val optional = param.getParamType().isQuestion() || param.getParamType().isStar()
    val listable = param.getParamType().isStar()
    val typeName = DomainXmlGenerator.getTypeInString(param.getParamType())
    "\n\t\t<param name=\"" + param.getName() + "\" type=\"" + typeName + "\" optional=\"" + optional + "\" listable=\"" + listable + "\"  pec=\"" + DomainXmlGenerator.getPec(param.getParamType()) + "\" />"

  }

  /**
    * Return string representation of the prefix
    */
  private def prefixToString(prefix: Prefix): String = {
    // A null prefix gives an empty string; otherwise the segments are joined with dots, so a, b, c
    // becomes "a.b.c".
    if (prefix == null) ""
    else prefix.getList().asScala.mkString(".")
  }

  /**
   * Walks up eContainer until it reaches a DomainModule. The object must sit inside one, otherwise
   * the walk reaches the top, gets a null container and throws NullPointerException.
   */
  private def getMyDomainModule(eobject: EObject): DomainModule = {
    if (eobject.isInstanceOf[DomainModule]) eobject.asInstanceOf[DomainModule];
    else getMyDomainModule(eobject.eContainer());
  }

}

/**
 * Property converters and type helpers live here so any caller can use them without loading a
 * model.
 */
object DomainXmlGenerator {

  /**
   * Input properties carry an expr element, passed through Utils.trimBkExpr, after their doc.
   */
  def toSmile(property: InputProperty): String = {
    val optional = property.getType().isQuestion() || property.getType().isStar()
    val listable = property.getType().isStar()
    val pec = getPec(property.getType());
    val typeName = getTypeInString(property.getType());

    var ret = "\n\t\t<property name=\"" + property.getName() + "\" optional=\"" + optional + "\" pec=\"" + pec + "\" type=\"" + typeName + "\" listable=\"" + listable + "\">"

    // doclet
    ret = ret + " \n\t<doc>" + (if (property.getDoclet() != null) Utils.normalize(property.getDoclet) else "") + "</doc>"

    // expr
    ret = ret + " \n\t<expr>" + Utils.trimBkExpr(property.getExpr) + "</expr>"

    ret = ret + "\n\t</property>"
    ret;

  }

  /**
   * Output elements carry only a doc child and no expression.
   */
  def toSmile(property: OutputProperty): String = {
    val pec = getPec(property.getType());
    val optional = property.getType().isQuestion() || property.getType().isStar()
    val listable = property.getType().isStar()
    val typeName = getTypeInString(property.getType())

    var ret = "\n\t\t<output name=\"" + property.getName() + "\" optional=\"" + optional + "\" pec=\"" + pec + "\" type=\"" + typeName + "\" listable=\"" + listable + "\">"

    // doclet
    ret = ret + " \n\t<doc>" + (if (property.getDoclet() != null) Utils.normalize(property.getDoclet) else "") + "</doc>"

    ret = ret + "\n\t</output>"
    ret;

  }

  /**
   * Classifies the type by the class of the referenced element, checked in the order enum,
   * composite, adt, type-alias. A declaration with no ectype reference, or with a target of any
   * other class, is "primitive". The lazy type-alias check runs only if the earlier three are
   * false.
   */
  private def getPec(pecTypeDecl: APECTypeDecl): String = {
    val isEnum = (pecTypeDecl.getEctypeRef != null) && (pecTypeDecl.getEctypeRef.getEc.isInstanceOf[com.veltetro.relax.kdata.Enum])
    val isComposite = (pecTypeDecl.getEctypeRef != null) && (pecTypeDecl.getEctypeRef.getEc.isInstanceOf[Composite])
    val isAdt = (pecTypeDecl.getEctypeRef != null) && (pecTypeDecl.getEctypeRef.getEc.isInstanceOf[Adt])
    lazy val isTypeAlias = (pecTypeDecl.getEctypeRef != null) && (pecTypeDecl.getEctypeRef.getEc.isInstanceOf[TypeAlias])

    if (isEnum) "enum"
    else if (isComposite) "composite"
    else if (isAdt) "adt"
    else if (isTypeAlias) "type-alias"
    else "primitive"
  }

  /**
   * A type alias is written as its value string and a primitive as its toString. Enum, composite
   * and adt types are written as dataModule::name, so composite Address in data module Common
   * gives "Common::Address".
   */
  private def getTypeInString(pecTypeDecl: APECTypeDecl): String = {
    val pec = getPec(pecTypeDecl);
    if (pec == "type-alias") {
      pecTypeDecl.getEctypeRef.getEc.asInstanceOf[TypeAlias].getValue()
    }
    else if (pec == "primitive") pecTypeDecl.getPrimitive().toString
    else {
      val dataModule: DataModule = pecTypeDecl.getEctypeRef.getModule
      dataModule.getName + "::" + pecTypeDecl.getEctypeRef.getEc.getName;
    }
  }

}
