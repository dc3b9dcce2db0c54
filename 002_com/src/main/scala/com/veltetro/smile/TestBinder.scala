/*
 * Builds Guice modules for tests by chaining bindings: starting from TestBinder.Empty, each
 * bind[F].to[T] or toInstance call returns a new TestBinder whose module installs the previous one
 * and adds one binding, so bindings accumulate along the chain.
 */
package com.veltetro.smile

import com.google.inject.util.Modules
import com.google.inject.{AbstractModule, Module, Singleton}
import scala.reflect.ClassTag

class TestBinder(val module:Module) {
  def bind[F](implicit ftag:ClassTag[F]):TestBinderHelper[F] = {
    new TestBinderHelper[F](module)
  }
}

object TestBinder {
  val Empty = new TestBinder(Modules.EMPTY_MODULE)
}

class TestBinderHelper[F](val module:Module)(implicit ftag:ClassTag[F]) {

  def to[T <: F](implicit ttag:ClassTag[T]):TestBinder = {
    new TestBinder(new AbstractModule {
      override def configure(): Unit = {
        install(module)
        // Binding in Singleton scope means each injector built from this module shares one T
        // instance.
        bind(ftag.runtimeClass.asInstanceOf[Class[F]]).to(ttag.runtimeClass.asInstanceOf[Class[T]]).in(classOf[Singleton])
      }
    })
  }

  def toInstance[T <: F](t:T):TestBinder = {
    new TestBinder(new AbstractModule {
      override def configure(): Unit = {
        install(module)
        bind(ftag.runtimeClass.asInstanceOf[Class[F]]).toInstance(t)
      }
    })
  }
}
