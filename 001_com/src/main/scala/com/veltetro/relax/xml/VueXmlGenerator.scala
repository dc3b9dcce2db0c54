/*
 * Loads a model file through EMF and turns its root VueModule into one XML document declared
 * against smile-vue.dtd. The constructor runs the three standalone setups and then parses the
 * file, so the module is ready before the public toSmile is called. toSmile walks the module's
 * lists in a fixed order and appends the output of overloaded private toSmile helpers to one
 * growing string. The module's meta fragment list is passed down to data and store properties so
 * that placeholders in property doclets can be expanded. Params, getters, properties and computed
 * values get their type attributes from getPECAndType.
 */
package com.veltetro.relax.xml

import org.eclipse.emf.ecore.resource.ResourceSet
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl
import org.eclipse.emf.common.util.URI
import scala.collection.JavaConversions._
import org.eclipse.emf.ecore.EObject
import com.veltetro.kvue.kvue._
import com.veltetro.Relax._
import com.veltetro.kvue.KvueStandaloneSetup
import com.veltetro.kplay.KplayStandaloneSetup
import com.veltetro.ksmile.KsmileStandaloneSetup
import java.util.List

class VueXmlGenerator(langFile: String) {
  // Statements in the class body run in order, so these registrations finish before the module
  // initializer below parses langFile.
  KsmileStandaloneSetup.doSetup
  KplayStandaloneSetup.doSetup
  KvueStandaloneSetup.doSetup
      
  /**
   * Parsed once, eagerly, at construction. getResource with load set to true loads the file at
   * once. The first root object is cast to VueModule: empty contents or a different root type
   * makes the constructor throw.
   */
  private val module = {
	  val rs: ResourceSet = new ResourceSetImpl()  
      val resource = rs.getResource(URI.createURI("file:/" + langFile), true);
      val eobject = resource.getContents().get(0);
      eobject.asInstanceOf[VueModule]
  }

  def toSmile: String = {
    // A missing route is written as an empty attribute rather than the text "null".
    val route = if (module.getRoute == null) "" else module.getRoute
	
    // The whole document is built by appending to this string. The vue-module element opened here
    // is closed only by the final append before the return.
    var fragment = s"""<?xml version="1.0" encoding="UTF-8"?>
        <!DOCTYPE vue-module SYSTEM "smile-vue.dtd">
        <vue-module name="${module.getName}" route="${route}"> """

    
    module.getImportGroupRefList.foreach {importGroupRef => 
      fragment += s"""<import-group-fragment fq-name="${importGroupRef.getModule.getName}::${importGroupRef.getGroup.getName}"/>"""
    }
        
    module.getFragmentList.foreach { fragmentIt =>
      // Anything that is not an HtmlFragment is written as js.
      val extn = if (fragmentIt.isInstanceOf[HtmlFragment]) "html" else "js"
      
      // The directory parts are joined under "fragment". For example, the parts a and b give
      // "fragment/a/b", and no parts give just "fragment".
      val dirFragment = if (fragmentIt.getDirFragment.size == 0) "fragment"
                        else "fragment/" + fragmentIt.getDirFragment.mkString("/") 
      
      // If no filename is given, the name passed through smallize and capToUnderscore is used. The
      // extension never goes into file-name; it is written separately as extn.
      val fileName = if (fragmentIt.getFilename == null) fragmentIt.getName.smallize.capToUnderscore else fragmentIt.getFilename
      
      fragment = fragment + s"""<fragment name="${fragmentIt.getName}" file-name="${dirFragment}/${fileName}" extn="${extn}"/>"""
    }                
    
    
    module.getGroupList.foreach { group =>
      fragment += s"\n	${toSmile(group)}"
    }

    module.getEnumList.foreach { enum =>
      fragment += s"\n	${toSmile(enum)}"
    }
    
    module.getMetaFragmentList.foreach{
      fragment += toSmile(_)
    }

    module.getDataList.foreach{
      // Data composites receive the meta fragment list so that their property doclets can expand
      // its placeholders.
      fragment += toSmile(_, module.getMetaFragmentList)
    }

    module.getBusList.foreach{
      fragment += toSmile(_)
    }

    // The store is optional, and no store element is written when it is absent.
    if (module.getStore != null) {
      fragment += toSmile(module.getStore, module.getMetaFragmentList)
    }

    module.getActions().foreach { actions =>
      fragment += s"\n	${toSmile(actions)}"
    }
    
    module.getBackendList.foreach { backend=>
      fragment += s"\n	${toSmile(backend)}"
    }
    
    module.getWriterList.foreach { writer => 
      fragment += s"\n	${toSmile(writer)}"
    }
    
    module.getReaderList.foreach { reader => 
      fragment += s"\n	${toSmile(reader)}"
    }

    fragment += s"\n</vue-module>"
    fragment
  }

  private def toSmile(metaFragment: MetaFragment) = {
    // The margin characters are removed by stripMargin. Each argument becomes its own arg element,
    // one per line, and the code body is normalized.
    s"""<meta-fragment name="${metaFragment.getName}">
       |${
    	  metaFragment.getArgList.map("<arg name=\"" + _ + "\"/>").mkString("\n")
       }
       |<code>${Utils.normalize(metaFragment.getString)}</code>
       |</meta-fragment>""".stripMargin   
  }
    
  private def toSmile(group: Group): String = {
    var ret = s"""\n		<group name="${group.getName}">"""  
    
    group.getOtherGroupRefList.foreach { otherGroupRef =>
      ret = ret + s"""<group-ref fqName="${otherGroupRef.getModule.getName}::${otherGroupRef.getGroup.getName}"/>""" 
    }
    
    group.getFragmentRefList.foreach { fragmentRef =>
      ret = ret + s"""<fragment-ref name="${fragmentRef.getFragmentRef.getName}"/>""" 
    }
      
    ret += "\n	</group>"    
    ret
  }

  private def toSmile(enumm: Enum): String = {
	/**
	 * If there is no default value, the literal text "null" goes into default-value.
	 */
	val defaultValue = if (enumm.getDefaultValue == null) "null" else enumm.getDefaultValue.getName
      
    var ret = s"""\n		<enum name="${enumm.getName}" default="${enumm.isDefault}" default-value="${defaultValue}">""" 
    ret += s""" \n	<doc>${if (enumm.getDoclet == null) "" else Utils.normalize(enumm.getDoclet)}</doc>"""  
      
	enumm.getValueList.foreach{
	  ret += toSmile(_)
	}
      
    ret += "\n	</enum>"    
    ret
  }

  private def toSmile(enumValue: EnumValue): String = {
    // If an enum value has no explicit value, its name is used as the value.
    val value = if (enumValue.getValue == null) enumValue.getName else enumValue.getValue
    
    var ret = s"""\n		<enum-value name="${enumValue.getName}" value="${value}">""" 
    ret += s""" \n		<doc>${if (enumValue.getDoclet == null) "" else Utils.normalize(enumValue.getDoclet)}</doc>"""  
    ret += "\n		</enum-value>"    
    ret
  }

  def toSmile(backend: Backend): String = {
    // The name gets the suffix Backend. Writer and reader backends use WriterBackend and
    // ReaderBackend, so the three kinds do not share element names.
    var ret = s"""\n		<backend name="${backend.getName}Backend">"""  
      
	backend.getWriteList.foreach { write =>
	  ret += "\n\t" + toSmile(write)
	}
	
	backend.getReadList.foreach { read =>
	  ret += "\n\t" + toSmile(read)
	}
	
	ret += "\n	</backend>"    
	ret      
  }

  def toSmile(write: Write): String = {
    toSmile(write.getName, write.getPlayModule.getName, write.getPlayController.getName, write.getPlayAction.getName, true)
  } 
    
  def toSmile(read: Read): String = {
	toSmile(read.getName, read.getPlayModule.getName, read.getPlayReader.getName, read.getPlayAction.getName, false)
  }
      
  // The fully qualified action name joins its parts. For example, writer true, module M,
  // controller C and action save give "writer::M::C.save".
  def toSmile(serviceName: String, playModuleName: String, controllerName: String, actionName: String, writer: Boolean) = {
	val fragment = if (writer) "writer" else "reader"
    val fqActionName = fragment + "::" + playModuleName + "::" + controllerName + "." + actionName
	s"""\n		<service name="${serviceName}" fq-action-name="${fqActionName}"/>"""  
  } 


  def toSmile(writer: Writer): String = {
    var ret = s"""\n		<backend name="${writer.getName}WriterBackend">"""  
      
	(writer.getPlayController.getCommandActionList ++ writer.getPlayController.getActionList).foreach { action =>
	  // Command actions come before plain actions. Each one becomes a writer service whose service
	  // name and action name are both the action's name.
	  ret += toSmile(serviceName=action.getName, playModuleName=writer.getPlayModule.getName, 
	      			 controllerName=writer.getPlayController.getName, 
				     actionName=action.getName, writer=true)
	}
	
	ret += "\n	</backend>"    
	ret      
  }

  
  
  def toSmile(reader: Reader): String = {
    var ret = s"""\n		<backend name="${reader.getName}ReaderBackend">"""  
      
	// Each view of the play reader becomes one reader service, with the view name used both as the
	// service name and as the action name.
	reader.getPlayReader.getViewList.foreach { view =>
	  ret += toSmile(serviceName=view.getName, playModuleName=reader.getPlayModule.getName, 
	      			 controllerName=reader.getPlayReader.getName, 
				     actionName=view.getName, writer=false)
	}
	
	ret += "\n	</backend>"    
	ret      
  }
      
  private def toSmile(bus: Bus): String = {
    var ret = s"""<bus name="${bus.getName}">"""  
    bus.getEventList.foreach{
      ret += toSmile(_)
    }
    
    ret += "\n	</bus>"    
    ret
  }

  private def toSmile(busEvent: BusEvent): String = {
    var ret = s"""<bus-event name="${busEvent.getName}" >"""  
    
    // The param list may be absent. When it is present, its params are read through getList.
    if (busEvent.getParamList != null)
      busEvent.getParamList.getList.foreach {
        ret += toSmile(_)
    }
    ret += s""" \n	<doc>${if (busEvent.getDoclet == null) "" else Utils.normalize(busEvent.getDoclet)}</doc>"""  
    ret += "\n	</bus-event>"    
    ret
  }

  private def toSmile(store: Store, metaFragmentList:java.util.List[MetaFragment]): String = {
    var ret = "<store>"
       
    // The state is always written first inside store, before getters and mutations. It is read
    // without a null check.
    ret += toSmile(store.getState, metaFragmentList)
      
    store.getGetters.foreach { getters =>
      ret += s"\n	${toSmile(getters)}"
    }
        
    store.getMutationsList.foreach{
      ret += toSmile(_)
    }
      
    ret += "\n	</store>"    
    ret
  }

  private def toSmile(mutations: Mutations): String = {
    var ret = s"""<mutations name="${mutations.getName}" >"""  
	mutations.getMutationList.foreach{
      ret += toSmile(_)
    }
      
    ret += "\n	</mutations>"    
    ret
  }

  private def toSmile(mutation: Mutation): String = {
    var ret = s"""<mutation name="${mutation.getName}" >"""  
     
	// A mutation has at most one param, and the param element is skipped when it is absent.
	if (mutation.getParam != null)
      ret += toSmile(mutation.getParam)
        
    ret += s""" \n	<doc>${if (mutation.getDoclet == null) "" else Utils.normalize(mutation.getDoclet)}</doc>"""  
      
    ret += "\n	</mutation>"    
    ret
  }

  private def toSmile(param: Param): String = {
    // Both ? and * mark a param optional, and only * marks it listable. A * type therefore gives
    // optional true and listable true.
    val optional  = param.getParamType.isQuestion || param.getParamType.isStar
    val listable  = param.getParamType.isStar
    val (pec, typeName) = getPECAndType(param.getParamType)
    
    s"""\n		<param name="${param.getName}" type="${typeName}"
         optional="${optional}" listable="${listable}"  pec="${pec}" />"""
  }

  private def toSmile(getters: Getters): String = {
    var ret = s"""<getters name="${getters.getName}" >"""  
	getters.getGetterList.foreach{
	  ret += toSmile(_)
	}
      
    ret += "\n	</getters>"    
    ret
  }

  private def toSmile(getter: Getter): String = {
    val optional = getter.getRetType.isQuestion || getter.getRetType.isStar
    val listable = getter.getRetType.isStar
    val (pec, typeName) = getPECAndType(getter.getRetType)
      
    var ret = s"""<getter name="${getter.getName}" type="${typeName}" optional="${optional}" listable="${listable}" pec="${pec}">"""  
      
    ret += s""" \n	<doc>${if (getter.getDoclet == null) "" else Utils.normalize(getter.getDoclet)}</doc>"""  
      
    ret += "\n	</getter>"    
    ret
  }

  private def toSmile(actions: Actions): String = {
    var ret = s"""<actions name="${actions.getName}" >"""  
	actions.getNameList.foreach{
      ret += toSmile(_)
    }
      
    ret += "\n	</actions>"    
    ret
  }

  private def toSmile(action: ActionName): String = {
    var ret = s"""<action name="${action.getName}" >"""  
      
    ret += s""" \n	<doc>${if (action.getDoclet == null) "" else Utils.normalize(action.getDoclet)}</doc>"""  

    ret += "\n	</action>"    
    ret
  }

  private def toSmile(state: State, metaFragmentList:java.util.List[MetaFragment]): String = {
    // The state element always carries the fixed name State, whatever the model calls it.
    var ret = s"""<state name="State" extn="${state.isExtn}" >"""  
      
    ret += s""" \n	<doc>${if (state.getDoclet == null) "" else Utils.normalize(state.getDoclet)}</doc>"""  

    state.getPropertyList.foreach{
      ret += toSmile(_, metaFragmentList)
    }
      
    state.getComputedList.foreach{
      ret += toSmile(_)
    }
      
    ret += "\n	</state>"    
    ret
  }
  
  private def toSmile(data: Data, metaFragmentList:java.util.List[MetaFragment]): String = {
    var ret = s"""<composite name="${data.getName}"  extn="${data.isExtn}" >"""  
      
    ret += s""" \n	<doc>${if (data.getDoclet == null) "" else Utils.normalize(data.getDoclet)}</doc>"""  

    data.getPropertyList.foreach{
      ret += toSmile(_, metaFragmentList)
    }
      
    ret += "\n	</composite>"    
    ret
  }  
  
  private def toSmile(property: Property, metaFragmentList:java.util.List[MetaFragment]): String = {
    val optional  = property.getType.isQuestion || property.getType.isStar
    val listable  = property.getType.isStar
    val (pec, typeName) = getPECAndType(property.getType)
    
    var ret = s"""\n\t\t<property name="${property.getName}" optional="${optional}" pec="${pec}"
          | type="${typeName}" listable="${listable}">""".stripMargin
          
	// Only property doclets get meta fragment placeholders expanded. The expansion happens before
	// normalization, so the inserted code is normalized together with the rest of the doclet.
	ret += s""" \n	<doc>${if (property.getDoclet == null) "" else Utils.normalize(replaceMetaFragmentList(property.getDoclet, metaFragmentList))}</doc>"""
	// The expression goes through trimBkExpr rather than normalize.
	ret += s""" \n	<expr>${Utils.trimBkExpr(property.getExpr)}</expr>"""  
	ret += "\n	</property>"    
    ret
  }

  // Replaces each ||name|| placeholder with the code of the meta fragment of that name
  private def replaceMetaFragmentList(original: String, metaFragmentList:List[MetaFragment]): String = {
    // Fragments are applied one after another in list order, and each replace changes every
    // occurrence. For example, the doclet "see ||intro||" with a fragment intro whose string is X
    // becomes "see X". A fragment's code that contains a placeholder of a fragment later in the
    // list is expanded as well.
    var ret = original
    metaFragmentList.foreach {
      metaFragment =>
        ret = ret.replace("||" + metaFragment.getName + "||", metaFragment.getString)
    }
    ret
  }

  private def toSmile(computed: Computed): String = {    
    val optional  = computed.getType.isQuestion || computed.getType.isStar
    val listable  = computed.getType.isStar
    val (pec, typeName) = getPECAndType(computed.getType)
    
    var ret = s"""\n		<computed name="${computed.getName}" optional="${optional}" pec="${pec}" type="${typeName}" listable="${listable}">"""
    ret += s""" \n	<doc>${if (computed.getDoclet == null) "" else Utils.normalize(computed.getDoclet)}</doc>"""  
	ret += s""" \n	<expr>${Utils.trimBkExpr(computed.getExpr)}</expr>"""  
	ret += "\n	</computed>"    
    ret
  }
  
  
  private def getPECAndType(pECTypeDecl: PECTypeDecl): (String, String) = {
      // A missing data-enum reference means primitive. A reference to an Enum means enum, and any
      // other reference means composite.
      val isEnum = pECTypeDecl.getDataEnumRef != null && pECTypeDecl.getDataEnumRef.getData.isInstanceOf[Enum] 
      val isComposite  = pECTypeDecl.getDataEnumRef != null && !isEnum
      val pec = if (isComposite) "composite"
      			else
      			  if (isEnum) "enum" else "primitive"
      			  
      var typeName = if (isComposite || isEnum) {
        	// The module name comes from the explicit module reference or, when none is given,
        	// from the module that contains the reference. For example, data Order in module Shop
        	// gives "Shop::Order".
        	val vueModule = if (pECTypeDecl.getDataEnumRef.getModule == null) getMyVueModule(pECTypeDecl.getDataEnumRef)
        			        else  pECTypeDecl.getDataEnumRef.getModule
        	
        	vueModule.getName + "::" + pECTypeDecl.getDataEnumRef.getData.getName
      } else pECTypeDecl.getPrimitive.toString()
      (pec, typeName) 
  }

  // Walks up the containment chain to the enclosing module
  private def getMyVueModule(eobject: EObject): VueModule = {
    var obj: EObject = eobject
    // The loop follows eContainer upward and depends on the object being nested somewhere inside a
    // VueModule.
    while (!obj.isInstanceOf[VueModule]) {
      obj = obj.eContainer
    }
    obj.asInstanceOf[VueModule]
  }

}
