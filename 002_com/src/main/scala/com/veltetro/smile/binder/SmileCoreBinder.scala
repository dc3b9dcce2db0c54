/*
 * Guice module that binds AsyncService and TimeService to their Smile implementations in Singleton
 * scope, so each injector shares one instance of each.
 */
package com.veltetro.smile.binder

import com.google.inject.{Singleton, AbstractModule}
import com.veltetro.smile.{TimeService, SmileTimeService, SmileAsyncService, AsyncService}

class SmileCoreBinder extends AbstractModule  {
  override def configure(): Unit = {
    bind(classOf[AsyncService]).to(classOf[SmileAsyncService]).in(classOf[Singleton])
    bind(classOf[TimeService]).to(classOf[SmileTimeService]).in(classOf[Singleton])
  }
}
