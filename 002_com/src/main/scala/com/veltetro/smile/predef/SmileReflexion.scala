/*
 * Looks up Scala singleton objects and creates class instances by name at runtime, cast to the
 * caller's type T. The smart variants resolve through Smile's class loader, companion uses the
 * default loader of Class.forName, and companion2 uses Scala runtime reflection with this trait's
 * loader.
 */
package com.veltetro.smile.predef

import com.veltetro.Smile
import scala.reflect.runtime._
import scala.reflect.ClassTag

trait SmileReflexion {
  def smartCompanion[T : ClassTag](name : String) : T = {
    // A trailing $ is added unless already present, since a Scala object's class carries it in its
    // name: Foo becomes Foo$, while Foo$ stays as it is.
    val objectClassName = if (name.endsWith("$")) name else name + "$"
    Class.forName(objectClassName , true , Smile.getClassLoader()).getField("MODULE$").get(implicitly[ClassTag[T]].runtimeClass).asInstanceOf[T]
  }
  
  def companion[T : ClassTag](name : String) : T = {
    val objectClassName = if (name.endsWith("$")) name else name + "$"
    Class.forName(objectClassName).getField("MODULE$").get(implicitly[ClassTag[T]].runtimeClass).asInstanceOf[T]
  }
  
  def companion2[T : ClassTag](name : String) : T = {
     val m = universe.runtimeMirror(classOf[SmileReflexion].getClassLoader)
     val module = m.staticModule(name)
     val r = universe.runtimeMirror(classOf[SmileReflexion].getClassLoader).reflectModule(module)
     r.instance.asInstanceOf[T]
  }

  def smartClassLoad[T : ClassTag](name : String) : T = { 
    Class.forName(name , true , Smile.getClassLoader()).newInstance().asInstanceOf[T]
  }
}
