package com.veltetro.relax.xml

import com.veltetro.kvue.kvue._
import org.eclipse.emf.common.util.URI
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl
import com.veltetro.kplay.KplayStandaloneSetup
import com.veltetro.ksmile.KsmileStandaloneSetup
import com.veltetro.kvue.KvueStandaloneSetup
import scala.collection.JavaConversions._

// todo rbles role sheet
// todo actions map role names in a standard way
// todo actions detect illegal role names
// todo roles introspection - show allowed -> release, with not allowed -> came from
class VueRoleXmlGenerator(langFile: String) {

	// These run before the module is loaded below, because Scala runs the class body in order and
	// loading needs them.
	KsmileStandaloneSetup.doSetup
	KplayStandaloneSetup.doSetup
	KvueStandaloneSetup.doSetup
	
	private val module: VueModule = {

			val rs = new ResourceSetImpl
			val resource = rs.getResource(URI.createURI("file:/" + langFile), true)

			// Only the first root object is read; it must be a VueModule, or the cast throws.
			resource.getContents.get(0).asInstanceOf[VueModule]
		}

	//todo role from/to schema or check on creation
	//todo check no USER is defined
	def toSmile: String = {

		//todo process other module elements
		var fragment: String = {
			val route = {
				// A missing route is written as route="".
				if(null == module.getRoute) "" else module.getRoute
			}
				s"""<?xml version="1.0" encoding="UTF-8"?>
        <!DOCTYPE vue-role SYSTEM "smile-vue-role.dtd">
        <vue-role name="${module.getName}" route="${route}"> """
		}
		// USER is added first unless a role ref's value (or, lacking one, its name) is already USER.
		if(
				!module.getRoleRefList.map(r => if(null == r.getValue) r.getName else r.getValue).contains("USER"))
			fragment += "\n\t<role name=\"USER\"/>"

		module
		.getRoleRefList
		.foreach{roleRef => fragment += s"\n\t${toSmile(roleRef)}"

		}

		fragment.concat(
				"\n</vue-role>"
				)
	}

	private def toSmile(roleRef: RoleRef): String = {

		// A role with no value uses its name.
		val value = if(null == roleRef.getValue) roleRef.getName else roleRef.getValue
			s"""<role name="${value}"/>"""
	}
}
