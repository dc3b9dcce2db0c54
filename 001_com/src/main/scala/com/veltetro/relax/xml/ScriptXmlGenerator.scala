/*
 * Loads a script-language model file through EMF and renders it as a smile-script XML document.
 * The module doc is written first, then one script element per script, each with its prefix, doc
 * and input properties.
 */
package com.veltetro.relax.xml

import org.eclipse.emf.common.util.URI
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl
import com.veltetro.relax.xml.Utils._
import com.veltetro.kscript.kscript.ScriptModule
import com.veltetro.kscript.kscript.Prefix
import com.veltetro.kscript.kscript.Script
import com.veltetro.kscript.kscript.InputProperty

class ScriptXmlGenerator(langFile: String) {
  
  /**
   * The module is public and parsed at construction. The two setups must run before the load, and
   * a root that is not a ScriptModule fails in the cast.
   */
  val module: ScriptModule = {
    
    com.veltetro.ksmile.KsmileStandaloneSetup.doSetup();
    com.veltetro.kscript.KscriptStandaloneSetup.doSetup();
    

    val rs = new ResourceSetImpl();
    val resource = rs.getResource(URI.createURI("file:/" + langFile), true);
    val eobject = resource.getContents().get(0);
    eobject.asInstanceOf[ScriptModule];
  }
  
  def toSmile:String = {
    import scala.collection.JavaConversions._ 
    
    var fragment = """<?xml version="1.0" encoding="UTF-8"?>
        <!DOCTYPE script-module SYSTEM "smile-script.dtd">
        <script-module name="""" + module.getName + """">"""
            
    fragment += " \n\t<doc>" + (if(module.getDoclet==null) "" else normalize(module.getDoclet)) + "</doc>"
        
    // The scripts are emitted in the order the model list returns them.
    for(script <- module.getScriptList) {
	  fragment += "\n\t" + toSmile(script) 
	}
	
	fragment += "\n</script-module>"
	
	fragment
  }

  private def toSmile(script: Script):String = {
    import scala.collection.JavaConversions._ 

    var ret = """
		<script name="""" + script.getName + 
        """"  prefix="""" + prefixToString(script.getPrefix) + """" >"""
    
    ret += " \n\t<doc>" + (if(script.getDoclet==null) "" else normalize(script.getDoclet)) + "</doc>"
    
        
    // A script with no input block produces a script element holding only its doc.
    if(script.getInput != null) {
      for(it <- script.getInput.getPropertyList) {
        ret += toSmile(it)
      }
    }
    ret += "\n\t</script>"
	ret
  }
  
  private def toSmile(input: InputProperty):String = {
    
    // The type attribute is always the primitive's name. Optional mirrors only the '?' flag, and
    // no listable attribute is written for inputs.
    var typeInString: String = input.getPrimitive.toString

    var ret = """
		<input name="""" + input.getName + 
        """" type = """" + typeInString + 
		"""" optional="""" + input.isQuestion + """">"""
        
    ret += " \n\t<expr>" + trimBkExpr(input.getExpr) + "</expr>"
	ret += "\n\t</input>"
	ret

  }
  
  private def prefixToString(prefix: Prefix):String = {
    import scala.collection.JavaConversions._ 
    // Same joining rule as for queries: null gives "", and [a, b] gives "a.b".
    if(prefix == null) "" else prefix.getList.mkString(".")
  }
}
