/*
 * Loads one model file through EMF and turns its play module into an XML document string, built up
 * by string concatenation. The constructor registers five language setups. Then `module` loads the
 * file and keeps its root object. The public `toSmile` walks the module's role refs, controllers,
 * readers and swaggers. Each kind goes to an overloaded private `toSmile` that nests its own child
 * elements, and type attributes come from `getPec` and `getTypeInString`. Command actions take
 * their inputs and outputs from the referenced command through `DomainXmlGenerator`. Let
 * expressions become Scala call text, and doclets and expressions pass through `Utils.normalize`
 * or `Utils.trimBkExpr` before they are written.
 */
package com.veltetro.relax.xml

import com.veltetro.Relax.RichString
import com.veltetro.kdomain.KdomainStandaloneSetup
import com.veltetro.kdomain.kdomain.ProcOutput
import com.veltetro.kplay.kplay._
import com.veltetro.kquery.KqueryStandaloneSetup
import com.veltetro.ksmile.KsmileStandaloneSetup
import com.veltetro.relax.KdataStandaloneSetup
import com.veltetro.relax.kdata.Enum
import com.veltetro.relax.kdata.{Adt, Composite, TypeAlias}
import com.veltetro.relax.reader.play.PlayModuleReader

import com.veltetro.kplay.KplayStandaloneSetup
import org.eclipse.emf.common.util.URI
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl

/**
 * `langFile` is appended to "file:/" to form the URI that is loaded. All the work happens once at
 * construction, so each instance serves a single file.
 */
class PlayXmlGenerator(langFile:String) {

  // Class-body statements run in declaration order, so these setups run before `module` below is
  // initialised. In Xtext, doSetup registers each language so the resource set can parse files of
  // that language.
  KsmileStandaloneSetup.doSetup()
  KdataStandaloneSetup.doSetup()
  KdomainStandaloneSetup.doSetup()
  KqueryStandaloneSetup.doSetup()
  KplayStandaloneSetup.doSetup()

  /**
   * The resource is loaded on demand, and only its first root object is kept. An empty resource
   * throws, and a root of any other type fails the cast with ClassCastException.
   */
  private val module = {
    val rs = new ResourceSetImpl()
    val resource = rs.getResource(URI.createURI("file:/"+langFile), true)
    resource.getContents.get(0).asInstanceOf[PlayModule]
  }

  /**
   * Elements are written in a fixed order: doc, interceptors, roles, controllers, readers, then
   * swaggers. Every `<doc>` is written even when the doclet is null, and it is then empty.
   */
  def toSmile:String = {

    import scala.collection.JavaConverters._

    // Strips one leading slash, so "/api/v1" becomes "api/v1", while "api" is left unchanged.
    val route = if (module.getRoute.startsWith("/")) module.getRoute.substring(1) else module.getRoute

    var fragment = s"""<?xml version="1.0" encoding="UTF-8"?>
        <!DOCTYPE play-module SYSTEM "smile-play.dtd">
        <play-module name="${module.getName}" route="${route}" custom-auth="${module.isCustomAuth()}" >"""

    fragment += " \n\t<doc>" + (if(module.getDoclet==null) "" else Utils.normalize(module.getDoclet)) +"</doc>"
    for (interceptor <- module.getGlobalInterceptorList.asScala) {
      fragment +=s"""<interceptor name="${interceptor.getName}"/>"""
    }

    for(roleRef <- module.getRoleRefList.asScala) {
      fragment += "\n\t" + toSmile(roleRef)
    }

    //for writers
    for( controller <- module.getControllerList.asScala) {
      fragment += "\n\t" + toSmile(controller)
    }

    //for readers
    for( reader <- module.getReaderList.asScala) {
      fragment += "\n\t" + toSmile(reader)
    }

    //for swaggers
    for( swagger <- module.getSwaggerList.asScala) {
      fragment += "\n\t" + toSmile(swagger)
    }

    fragment+="\n</play-module>"

    fragment
  }

  /**
   * Writes a writer controller with reader="false". If no url fragment is given, the name is
   * lowercased, so "OrderWriter" becomes "orderwriter". Its children are domain refs, then plain
   * actions, then command actions.
   */
  private def toSmile(controller: Controller):String = {

    import scala.collection.JavaConverters._

    val urlFragment = if (controller.getUrlFragment == null) controller.getName.toLowerCase else controller.getUrlFragment
    var ret = s"""\n\t\t<controller name="${controller.getName}" url-fragment="${urlFragment}" reader="false">"""

    ret += " \n\t<doc>" + (if(controller.getDoclet==null) "" else Utils.normalize(controller.getDoclet)) +"</doc>"
    for(it <- controller.getDomainRefList.asScala) {
      ret += toSmile(it)
    }
    for(it <- controller.getActionList.asScala) {
      ret += toSmile(it)
    }
    for(it <- controller.getCommandActionList.asScala) {
      ret += toSmileCommandAction(it)
    }

    ret += "\n\t</controller>"
    ret
  }

  /**
   * Writes a reader as the same `<controller>` element but with reader="true". Its domain refs,
   * query refs and views are each rendered by whichever `toSmile` overload matches their static
   * type.
   */
  private def toSmile(reader: Reader):String = {

    import scala.collection.JavaConverters._

    val urlFragment = if (reader.getUrlFragment == null) reader.getName.toLowerCase else reader.getUrlFragment
    var ret = s"""\n\t\t<controller name="${reader.getName}" url-fragment="${urlFragment}" reader="true" >"""

    ret += " \n\t<doc>" + (if(reader.getDoclet==null) "" else Utils.normalize(reader.getDoclet)) +"</doc>"
    for(it <- reader.getDomainRefList.asScala) {
      ret += toSmile(it)
    }
    for(it <- reader.getQueryRefList.asScala) {
      ret += toSmile(it)
    }
    for(it <- reader.getViewList.asScala) {
      ret += toSmile(it)
    }

    ret += "\n\t</controller>"
    ret
  }

  /**
   * The role's value wins over its name when both are set; `getRoleValue` below applies the same
   * rule.
   */
  private def toSmile(roleRef:RoleRef):String = {
    val roleName = if (roleRef.getValue == null) roleRef.getName else roleRef.getValue
    s"""<role name="${roleName}"/>"""
  }

  /**
   * A single role gives a one-element list. A group gives one value per member, in the group's
   * order. Any other subtype of RoleOrGroup throws MatchError.
   */
  private def getRoleValues(roleOrGroup:RoleOrGroup):List[String] = {

    import scala.collection.JavaConverters._

    roleOrGroup match {
      case x:RoleRef => getRoleValue(x)::Nil
      case x:RoleGroup => x.getRefRefList.asScala.map(x=>getRoleValue(x.getRef)).toList
    }
  }

  private def getRoleValue(roleRef:RoleRef):String = {
    if (roleRef.getValue == null) roleRef.getName else roleRef.getValue
  }

  /**
   * A command action is always written with async="true". Its command-ref-name is built from
   * module, aggregate and command names, so m, Order and create give "m::Order.create".
   */
  private def toSmileCommandAction(commandAction:Action):String = {
    val commandRef: CommandRef = commandAction.getCommandRef
    val commandRefName = commandRef.getModule.getName + "::" + commandRef.getAgg.getName + "." + commandRef.getCommand.getName

    import scala.collection.JavaConverters._
    val urlFragment = if (commandAction.getCUrlFragmentEntryList.isEmpty) commandAction.getName.capToMinus
    else commandAction.getCUrlFragmentEntryList.asScala.map(entry=> if (entry.getStringEntry != null) entry.getStringEntry
      else (entry.getInputEntry.replace("STAR","*")+entry.getInputPropertyRef.getName)).mkString("/")
    val returnStatus = if (commandAction.getSc==null) "OK" else commandAction.getSc

    // stripMargin removes the text up to each "|". The line breaks stay inside the tag as
    // whitespace between attributes.
    var ret = s"""\n\t\t<action name="${commandAction.getName}" async="true" url-fragment="${urlFragment}"
         |command-ref-name="${commandRefName}" authenticate="${commandAction.getAuthenticate != null}"
         |method="${commandAction.getMt}" return-status="${returnStatus}">""".stripMargin

    ret += " \n\t<doc>" + (if(commandAction.getDoclet==null) "" else Utils.normalize(commandAction.getDoclet)) +"</doc>"

    // One `<url-input>` is written per entry that refers to a property, in url order; pure string
    // entries are skipped.
    for(entry<-commandAction.getCUrlFragmentEntryList.asScala if entry.getInputPropertyRef!=null ) {
      ret += " \n\t<url-input name=\""+entry.getInputPropertyRef().getName()+"\"/>"
    }

    if (commandAction.getAuthenticate!=null) {
      ret += toSmile(commandAction.getAuthenticate)
    }
    // Children follow the order auth, input, require, provides, pre-conditions, output. Input and
    // output come from the referenced command, not from the action.
    ret+=toSmileInputForCommandAction(commandAction)
    ret+=toSmileRequire(commandAction)

    for(it <- commandAction.getProvideRefList.asScala) {
      ret += toSmile(it)
    }

    for(it <- commandAction.getProvidePreConditionRefList.asScala) {
      ret += toSmile(it)
    }

    ret += toSmileOutputForCommandAction(commandAction)
    ret += "\n\t</action>"
    ret
  }

  /**
   * Allowed and not-allowed both read the same role list. If both flags were set, each role would
   * appear in both kinds of element. `distinct` drops a role named both directly and through a
   * group. `<role-connector>` is always written and is empty when neither AND nor OR is set.
   */
  private def toSmile(authenticate:Authenticate):String = {

    var ret = ""

    import scala.collection.JavaConverters._
    if (authenticate.getA()!=null && authenticate.getA.isAllowed) {
      for (value <- authenticate.getA.getRoleRefRefList.asScala.flatMap(x=>getRoleValues(x.getRef)).distinct) {
        ret +=  " \n\t<allowed>"+value+"</allowed>"
      }
    }

    if (authenticate.getA()!=null && authenticate.getA.isNotallowed) {
      for (value <- authenticate.getA.getRoleRefRefList.asScala.flatMap(x=>getRoleValues(x.getRef)).distinct) {
        ret +=  " \n\t<not-allowed>"+value+"</not-allowed>"
      }
    }

    if (authenticate.getC!=null) {
      for (value <- authenticate.getC().getContextualRoleRefRefList.asScala.map(x=>x.getRef.getValue).distinct) {
        ret +=  " \n\t<contextual>"+value+"</contextual>"
      }
    }

    val roleConnector = if (authenticate.isAnd) "AND" else if (authenticate.isOr()) "OR" else ""
    ret +=  " \n\t<role-connector>"+roleConnector+"</role-connector>"

    ret
  }

  /**
   * The named input gets its value from this expression. `toSmileInputForCommandAction` leaves
   * such inputs out of `<input>`.
   */
  private def toSmile(provideRef:ProvideRef):String = {

    var ret = s"""\n\t\t<provide-input name="${provideRef.getInput.getName}">"""
    ret += " \n\t<expr>" + Utils.trimBkExpr(provideRef.getExpr) +"</expr>"
    ret += "\n\t</provide-input>"
    ret
  }

  /**
   * The status code is interpolated as is, so a null code is written as the text "null".
   */
  private def toSmile(providePreConditionRef:ProvidePreConditionRef):String = {
    s"""\n\t\t<provide-pre-condition name="${providePreConditionRef.getPreCondition.getName}" status-code="${providePreConditionRef.getSc}"/>"""
  }

  /**
   * The return status comes from the output's code, else from the output shell's code, else "OK".
   * multi-output is false when there is no output, and command-ref-name is always empty. If both
   * an output and an output shell are set, both are written.
   */
  private def toSmile(action:Action):String = {

    import scala.collection.JavaConverters._

    val method = action.getMt
    val multiOutput:Boolean = if (action.getOutput!=null) action.getOutput.isMultiple else false
    val returnStatus = if (action.getOutput!=null) (if (action.getOutput.getSc()==null) "OK" else action.getOutput.getSc())
    else if (action.getOutputShell!=null) (if (action.getOutputShell.getSc()==null) "OK" else action.getOutputShell.getSc())
    else "OK"

    val urlFragment = if (action.getUrlFragmentEntryList.isEmpty) action.getName.capToMinus
    else action.getUrlFragmentEntryList.asScala.map(entry=> if (entry.getStringEntry != null) entry.getStringEntry
      else (entry.getInputEntry.replace("STAR","*")+entry.getInputPropertyRef.getName)).mkString("/")

    var ret = s"""\n\t\t<action name="${action.getName}" async="${action.isAsync}" url-fragment="${urlFragment}"
         | command-ref-name="" authenticate="${action.getAuthenticate != null}"
         | method="${method}" return-status="${returnStatus}"  multi-output="$multiOutput">""".stripMargin

    ret += " \n\t<doc>" + (if(action.getDoclet==null) "" else Utils.normalize(action.getDoclet)) +"</doc>"

    for(entry<-action.getUrlFragmentEntryList.asScala if entry.getInputPropertyRef!=null ) {
      ret += " \n\t<url-input name=\""+entry.getInputPropertyRef().getName()+"\"/>"
    }

    if (action.getAuthenticate!=null) {
      ret += toSmile(action.getAuthenticate)
    }

    ret += toSmileInput(action)
    ret += toSmileRequire(action)

    if (action.getOutput!=null) {
      for(out<-action.getOutput().getPropertyList().asScala) {
        ret += toSmile(out)
      }
    }

    if (action.getOutputShell!=null) {
      ret += toSmile(action.getOutputShell)
    }

    ret += "\n\t</action>"
    ret
  }

  /**
   * The fully qualified name joins module and domain with "::", e.g. "sales::Order".
   */
  private def toSmile(domainRef:DomainDecl):String = {
    s"""<domain-ref name="${domainRef.getName}" fq-domain="${domainRef.getModule.getName}::${domainRef.getDomain.getName}" />"""
  }

  private def toSmile(domainRef:ReadDomainDecl):String = {
    s"""<read-domain-ref name="${domainRef.getName}" fq-read-domain="${domainRef.getModule.getName}::${domainRef.getDomain.getName}" />"""
  }

  /**
   * A null input is written as an empty `<input></input>`, not omitted. Otherwise properties come
   * first, then computed values.
   */
  private def toSmileInput(action:Action):String = {
    if (action.getInput ==null) "<input></input>" else {
      var ret = "<input>"

      import scala.collection.JavaConverters._
      for (it <- action.getInput().getPropertyList.asScala) {
        ret += toSmile(it)
      }

      for (it <- action.getInput().getComputedList.asScala) {
        ret += toSmile(it)
      }

      ret += "\n\t</input>"
      ret
    }
  }

  /**
   * Takes the command's input properties and drops every one whose name matches a provide ref.
   * With inputs a, b, c and b provided, only a and c are written. If every input is provided, an
   * empty `<input></input>` is written. The command is assumed to declare an input.
   */
  private def toSmileInputForCommandAction(commandAction:Action):String = {

    import scala.collection.JavaConverters._

    val provideInputNameList = commandAction.getProvideRefList.asScala.map(_.getInput.getName)

    val actionInputList = commandAction.getCommandRef.getCommand.getInput.getPropertyList.asScala.filterNot(x=>provideInputNameList.contains(x.getName))

    if (actionInputList.isEmpty) "<input></input>" else {
      var ret = "<input>"
      for (it <- actionInputList) {
        ret += DomainXmlGenerator.toSmile(it)
      }
      ret += "\n\t</input>"
      ret
    }
  }

  /**
   * Output properties are written without a wrapper element, and nothing at all is written when
   * the command has no output.
   */
  private def toSmileOutputForCommandAction(commandAction:Action):String = {

    import scala.collection.JavaConverters._
    val procOutput:ProcOutput = commandAction.getCommandRef.getCommand.getOutput

    var ret = ""
    if (procOutput!=null) {
      for(out<-procOutput.getPropertyList().asScala) {
        ret += DomainXmlGenerator.toSmile(out)
      }
    }

    ret
  }

  /**
   * optional is true for both "?" and "*" types, while listable is true only for "*". The
   * isQ4times flag is passed through to the expression trimming.
   */
  private def toSmile(computed:D_Computed):String = {

    val pec = getPec(computed.getType)
    val optional = computed.getType.isQuestion || computed.getType.isStar
    val listable = computed.getType.isStar
    val typeName = getTypeInString(computed.getType)

    var ret = s"""\n\t\t<computed name="${computed.getName}" optional="${optional}" pec="${pec}" type="${typeName}" listable="${listable}">"""

    ret += " \n\t<doc>" + (if(computed.getDoclet==null) "" else Utils.normalize(computed.getDoclet)) +"</doc>"
    ret += " \n\t<expr>" + Utils.trimBkExpr(computed.getExpr,computed.isQ4times) +"</expr>"
    ret += "\n\t</computed>"
    ret
  }

  /**
   * Kinds are checked in the order enum, composite, adt, type-alias. A type with no ectype ref, or
   * one matching none of them, is "primitive". The lazy type-alias test is only evaluated when the
   * first three are false.
   */
  private def getPec(pecTypeDecl:APECTypeDecl):String = {
    lazy val isTypeAlias = pecTypeDecl.getEctypeRef!=null && pecTypeDecl.getEctypeRef.getEc.isInstanceOf[TypeAlias]
    val isEnum = pecTypeDecl.getEctypeRef!=null && pecTypeDecl.getEctypeRef.getEc.isInstanceOf[Enum]
    val isComposite = pecTypeDecl.getEctypeRef!=null && pecTypeDecl.getEctypeRef.getEc.isInstanceOf[Composite]
    val isAdt = pecTypeDecl.getEctypeRef!=null && pecTypeDecl.getEctypeRef.getEc.isInstanceOf[Adt]

    if (isEnum) "enum" else if(isComposite) "composite" else if (isAdt) "adt" else if (isTypeAlias) "type-alias" else "primitive"
  }

  /**
   * Enum, composite and adt types are written as "module::Name", a type alias as its aliased
   * value, and anything else as the primitive's toString.
   */
  private def getTypeInString(pecTypeDecl:APECTypeDecl):String = {
    val pec = getPec(pecTypeDecl)
    if (pec=="composite" || pec=="enum" || pec=="adt") {
      val dataModule = pecTypeDecl.getEctypeRef.getModule
      dataModule.getName + "::" + pecTypeDecl.getEctypeRef.getEc.getName
    } else {
      if (pec=="type-alias") {pecTypeDecl.getEctypeRef.getEc.asInstanceOf[TypeAlias].getValue} else pecTypeDecl.getPrimitive.toString
    }
  }

  /**
   * The output shell carries only type information: it has no name, doc or expression.
   */
  private def toSmile(property:ViewOutputShell):String = {

    val optional = property.getType.isQuestion || property.getType.isStar
    val listable = property.getType.isStar

    val nature = getPec(property.getType)
    val typeName = getTypeInString(property.getType)
    s"""\n\t\t<output-shell optional="$optional" pec="$nature" type="$typeName" listable="$listable"/>"""
  }

  private def toSmile(property:OutputProperty):String = {

    val optional = property.getType.isQuestion || property.getType.isStar
    val listable = property.getType.isStar
    val nature = getPec(property.getType)
    val typeName = getTypeInString(property.getType)
    var ret = s"""\n\t\t<output name="${property.getName}" optional="$optional" pec="$nature" type="$typeName" listable="$listable">"""
    ret += " \n\t<doc>" + (if(property.getDoclet==null) "" else Utils.normalize(property.getDoclet)) +"</doc>"
    ret += " \n\t<expr>" + Utils.trimBkExpr(property.getExpr) +"</expr>"
    ret += "\n\t</output>"
    ret
  }

  private def toSmile(property:D_InputProperty):String = {

    val optional = property.getType.isQuestion || property.getType.isStar
    val listable = property.getType.isStar
    val pec = getPec(property.getType)
    val typeName = getTypeInString(property.getType)
    // a primitive File input is written as the file-part type alias and is always optional
    val pec1 = if (pec=="primitive" && typeName=="File") "type-alias" else pec
    val typeName1 = if (pec=="primitive" && typeName=="File") PlayModuleReader.FILE_PART else typeName
    val optional1 = if (pec=="primitive" && typeName=="File") "true" else optional
    // optional1 is either the String "true" or the Boolean optional. Both interpolate to the same
    // text.
    var ret = s"""\n\t\t<property name="${property.getName}" optional="$optional1" pec="$pec1" type="$typeName1" listable="$listable">"""
    ret += " \n\t<doc>" + (if(property.getDoclet==null) "" else Utils.normalize(property.getDoclet)) +"</doc>"
    ret += " \n\t<expr>" + Utils.trimBkExpr(property.getExpr) +"</expr>"
    ret += "\n\t</property>"
    ret
  }

  /**
   * A missing require block is written as `<require/>`. Otherwise lets come before constraints,
   * each in declaration order.
   */
  private def toSmileRequire(action:Action):String = {

    if (action.getRequire ==null) "<require/>" else {

      import scala.collection.JavaConverters._
      var ret = "<require>"
      for (it <- action.getRequire().getLetList.asScala) {
        ret += toSmile(it)
      }

      for (it <- action.getRequire().getConstraintList.asScala) {
        ret += toSmile(it)
      }

      ret += "\n\t</require>"
      ret
    }

  }

  private def toSmile(let:D_Let):String = {

    val pec = getPec(let.getType)
    val optional = let.getType.isQuestion() || let.getType.isStar
    val listable = let.getType.isStar
    val typeName = getTypeInString(let.getType)

    var ret = "\n\t\t<let name=\""+let.getName+"\" optional=\""+optional+"\" pec=\""+pec+"\" type=\""+typeName+"\" listable=\""+listable+"\">"

    ret += " \n\t<doc>" + (if(let.getDoclet==null) "" else Utils.normalize(let.getDoclet)) +"</doc>"
    ret += " \n\t<expr>" + getExpression(let) +"</expr>"
    ret += "\n\t</let>"

    ret
  }

  /**
   * An expression is checked in order of precedence: a literal expression, then the "??" marker,
   * then a query funclet, and only then a domain funclet. The domain funclet ref is assumed set
   * when the other three are absent.
   */
  private def getExpression(let:D_Let):String = {
    if (let.getExpr!=null) {
      Utils.trimBkExpr(let.getExpr)
    } else if (let.isQ4times) {
      "??"
    } else if (let.getQFuncletRef!=null) {
      getExpression(let.getQFuncletRef)
    } else {
      getExpression(let.getFuncletRef)
    }
  }

  /**
   * Builds call text of the form "domainLogicRef.<domainRef>.<funclet>(args)". A bracketed arg is
   * trimmed. An arg with the D flag gets ".get" appended, and one with the L flag is wrapped in
   * "Option(...)". Input refs are prefixed "input.". So qty (input, D) and price (let) give
   * "domainLogicRef.pricing.total(input.qty.get,price)". Without a param list, no parentheses are
   * written.
   */
  private def getExpression(letFuncletRef:D_LetFuncletRef):String = {

    import scala.collection.JavaConverters._

    def getRefName(param:D_LetActualParam):String = {
      if (param.getInref!=null) "input." + param.getInref.getName else param.getLetref.getName
    }

    val domainRef = letFuncletRef.getDomainRef.getName
    val funcletName = letFuncletRef.getFunclet.getName

    var param = ""
    if (letFuncletRef.getParamList!=null) {
      param = "(" + letFuncletRef.getParamList.getList.asScala.map(it=>if (it.getBk!=null) Utils.trimBkExpr(it.getBk)
      else if (it.isD) getRefName(it) + ".get"
      else if (it.isL()) "Option(" + getRefName(it) + ")"
      else getRefName(it)).mkString(",") + ")"
    }

    "domainLogicRef."+domainRef+"."+funcletName+param
  }

  /**
   * Same argument rules as the domain version above, but the call is prefixed "queryLogicRef."
   * instead.
   */
  private def getExpression(letFuncletRef:Q_LetFuncletRef):String = {
    import scala.collection.JavaConverters._

    def getRefName(param:D_LetActualParam):String = {
      if (param.getInref!=null) "input." + param.getInref.getName else param.getLetref.getName
    }

    val domainRef = letFuncletRef.getDomainRef.getName
    val funcletName = letFuncletRef.getFunclet.getName

    var param = ""
    if (letFuncletRef.getParamList!=null) {
      param = "(" + letFuncletRef.getParamList.getList.asScala.map(it=>if (it.getBk!=null) Utils.trimBkExpr(it.getBk)
      else if (it.isD) getRefName(it) + ".get"
      else if (it.isL()) "Option(" + getRefName(it) + ")"
      else getRefName(it)).mkString(",") + ")"
    }

    "queryLogicRef."+domainRef+"."+funcletName+param
  }

  /**
   * The status defaults to PRECONDITION_FAILED. dependsOn entries come before the doc and message,
   * and the expression text is produced by PlayDExprGenerator.
   */
  private def toSmile(constraint:D_Constraint):String = {

    import scala.collection.JavaConverters._
    val statusCode = if (constraint.getSc==null) "PRECONDITION_FAILED" else constraint.getSc

    var ret = s"""\n\t\t<constraint name="${constraint.getName}" status-code="$statusCode">"""

    for (x <- constraint.getDependsList.asScala) {
      ret += " \n\t<dependsOn name=\"" + x.getName + "\"></dependsOn>"
    }

    ret += " \n\t<doc>" + (if(constraint.getDoclet==null) "" else Utils.normalize(constraint.getDoclet)) + "</doc>"
    ret += " \n\t<message>" + (if(constraint.getMessage==null) "" else Utils.normalize(constraint.getMessage)) + "</message>"
    ret += " \n\t<expr>" + new PlayDExprGenerator(constraint.getExpr).generate() +"</expr>"
    ret += "\n\t</constraint>"
    ret
  }


  /**
   * With no listed elements, every writer gets a section with its actions and then its command
   * actions, and every reader gets a section with its views. Writer labels read "Name (Writer)"
   * with a space, and reader labels read "Name(Reader)" without one. Fully qualified names look
   * like "writer::module::Controller.action".
   */
  def toSmile(swagger:Swagger):String = {

    import scala.collection.JavaConverters._

    var ret = s"""\n\t\t<swagger name="${swagger.getName}">"""

    ret += " \n\t<doc>" + (if(swagger.getDoclet==null) "" else Utils.normalize(swagger.getDoclet)) +"</doc>"

    if (swagger.getElementList.isEmpty) {//All actions to be included in Swagger

      for(writerNode<-module.getControllerList.asScala) {
        ret += "\n\t\t<swagger-section name=\""+writerNode.getName+" (Writer)\">"
        for (actionNode<-(writerNode.getActionList.asScala ++ writerNode.getCommandActionList.asScala)) {
          val fqActionName = "writer::"+module.getName+"::"+writerNode.getName()+"."+actionNode.getName
          ret += "\n\t\t<swagger-element fq-action-name=\""+fqActionName+"\"/>"
        }
        ret += "\n\t</swagger-section>"
      }

      for(readerNode<-module.getReaderList.asScala) {
        ret += "\n\t\t<swagger-section name=\""+readerNode.getName+"(Reader)"+"\">"
        for (viewNode<-readerNode.getViewList.asScala) {
          val fqActionName = "reader::"+module.getName+"::"+readerNode.getName()+"."+viewNode.getName
          ret += "\n\t\t<swagger-element fq-action-name=\""+fqActionName+"\"/>"
        }
        ret += "\n\t</swagger-section>"
      }

    } else {
      ret += "\n\t\t<swagger-section name=\""+swagger.getName+"\">"
      for (w <- swagger.getElementList.asScala) {
        ret += (w match {
          case x:SwaggerWriter => "\n\t" + toSmile(x)
          // Any element that is not a SwaggerWriter is cast to SwaggerReader, so any other subtype
          // throws ClassCastException.
          case x => "\n\t" + toSmile(x.asInstanceOf[SwaggerReader])
        })
      }

      ret += "\n\t</swagger-section>"
    }

    ret += "\n\t</swagger>"
    ret
  }

  /**
   * A named action yields one element. Otherwise every plain action and then every command action
   * of the writer is listed. The pieces are joined with "\n\t\t" on top of each one's own leading
   * newline, and an empty list gives "".
   */
  def toSmile(writer:SwaggerWriter):String = {

    import scala.collection.JavaConverters._

    val actionList = if (writer.getPlayAction==null) writer.getPlayWriter.getActionList.asScala++writer.getPlayWriter.getCommandActionList.asScala else List(writer.getPlayAction)
    actionList.map(actionNode => {
      val fqActionName = "writer::" + writer.getPlayModule.getName + "::" + writer.getPlayWriter.getName() + "." + actionNode.getName
      s"""\n\t\t<swagger-element fq-action-name="$fqActionName"/>"""
    }).mkString("\n\t\t")
  }

  /**
   * A named view yields one element; otherwise every view of the reader is listed, with the same
   * joining as the writer version.
   */
  def toSmile(reader:SwaggerReader):String = {

    import scala.collection.JavaConverters._

    val actionList = if (reader.getPlayView==null) reader.getPlayReader.getViewList.asScala else List(reader.getPlayView)
    actionList.map(actionNode => {
      val fqActionName = "reader::"+reader.getPlayModule.getName+"::"+reader.getPlayReader.getName+"."+actionNode.getName
      s"""\n\t\t<swagger-element fq-action-name="$fqActionName"/>"""
    }).mkString("\n\t\t")
  }
}
