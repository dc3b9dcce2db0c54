/*
 * Generates the plain sample, compiles its module dirs, loads the generated module object through
 * its MODULE$ field, starts and stops its lifecycle, and checks that the generated test suite
 * class loads.
 */
package com.veltetro.relax.gen

import com.veltetro.smile.SmileModuleObject
import org.scalatest.FunSuite

class ModuleGenTest extends FunSuite {

  test("a module's object, traits, lifecycle and test suite are generated and compile; the object is a SmileModuleObject") {
    val app = GenSupport.generate("plain")
    val loader = GenSupport.compile(GenSupport.moduleDirs(app): _*)
    val obj = loader.loadClass("com.acme.fresh.FreshObject$").getField("MODULE$").get(null).asInstanceOf[SmileModuleObject]
    obj.lifecycle.start()
    obj.lifecycle.stop()
    assert(loader.loadClass("com.acme.fresh.FreshTestSuite") != null)
  }
}
