/*
 * Starts a fresh Smile instance before every test and stops it after. OneInstancePerTest gives
 * each test its own suite object and so its own binders. A test's module is the suite binder
 * overridden by any binder registered under that test's name.
 */
package com.veltetro.smile

import com.google.inject.util.Modules
import org.scalatest._
import com.veltetro.Smile

trait SmilePerTest extends BeforeAndAfterEachTestData with OneInstancePerTest {
  this: FunSuite =>
      
  object ptest extends Tag("ptest")    
  object ntest extends Tag("ntest")
  
  private var binder :TestBinder = TestBinder.Empty  
  protected def setBinder(binder: TestBinder) {
    this.binder = binder
  }  
    
  private val binderMap = scala.collection.mutable.Map[String, TestBinder]()
  protected def setBinderFor(testName: String, testBinder: TestBinder) {
    binderMap += (testName->testBinder)
  }
  
  
  protected def useEnvAs: String = null
  protected def useCallingThreadForActor = false
  
  /**
   * Being a def, this builds a new empty map on each call unless overridden, so entries added to
   * its result are lost.
   */
  protected def useEnvPerTestName = collection.mutable.Map[String, String]()
  
  override def beforeEach(testData: TestData) {
    val overridingModule = binderMap.getOrElse(testData.name, TestBinder.Empty).module
    // Bindings from the per-test module replace matching ones from the suite binder.
    val combinedModule = Modules.`override`(binder.module).`with`(overridingModule)
    val envName = testData.configMap.get(Env.envKey).map(_.toString).getOrElse(useEnvPerTestName.getOrElse(testData.name, if(useEnvAs == null) Env.getEnvName else useEnvAs))
    Smile.start(envName, combinedModule, useCallingThreadForActor, false)
    smileLogger.debug("Smile  started.(" + Smile.currentEnv.envName + " " + useCallingThreadForActor + " ) for " + this.getClass.getName)
  }

  override def afterEach(testData: TestData) {
    smileLogger.debug("Smile shutdown...")
    Smile.stop()
  } 
   
  /**
   * Starts a binding for type F on an empty binder.
   */
  def bind [F](implicit ftag: reflect.ClassTag[F]) = TestBinder.Empty.bind[F](ftag)

}
