/*
 * Loads a stream module from a language file through EMF and renders it as a stream-module XML
 * string that declares the smile-stream.dtd doctype. The three standalone setups run when the
 * object is constructed, before the module field is loaded. toSmile writes the module's doc, then
 * its past events, event-data, events and categories, in that order. Each of those elements goes
 * to an overloaded private toSmile. Event-data, events and categories all pass their properties to
 * the EventProperty overload.
 */
package com.veltetro.relax.xml

import org.eclipse.emf.ecore.EObject
import com.veltetro.relax.xml.Utils._
import com.veltetro.relax.KdataStandaloneSetup
import com.veltetro.kstream.KstreamStandaloneSetup
import com.veltetro.ksmile.KsmileStandaloneSetup
import com.veltetro.kstream.kstream.StreamModule
import scala.collection.JavaConverters._
import org.eclipse.emf.common.util.URI
import com.veltetro.kstream.kstream.EventData
import com.veltetro.kstream.kstream.Event
import com.veltetro.kstream.kstream.PDTypeDecl
import com.veltetro.kstream.kstream.EventProperty
import com.veltetro.kstream.kstream.EventCategory

class StreamXmlGenerator(langFile : String) {
	
	// These statements precede the module field, so the languages are set up before getResource
	// parses the file.
	KsmileStandaloneSetup.doSetup
	KdataStandaloneSetup.doSetup
	KstreamStandaloneSetup.doSetup
	
	// Loading language file via standalone setup
	private val module = {
		val rs = new org.eclipse.emf.ecore.resource.impl.ResourceSetImpl
		// The true flag makes getResource load the file on demand, and the first root object is
		// cast to StreamModule.
		val resource = rs.getResource(URI.createURI("file:/" + langFile), true);
		val eobject: EObject = resource.getContents().get(0)
		eobject.asInstanceOf[StreamModule]
	}
	
	def toSmile: String = {
		var fragment: String = """<?xml version="1.0" encoding="UTF-8"?>
        <!DOCTYPE stream-module SYSTEM "smile-stream.dtd">
        <stream-module name="""+"\"" +module.getName()+"""">"""
        
        fragment += " \n\t<doc>" + 
        	(if (module.getDoclet()==null) ""
        	else normalize(module.getDoclet())) + "</doc>"
        
        /*
         * iterate through <past-event> 's
         */
        for (event <- module.getPastEventList().asScala) {
        	// The past-event value is concatenated itself, so its string form becomes the name
        	// attribute.
        	fragment += "<past-event name=\"" + event + "\"/>\n\t"
        }         
        
        /*
         * iterate through <event-data> 's
         */
        for (eventData <- module.getDataList().asScala) {
        	fragment += toSmile(eventData)
        }    
        
        for (event <- module.getEventList().asScala) {
        	fragment += toSmile(event)
        }
        
        for (eventCategory <- module.getCategoryList().asScala) {
        	fragment += toSmile(eventCategory)
        }
        
        fragment += "\n</stream-module>"
        
        fragment
	}
	
	private def toSmile(eventData : EventData) : String = {
		var ret = "<event-data name=\"" + eventData.getName() + "\">"
		for (property <- eventData.getPropertyList().asScala) {
			ret += toSmile(property)
		}			
		ret += "\n\t</event-data>"
		ret
	}
	
	private def toSmile(eventCategory : EventCategory) : String = {
		var ret = "<event-category name=\"" + eventCategory.getName() + "\">"
		for (property <- eventCategory.getPropertyList().asScala) {
			ret += toSmile(property)
		}			
		ret += "\n\t</event-category>"
		ret
	}	
	
	private def toSmile(event : Event) : String = {
		
		val replacedEvent = {
			// A replaced event is written as "module::event". If the reference names no module,
			// the module enclosing this event is used, so an event in module A replacing E gives
			// "A::E". Otherwise the attribute is empty.
			if(event.isReplacedBy()) {
				val moduleName = {
					if (event.getReplacedEvent().getModule()==null)
						getMyStreamModule(event).getName()
					else 
						event.getReplacedEvent().getModule().getName()
				}
				moduleName + "::" + event.getReplacedEvent().getEvent().getName()
			}
			else "" 
		}
		
		var ret = "<event name=\"" + event.getName() + "\"" + "  archived=\"" +
			event.isArchived() + "\" replaced-event=\"" + replacedEvent + "\">"
			for (ec <- event.getCategoryList().asScala) {
				ret += "\n<event-category name=\"" + ec.getName() + "\"></event-category>"
			}
			for (property <- event.getPropertyList().asScala) {
				ret += toSmile(property)
			}			
			ret += "\n\t</event>"
			ret
	}
	
	private def toSmile(property : EventProperty) : String = {
		// A "?" type gives optional true and listable false, while a "*" type makes both true.
		val optional = (property.getType().isQuestion() || property.getType().isStar)
        val listable = property.getType().isStar
        val (pec, typeName) = getPcAndType(property.getType())  
		// stripMargin only trims the second line up to its bar, and the first line keeps its
		// newline and indentation.
		var ret = s"""
		<event-property name="${property.getName()}" optional="${optional}" pec="${pec}" type="${typeName}"
          | listable="${listable}">""".stripMargin
        ret += " \n\t<doc>" + 
        	(if (property.getDoclet()==null) ""
        	else normalize(property.getDoclet())) + "</doc>"
			ret += "\n\t</event-property>"
			ret
	}	
	
	/*
	 * iterate up to the containing StreamModule element
	 */
	private def getMyStreamModule(eobject : EObject) : StreamModule = {
		var current = eobject
		// Follows eContainer links upward and returns the starting object itself if it is already
		// a StreamModule.
		while (!current.isInstanceOf[StreamModule]) {
			current = current.eContainer()
		}
		current.asInstanceOf[StreamModule]
	}
	
	private def getPcAndType(pdTypeDecl : PDTypeDecl) : (String, String) = {
		// A set data reference means composite, named after the referenced data. Otherwise the
		// primitive's toString is used.
		val isComposite = pdTypeDecl.getDataRef()!= null
        val pc = if (isComposite) "composite" else "primitive"
        val typeName = if (isComposite) pdTypeDecl.getDataRef().getData().getName() 
        	else pdTypeDecl.getPrimitive().toString()
        (pc, typeName)       
	}
}
