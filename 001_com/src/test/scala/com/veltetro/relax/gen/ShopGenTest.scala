package com.veltetro.relax.gen

import java.io.File

import org.scalatest.FunSuite

/** the shop sample (a data module and a stream module depending on it): generated, compiled with check/Check.scala, run */
class ShopGenTest extends FunSuite {

  private lazy val app = GenSupport.generate("shop")
  private lazy val loader = GenSupport.compile(GenSupport.moduleDirs(app) :+ new File(app, "check"): _*)

  private def check(name: String) =
    try loader.loadClass("check.Check").getMethod(name).invoke(null)
    catch { case e: java.lang.reflect.InvocationTargetException => throw e.getCause }

  test("enum, ADT, composites and data tag: a composite and an ADT value go to a document and to JSON and back") {
    check("data")
  }
}
