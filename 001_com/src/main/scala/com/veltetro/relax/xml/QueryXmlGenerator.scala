/*
 * Loads a query-language model file through EMF and renders it as a smile-query XML document built
 * by string concatenation. The public toSmile() writes the module doc, then one query element per
 * read domain and one projection element per projection. Each domain holds its funclets, each
 * funclet holds its return type and params, and each projection holds an unnamed default group
 * followed by its named groups. Type attributes come from getPec, which classifies the referenced
 * type; getTypeInString then uses that class to pick a qualified name, an alias value or a
 * primitive name. The module is parsed once, when the class is constructed.
 */
package com.veltetro.relax.xml

import org.eclipse.emf.common.util.URI
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl
import com.veltetro.relax.kdata.Composite
import com.veltetro.kquery.kquery.ReadDomain
import com.veltetro.kquery.kquery.APECTypeDecl
import com.veltetro.relax.xml.Utils._
import com.veltetro.kquery.kquery.QueryModule
import com.veltetro.kquery.kquery.Prefix
import com.veltetro.kquery.kquery.Funclet
import com.veltetro.relax.kdata.Enum
import com.veltetro.relax.kdata.Adt
import com.veltetro.relax.kdata.TypeAlias
import com.veltetro.kquery.kquery.Param
import com.veltetro.kquery.kquery.Projection
import com.veltetro.kstream.kstream.StreamModule
import com.veltetro.kquery.kquery.ProjectionInvariantRefList

class QueryXmlGenerator(langFile: String) {
  
  /**
   * The doSetup calls must run before getResource, because the standalone setups register the
   * language support the resource set needs to parse the file. Only the first root object is kept
   * and cast, so an empty file or a root that is not a QueryModule fails during construction.
   */
  private val module: QueryModule = {
    
    com.veltetro.ksmile.KsmileStandaloneSetup.doSetup();
    com.veltetro.relax.KdataStandaloneSetup.doSetup();
    com.veltetro.kstream.KstreamStandaloneSetup.doSetup();
    com.veltetro.kquery.KqueryStandaloneSetup.doSetup();
    

    val rs = new ResourceSetImpl();
    val resource = rs.getResource(URI.createURI("file:/" + langFile), true);
    val eobject = resource.getContents().get(0);
    eobject.asInstanceOf[QueryModule];
  }
  
  def toSmile():String = {
    import scala.collection.JavaConversions._ 
    
    var fragment = """<?xml version="1.0" encoding="UTF-8"?>
        <!DOCTYPE query-module SYSTEM "smile-query.dtd">
        <query-module name="""" + module.getName + """">"""
            
     // A missing doclet still produces an empty doc element, so every module carries a doc child.
     fragment += " \n\t<doc>" + (if(module.getDoclet==null) "" else normalize(module.getDoclet)) + "</doc>"
        
    for(domain <- module.getReadDomainList) {
	  fragment += "\n\t" + toSmile(domain) 
	}
	
    for(projection <- module.getProjectionList) {
	  fragment += "\n\t" + toSmile(projection) 
	}
	
	fragment += "\n</query-module>"
	
	fragment
  }
  
  private def toSmile(domain: ReadDomain):String = {
    import scala.collection.JavaConversions._ 

    // A null prefix becomes an empty attribute through prefixToString rather than failing.
    var ret = """<query name="""" + domain.getName + """" custom="""" + domain.isCustom + """" prefix="""" + prefixToString(domain.getPrefix) + """" >"""
    
    ret += " \n\t<doc>" + (if(domain.getDoclet==null) "" else normalize(domain.getDoclet)) + "</doc>"
    
    for(funclet <- domain.getFuncletList) {
      ret += toSmile(funclet) 
	}
	
	ret += "\n\t</query>"
	ret
  }

  private def toSmile(funclet: Funclet):String = {
    import scala.collection.JavaConversions._ 

    var ret = """<funclet name="""" + funclet.getName + """" >"""
    
    ret += " \n\t<doc>" + (if(funclet.getDoclet==null) "" else normalize(funclet.getDoclet)) + "</doc>"
    
    
    // A '?' or '*' marks the return optional, and only '*' marks it listable: "T*" gives
    // optional=true listable=true, while "T?" gives optional=true listable=false.
    val optionalReturn: Boolean = funclet.getReturnType.isQuestion  || funclet.getReturnType.isStar
    val listableReturn: Boolean = funclet.getReturnType.isStar

    val returnTypeInString: String = getTypeInString(funclet.getReturnType)
    val returnTypeName: String = returnTypeInString
    
    ret += """
		<return type="""" + returnTypeName + """" optional="""" + optionalReturn + 
        """" listable="""" + listableReturn +	""""  pec="""" + getPec(funclet.getReturnType) + """" />"""
        	
    // A funclet declared without a parameter list emits no param elements instead of dereferencing
    // null.
    if(funclet.getParamList != null) {
      for(param <- funclet.getParamList.getList) {
        ret += toSmile(param)
      }
    }
    
    ret += " \n\t<expr>" + trimBkExpr(funclet.getExpr) + "</expr>"
    
	ret += "\n\t</funclet>"
	ret
  }
  
  private def toSmile(param: Param):String = {
    val optional: Boolean = param.getParamType.isQuestion || param.getParamType.isStar
    val listable: Boolean = param.getParamType.isStar

    val typeName: String = getTypeInString(param.getParamType)
    
    """
		<param name="""" + param.getName + 
        """" type="""" + typeName + 
        """" optional="""" + optional +
        """" listable="""" + listable + 
        """"  pec="""" + getPec(param.getParamType) + """" />"""
  }
  
  
  // Relies on getPec having already checked that the ectype reference exists. For example, a
  // composite Foo in module m gives "m::Foo", a type alias gives its stored value string, and
  // anything else falls through to getPrimitive.toString.
  private def getTypeInString(pecTypeDecl: APECTypeDecl) : String = {
    
    getPec(pecTypeDecl) match {
      case "composite" | "enum" | "adt" => {
        pecTypeDecl.getEctypeRef.getModule.getName + "::" +
        pecTypeDecl.getEctypeRef.getEc.getName
      }
      case "type-alias" =>{
        pecTypeDecl.getEctypeRef.getEc.asInstanceOf[TypeAlias].getValue
      }
      case _ => pecTypeDecl.getPrimitive.toString()
    }
    
  }
  
  
  // The checks run in a fixed order, so the first matching kind wins and "primitive" is returned
  // whenever there is no ectype reference. The lazy isTypeAlias is evaluated only if the three
  // earlier checks are false.
  private def getPec(pecTypeDecl: APECTypeDecl) : String = {
    val isEnum: Boolean = 
      pecTypeDecl.getEctypeRef != null && 
      pecTypeDecl.getEctypeRef.getEc.isInstanceOf[Enum]
    val isComposite:Boolean = 
      pecTypeDecl.getEctypeRef != null && 
      pecTypeDecl.getEctypeRef.getEc.isInstanceOf[Composite]
    val isAdt:Boolean = 
      pecTypeDecl.getEctypeRef != null &&
      pecTypeDecl.getEctypeRef.getEc.isInstanceOf[Adt]
    lazy val isTypeAlias:Boolean = 
      pecTypeDecl.getEctypeRef != null &&
      pecTypeDecl.getEctypeRef.getEc.isInstanceOf[TypeAlias]
      
    if(isEnum) return "enum"
    if(isComposite) return "composite"
    if(isAdt) return "adt"
    if(isTypeAlias) return "type-alias"
    return "primitive"
    
  }

  private def toSmile(projection: Projection):String = {
    import scala.collection.JavaConversions._ 
    
    val streamModule:StreamModule = projection.getStreamModule

    var ret = """<projection name="""" + projection.getName + """" stream-module-name="""" + streamModule.getName + """"  >"""
    
    // The unnamed group carries the projection's top-level event and invariant refs, and it is
    // emitted before any named group.
    ret += "\n\t\t<projection-group name=\"\">";

    for(event <-   projection.getEventRefList) {
      // Event names are qualified with the stream module's name, e.g. module s with event E gives
      // "s::E".
      ret += "\n\t\t<event-ref name=\"" + streamModule.getName + "::" +  event.getName + "\"/>"
	}
    
    ret += toSmile(projection.getInvariantRefList)
    
    ret += "\n\t</projection-group>"

    for(group <-   projection.getGroupList) {
      ret += "\n\t\t<projection-group name=\"" + group.getName + "\">";
      for(event <- group.getEventRefList) {
        ret += "\n\t\t<event-ref name=\"" + streamModule.getName + "::" + event.getName + "\"/>"
	  }
      
      ret += toSmile(group.getInvariantRefList)
      
      ret += "\n\t</projection-group>"
    }
	
	ret += "\n\t</projection>"
	ret
  }

  def toSmile(projectionInvariantRefList: ProjectionInvariantRefList):String = {
    import scala.collection.JavaConversions._

    var ret = ""
    
    // Wrapping the list in Option turns a null invariant list into no output. stripMargin removes
    // the indentation up to each '|'.
    for(invariant <- Option(projectionInvariantRefList).toList.flatMap(_.getList.toList)) {
      ret += 
      s"""<invariant name="${invariant.getName}">
              |<doc>${if(invariant.getDoclet==null) "" else normalize(invariant.getDoclet)}</doc>
              |</invariant>
              |""".stripMargin  
	}
	
	ret
  }
  
  private def prefixToString(prefix: Prefix):String = {
    import scala.collection.JavaConversions._ 
    // A null prefix yields ""; otherwise the segments are joined with dots, e.g. [a, b] gives
    // "a.b".
    if(prefix == null) "" else prefix.getList.mkString(".")
  }
}
