/*
 * Loads one process-module model file through EMF and renders it as a single XML string that
 * declares the "smile-process.dtd" document type. The model is parsed once, when the generator is
 * built, and kept in `module`. The public `toSmile()` then emits the module's main messages, jobs,
 * event consumers, stream processors and agents in that fixed order. Each element goes to a
 * private `toSmile` overload chosen by its static type. Those overloads share the helpers
 * `getPec`, `getTypeInString`, `getPriorityInt` and `getMyProcessModule` for type kinds, type
 * names, priorities and default module names.
 */
package com.veltetro.relax.xml

import org.eclipse.emf.common.util.URI
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl
import com.veltetro.ksmile.KsmileStandaloneSetup
import com.veltetro.relax.KdataStandaloneSetup
import com.veltetro.kstream.KstreamStandaloneSetup
import com.veltetro.kflow.KflowStandaloneSetup
import com.veltetro.kprocess.KprocessStandaloneSetup
import com.veltetro.relax.kdata.DataModule
import com.veltetro.relax.kdata.TypeAlias
import scala.collection.JavaConverters._
import com.veltetro.relax.kdata.Composite
import com.veltetro.relax.kdata.Adt
import com.veltetro.relax.kdata.Enum
import com.veltetro.kprocess.kprocess.ProcessModule
import com.veltetro.kprocess.kprocess.Property
import com.veltetro.kprocess.kprocess.APECTypeDecl
import com.veltetro.kprocess.kprocess.MainMessage
import com.veltetro.kprocess.kprocess.Job
import com.veltetro.kprocess.kprocess.Agent
import com.veltetro.kprocess.kprocess.EventConsumer
import com.veltetro.kprocess.kprocess.StreamProcessor
import com.veltetro.kprocess.kprocess.FQTaskRef
import com.veltetro.kprocess.kprocess.CustomMessageRef
import com.veltetro.kprocess.kprocess.MessageRef
import com.veltetro.kprocess.kprocess.PublishMessageRef
import com.veltetro.kprocess.kprocess.Computed
import org.eclipse.emf.ecore.EObject
import com.veltetro.kprocess.kprocess.MessageProperty
import com.veltetro.kprocess.kprocess.SendMessageRef
  
class ProcessXmlGenerator(langFile : String) {
	/**
	 * Evaluated eagerly during construction, so a bad path or malformed file fails when the
	 * generator is created, not when `toSmile()` is called. All five language setups run before
	 * the resource set is created so that a file referring to any of those languages can be
	 * resolved.
	 */
	private val module : ProcessModule = {
		KsmileStandaloneSetup.doSetup();		
		KdataStandaloneSetup.doSetup();
		KstreamStandaloneSetup.doSetup();
		KflowStandaloneSetup.doSetup();
		KprocessStandaloneSetup.doSetup();
		val rs = new ResourceSetImpl();
		
		// With loadOnDemand set to true the file is parsed here. The path is appended to "file:/"
		// as given, with no normalisation.
		val resource = rs.getResource(URI.createURI("file:/" + langFile), true);
		// Only the first root object is read, and the cast below throws if that root is not a
		// ProcessModule.
		val eobject = resource.getContents().get(0);
		eobject.asInstanceOf[com.veltetro.kprocess.kprocess.ProcessModule];
	}
	
	/**
	 * Joins the header, each top-level element on its own newline-tab line, and the closing tag. A
	 * module with all five lists empty yields just the header and `</process-module>`.
	 */
	def toSmile() : String = {		
		var fragment : String = """<?xml version="1.0" encoding="UTF-8"?>
        <!DOCTYPE process-module SYSTEM "smile-process.dtd">
        <process-module name="""" + module.getName() + """">""";
		
		// Overload resolution picks the matching private `toSmile` for each element type, so
		// adding a new element kind needs both a loop here and a new overload.
		for (mainMessage <- module.getMainMessageList().asScala) {
			fragment = fragment + "\n\t" + toSmile(mainMessage);
		}
		for (job <- module.getJobList().asScala) {
			fragment = fragment + "\n\t" + toSmile(job);
		}
		for (eventConsumer <- module.getEventConsumerList().asScala) {
			fragment = fragment + "\n\t" + toSmile(eventConsumer);
		}
		for (streamProcessor <- module.getStreamProcessorList().asScala) {
			fragment = fragment + "\n\t" + toSmile(streamProcessor);
		}
		for (agent <- module.getAgentList().asScala) {
			fragment = fragment + "\n\t" + toSmile(agent);
		}
				
		fragment = fragment + """
</process-module>""";
		
		return fragment;
	}

	/**
	 * Both cardinality flags come from the declared type. For example, "T*" gives optional=true
	 * and listable=true, "T?" gives optional=true and listable=false, and a plain "T" gives false
	 * for both.
	 */
	private def toSmile(property: Property) : String = {
		val optional = property.getType().isQuestion() || property.getType().isStar();
		val listable = property.getType().isStar();
		
		val pec: String = getPec(property.getType());	
		val typeName = getTypeInString(property.getType());
		var ret = """
		<property name="""" + property.getName() + "\" optional=\"" + optional + "\" pec=\"" + pec + "\" type=\"" +
				typeName + "\" listable=\"" + listable + "\">";		
		// A missing doclet still produces an empty `<doc></doc>` element, so consumers can rely on
		// the element being present.
		ret = ret + " \n	<doc>" + (if (property.getDoclet() == null) "" else Utils.normalize(property.getDoclet())) + "</doc>";  		
		ret = ret + " \n	<expr>" + Utils.trimBkExpr(property.getExpr()) + "</expr>";
		
		ret = ret + """
	</property>""";
		
		return ret;
	}
	
	/**
	 * Same layout as a property but tagged `computed`, and the expression trimming also receives
	 * the element's `isQ4times` flag.
	 */
	private def toSmile(computed : Computed) : String = {
		val pec: String = getPec(computed.getType());
		val optional = computed.getType().isQuestion() || computed.getType().isStar();
		val listable = computed.getType().isStar();
		
		val typeName = getTypeInString(computed.getType());
		
		var ret = """
		<computed name="""" + computed.getName() + "\" optional=\"" + optional + "\" pec=\"" + pec + "\" type=\"" +
				typeName + "\" listable=\"" + listable + "\">";
		ret = ret + " \n	<doc>" + (if (computed.getDoclet() == null) "" else Utils.normalize(computed.getDoclet())) + "</doc>";	
		ret = ret + " \n	<expr>" + Utils.trimBkExpr(computed.getExpr, computed.isQ4times()) + "</expr>";
		ret = ret + """
	</computed>""";
		
		return ret;
	}
	
	/**
	 * The qualified name has the form module::flow.task. For example, module M, flow F and task T
	 * with priority "high" give fqName="M::F.T" priority="1".
	 */
	private def toSmile(taskRef : FQTaskRef) : String = {
		val moduleName : String = taskRef.getModule.getName;	
		"<task-ref fqName=\"" + moduleName + "::" + taskRef.getFlow().getName() + "." + taskRef.getTask().getName() + "\" priority=\"" + getPriorityInt(taskRef.getPriority()) + "\" />"
	}
	
	private def toSmile(messageRef : MessageRef) : String = {
		// An unqualified reference falls back to the name of the process module that contains it,
		// which is found by walking up the model tree.
		val domainName = if (messageRef.getModule () == null) getMyProcessModule(messageRef).getName() else messageRef.getModule().getName();
		val fqName = domainName + "::" + messageRef.getMessage().getName();
		"<message-ref fqName=\"" + fqName + "\" self=\"" + messageRef.isSelf() + "\" priority=\"" + getPriorityInt(messageRef.getPriority()) + "\" />"
	}
	
	/**
	 * The ID is written verbatim as the type, with no module qualification.
	 */
	private def toSmile(messageRef : CustomMessageRef) : String = {
		"<custom-message-ref fqType=\"" + messageRef.getID() + "\"  priority=\"" + getPriorityInt(messageRef.getPriority()) + "\" />";
	}
	
	/**
	 * Resolves the module the same way as `message-ref`, but writes no priority or self flag.
	 */
	private def toSmile(messageRef : PublishMessageRef) : String = {
		val domainName = if (messageRef.getModule () == null) getMyProcessModule(messageRef).getName() else messageRef.getModule().getName();
		val fqName = domainName + "::" + messageRef.getMessage().getName();
		"<publish-message-ref fqName=\"" + fqName + "\"/>"
	}
	
	private def toSmile(messageRef : SendMessageRef) : String = {
		val messageDomainName = if (messageRef.getMessageModule() == null) getMyProcessModule(messageRef).getName() else messageRef.getMessageModule().getName();
		val fqMessageName = messageDomainName + "::" + messageRef.getMessage().getName();
		// A reference counts as remote exactly when a remote processor is set.
		val remote = messageRef.getRemoteProcessor() != null;
		
		// For a remote reference, the remote processor string becomes the consumer name as is, and
		// the consumer module and consumer are not consulted. Otherwise the consumer is qualified
		// like a message, falling back to the enclosing module.
		val fqConsumerName = if (remote) messageRef.getRemoteProcessor() else {
			val consumerDomainName = if (messageRef.getConsumerModule() == null) getMyProcessModule(messageRef).getName() else messageRef.getConsumerModule().getName();
			consumerDomainName + "::" + messageRef.getConsumer().getName()
		};
		
		"<send-message-ref fqConsumerName=\"" + fqConsumerName + "\" fqName=\"" + fqMessageName + "\" remote=\"" + remote + "\"/>";
	}
	
	private def toSmile(message : MainMessage) : String = {		
		// The `private` attribute is the negation of `isPublishable`, so a publishable message is
		// written with private="false".
		var ret = "<message name=\"" + message.getName() + "\" private=\"" + !message.isPublishable() + "\">";
		
		for (property <- message.getPropertyList().asScala) {
			ret = ret + toSmile(property);
		}
		
		ret = ret + """
	</message>""";
		
		return ret;
	}
	
	private def toSmile(job : Job) : String = {
		// Properties are emitted before computed fields, and `display-id` comes last.
		var ret = "<job name=\"" + job.getName() + "\">";
		for (property <- job.getPropertyList().asScala) {
			ret = ret + toSmile(property);
		}
		for (computed <- job.getComputedList().asScala) {
			ret = ret + toSmile(computed);
		}
		
		// With no display id, the text defaults to "$wid" and the tag to "DisplayId". A display id
		// whose tag is null keeps its own text but still gets the "DisplayId" tag.
		val displayId = if (job.getDisplayId() != null) job.getDisplayId().getDid() else "$wid";
		val displayIdTag = if (job.getDisplayId() != null) Option(job.getDisplayId().getTag()).getOrElse("DisplayId") else "DisplayId";
		
		ret = ret + "<display-id tag=\"" + displayIdTag + "\">" + displayId + "</display-id>"; 
		ret = ret + """
	</job>""";
		
		return ret;
	}
	
	/**
	 * Shares the type handling of `toSmile(Property)` but writes no `<expr>` element.
	 */
	private def toSmile(property: MessageProperty) : String = {
		val pec : String = getPec(property.getType());	
		val optional = property.getType().isQuestion() || property.getType().isStar();
		val listable = property.getType().isStar();
		val typeName = getTypeInString(property.getType());	
		var ret = """
		<message-property name="""" + property.getName() + "\" optional=\"" + optional + "\" pec=\"" + pec + "\" type=\"" +
				typeName + "\" listable=\"" + listable + "\">";	
		ret = ret + " \n	<doc>" + (if (property.getDoclet() == null) "" else Utils.normalize(property.getDoclet())) + "</doc>";
		ret = ret + """
	</message-property>""";
		
		return ret;		
	}
	
	private def toSmile(agent : Agent) : String = {
		// The job reference falls back to the enclosing process module when it has no module of
		// its own.
		val moduleName : String = if (agent.getJobRef().getModule () == null) getMyProcessModule(agent.getJobRef()).getName() else agent.getJobRef().getModule().getName();
		val jobRef : String = moduleName + "::" + agent.getJobRef().getJob().getName();
		"<agent name=\"" + agent.getName() + "\" job-ref=\"" + jobRef + "\" multi-step=\"" + agent.isMultistep() + "\"/>";
	}
	
	private def toSmile(eventConsumer : EventConsumer) : String = {
		// A null actor name is written as an empty config-actor attribute rather than being
		// omitted.
		val configActorName : String = (if (eventConsumer.getActorName() != null) eventConsumer.getActorName() else "");		
		var ret : String = """<event-consumer durable="""" + eventConsumer.isDurable() + "\" name=\"" + eventConsumer.getName() + "\" config-actor=\"" + configActorName + "\" stateful=\"" +
			eventConsumer.isStateful() + "\"  custom=\"" + eventConsumer.isCustom() + "\" > ";
		
		// Unlike message references, event and event-tag references take their module directly
		// from the reference, with no fallback to the enclosing module.
		for (eventRef <- eventConsumer.getEventRefList().asScala) {
			val moduleName : String = eventRef.getModule().getName();
			val name : String = moduleName + "::" + eventRef.getEvent().getName();
			ret = ret + "\n		<persistent-event-ref name=\"" + name + "\" priority=\"" + getPriorityInt(eventRef.getPriority()) + "\" />";
		}
		
		for (eventTagRef <- eventConsumer.getEventTagRefList().asScala) {
			val moduleName : String = eventTagRef.getModule().getName();
			val name : String = moduleName + "::" + eventTagRef.getEventTag().getName();
			ret = ret + "\n		<persistent-event-tag-ref name=\"" + name + "\" priority=\"" + getPriorityInt(eventTagRef.getPriority()) + "\" />";
		}
		
		// Child order is fixed: event refs, event-tag refs, then the optional task ref, then
		// message, custom, publish and send refs.
		if (eventConsumer.getTaskRef() != null) {
			ret = ret + toSmile(eventConsumer.getTaskRef());
		}
		for (messageRef <- eventConsumer.getMessageRefList().asScala) {
			ret = ret + toSmile(messageRef)
		}
		for (customMessageRef <- eventConsumer.getCustomMessageRefList().asScala) {
			ret = ret + toSmile(customMessageRef)
		}
		for (publishMessageRef <- eventConsumer.getPublishMessageRefList().asScala) {
			ret = ret + toSmile(publishMessageRef)
		}
		for (sendMessageRef <- eventConsumer.getSendMessageRefList().asScala) {
			ret = ret + toSmile(sendMessageRef)
		}
		
		ret = ret + """
	</event-consumer>""";
		
		return ret;
	}	
	
	private def toSmile(streamProcessor : StreamProcessor) : String = {	
		val streamModule = streamProcessor.getStreamModule();		
		
		var ret : String = "<stream-processor name=\"" + streamProcessor.getName() + "\" stream-module-name=\"" + streamModule.getName() +
			"\"  >";
		// An unnamed group always comes first and holds the processor's own event refs. It is
		// emitted even when that list is empty.
		ret = ret + """
		<stream-processor-group name="">""" 
		; 		
		for (event <- streamProcessor.getEventRefList().asScala) {
			// Every event name is qualified with the processor's stream module name.
			ret = ret + "\n		<event-ref name=\"" + streamModule.getName() + "::" + event.getName() + "\"/>"
		}
		
		ret = ret + """
	</stream-processor-group>"""; 
		
		// Each named group follows and uses the same qualification with the stream module name.
		for (group <- streamProcessor.getGroupList().asScala) {
			val groupName = group.getName();
			
			ret = ret + "\n		<stream-processor-group name=\"" + groupName + "\">";
			
			for (event <- group.getEventRefList().asScala) {
				ret = ret + "\n		<event-ref name=\"" + streamModule.getName() + "::" + event.getName() + "\"/>"
			}		
			
			ret = ret + """
	</stream-processor-group>"""; 
		}	
		
		ret = ret + """
	</stream-processor>""";
		return ret;
	}	
	
	private def getPec(pecTypeDecl : APECTypeDecl) :String = {
		// The type-alias test is lazy, so it is evaluated only after the enum, composite and adt
		// checks all fail.
		lazy val isTypeAlias : scala.Boolean = pecTypeDecl.getEctypeRef() != null && pecTypeDecl.getEctypeRef().getEc().isInstanceOf[TypeAlias];
		val isEnum : scala.Boolean = pecTypeDecl.getEctypeRef() != null && pecTypeDecl.getEctypeRef().getEc().isInstanceOf[Enum];
		val isComposite : scala.Boolean = pecTypeDecl.getEctypeRef() != null && pecTypeDecl.getEctypeRef().getEc().isInstanceOf[Composite];
		val isAdt : scala.Boolean = pecTypeDecl.getEctypeRef() != null && pecTypeDecl.getEctypeRef().getEc().isInstanceOf[Adt];
		
		// The checks run in order enum, composite, adt, type-alias. A declaration with no
		// referenced type, or with one of another kind, is reported as "primitive".
		if (isEnum) "enum"
		else if (isComposite) "composite"
		else if (isAdt) "adt"				
 		else if (isTypeAlias) "type-alias"				
		else "primitive"
	}
		
	/**
	 * "high" maps to 1 and "low" to -1. Any other value, null included, maps to 0, because Scala's
	 * `==` on strings is null-safe.
	 */
	private def getPriorityInt(priority : String) : Int = {
		if (priority == "high") 1 else if (priority == "low") -1 else 0;
	}
	
	private def getTypeInString(pecTypeDecl : APECTypeDecl) : String = {
		val pec: String = getPec(pecTypeDecl)
		// Enum, composite and adt types are written as dataModule::TypeName. A type alias is
		// written as the alias's stored value rather than its own name.
		if (pec == "composite" || pec == "enum" || pec == "adt") { 
			val dataModule : DataModule = pecTypeDecl.getEctypeRef.getModule();
			dataModule.getName() + "::" + pecTypeDecl.getEctypeRef().getEc().getName()
		} else if (pec == "type-alias") {
			pecTypeDecl.getEctypeRef().getEc().asInstanceOf[TypeAlias].getValue()
		} else pecTypeDecl.getPrimitive().toString()
	}
	
	private def getMyProcessModule(eobject : EObject) : ProcessModule = {
		// Climbs the `eContainer` chain from the given object until it reaches a ProcessModule.
		// The object itself is checked first, so passing the module returns it unchanged.
		var current : EObject = eobject;
		while (!current.isInstanceOf[ProcessModule]) {
			current = current.eContainer();
		}
		return current.asInstanceOf[ProcessModule];
	}	 
}
