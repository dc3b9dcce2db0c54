/*
 * Mixes into a FunSuite so that one Smile instance runs for the whole suite: beforeAll starts it
 * with the binder's module and afterAll stops it. setBinder must be called before beforeAll runs,
 * or its module is not used.
 */
package com.veltetro.smile

import org.scalatest._
import com.veltetro.Smile

trait SmilePerSuite extends BeforeAndAfterAllConfigMap {
  this: FunSuite =>

  object ptest extends Tag("ptest")
  object ntest extends Tag("ntest")

  private var binder: TestBinder = TestBinder.Empty
  protected def setBinder(binder: TestBinder) {
    this.binder = binder
  }

  protected def useEnvAs: String = null
  protected def useCallingThreadForActor = false
  

  override def beforeAll(configMap: ConfigMap) {
    // A config-map entry under Env.envKey beats useEnvAs, which beats Env.getEnvName.
    val envName = configMap.get(Env.envKey).map(_.toString).getOrElse(if(useEnvAs == null) Env.getEnvName else useEnvAs)

    Smile.start(envName, binder.module, useCallingThreadForActor, false)
    smileLogger.debug("Smile  started.(" + Smile.currentEnv.envName + ") for " + this.getClass.getName)
  }
  override def afterAll(configMap: ConfigMap) {
    smileLogger.debug("Smile shutdown... for :" + this.getClass.getName)
    Smile.stop()
  }
  
 /**
  * Starts a binding for type F on an empty binder.
  */
 def bind [F](implicit ftag: reflect.ClassTag[F]) = TestBinder.Empty.bind[F](ftag)
}
