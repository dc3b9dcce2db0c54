/*
 * Turns a domain expression tree into a string of Scala source code. The public getScalaCode
 * checks the expression's reference fields in a fixed order and returns at the first one that is
 * set. Only when none is set does it choose by the expression's subtype. Each compound node builds
 * a new generator for each child, puts the child code together, and wraps the result in
 * parentheses so that nested output keeps its grouping. Input references get an "input." prefix,
 * output references get "output.", and let references use their bare name.
 */
package com.veltetro.relax.xml

import com.veltetro.kdomain.kdomain._

class DomainExprGenerator(expr: Expr) {
  def getScalaCode: String = {
    // The first non-null reference wins, so an expression that has both a ccRef and an exprString
    // produces only the ccRef's name.
    if (expr.getCcRef() != null) {
      return expr.getCcRef().getName()
    }

    if (expr.getExprString() != null) {
      return getScalaCode(expr.getExprString())
    }

    if (expr.isQ4times()) {
      return "??"
    }

    if (expr.getTestletRef() != null) {
      return getScalaCode(expr.getTestletRef())
    }

    if (expr.getPropertyPresentRef() != null) {
      return getScalaCode(expr.getPropertyPresentRef())
    }

    if (expr.getBooleanEvalRef() != null) {
      return getScalaCode(expr.getBooleanEvalRef())
    }

    // If no reference is set and the expression is none of these six subtypes, the match throws a
    // MatchError.
    return expr match {
      case ternaryExpr: TernaryExpr => getScalaCode(ternaryExpr)
      case equiExpr: EquiExpr => getScalaCode(equiExpr)
      case impliExpr: ImpliExpr => getScalaCode(impliExpr)
      case orExpr: OrExpr => getScalaCode(orExpr)
      case andExpr: AndExpr => getScalaCode(andExpr)
      case negativeExpr: NegativeExpr => getScalaCode(negativeExpr)
    }
  }

  private def getScalaCode(ternaryExpr :TernaryExpr) : String = {
    val conditionCode = new DomainExprGenerator(ternaryExpr.getCondition()).getScalaCode
    val trueCode = new DomainExprGenerator(ternaryExpr.getIfTrue()).getScalaCode
    val falseCode = new DomainExprGenerator(ternaryExpr.getIfFalse()).getScalaCode

    // With condition a, true branch b and false branch c, this gives "(if(a) {b} else {c})".
    s"(if($conditionCode) {$trueCode} else {$falseCode})"
  }

  private def getScalaCode(equiExpr: EquiExpr): String = {
    val leftCode = new DomainExprGenerator(equiExpr.getLeft()).getScalaCode
    val rightCode = new DomainExprGenerator(equiExpr.getRight()).getScalaCode

    // This is equivalence: when left holds, the result is right, otherwise it is the negation of
    // right, so it is true exactly when both sides agree.
    s"(if($leftCode) {$rightCode} else {!($rightCode)})"
  }

  private def getScalaCode(impliExpr: ImpliExpr): String = {
    val leftCode = new DomainExprGenerator(impliExpr.getLeft()).getScalaCode
    val rightCode = new DomainExprGenerator(impliExpr.getRight()).getScalaCode

    // This is implication: it is false only when left is true and right is false.
    s"(if($leftCode) {$rightCode} else true)"
  }

  private def getScalaCode(orExpr: OrExpr): String = {
    val leftCode = new DomainExprGenerator(orExpr.getLeft()).getScalaCode
    val rightCode = new DomainExprGenerator(orExpr.getRight()).getScalaCode

    s"($leftCode|| $rightCode)"
  }

  private def getScalaCode(andExpr: AndExpr): String = {
    val leftCode = new DomainExprGenerator(andExpr.getLeft()).getScalaCode
    val rightCode = new DomainExprGenerator(andExpr.getRight()).getScalaCode

    s"($leftCode &amp;&amp; $rightCode)"
  }

  private def getScalaCode(negativeExpr: NegativeExpr): String = {
    val code = new DomainExprGenerator(negativeExpr.getExpr()).getScalaCode
    s"(!($code))"
  }

  private def getScalaCode(propertyPresentRef: PropertyPresentRef): String = {
    // An inref takes precedence over an outref, and a letref is used only when neither is set.
    val ret = if (propertyPresentRef.getInref() != null) {
      s"(input.${propertyPresentRef.getInref().getName()}.present)"
    } else {
      if (propertyPresentRef.getOutref() != null) {
        s"(output.${propertyPresentRef.getOutref().getName()}.present)"
      } else {
        s"(${propertyPresentRef.getLetref().getName()}.present)"
      }
    }
    Utils.normalize(ret)
  }

  private def getScalaCode(booleanEvalRef:BooleanEvalRef): String = {
    // The variable's type decides the test: question types are read through isDefined and get, and
    // other types are compared against a boxed Boolean constant.
    val (name, isQ) = if (booleanEvalRef.getInref() != null) {
      (s"input.${booleanEvalRef.getInref().getName()}", booleanEvalRef.getInref().getType().isQuestion())
    } else {
      if (booleanEvalRef.getOutref() != null) {
        (s"output.${booleanEvalRef.getOutref().getName()}", booleanEvalRef.getOutref().getType().isQuestion())
      } else {
        (booleanEvalRef.getLetref().getName(), booleanEvalRef.getLetref().getType().isQuestion())
      }
    }
    val isT = booleanEvalRef.isT()

    // For example, a question-typed inref x with isT set gives "(input.x.isDefined) &&
    // (input.x.get == true)".
    val ret = (isQ, isT) match {
      case (true, true) => s"($name.isDefined) && ($name.get == true)"
      case (true, false) => s"($name.isDefined) && ($name.get == false)"
      case (false, true) => s"($name == java.lang.Boolean.TRUE)"
      case (false, false) => s"($name == java.lang.Boolean.FALSE)"
    }

    Utils.normalize(ret)
  }

  private def getScalaCode(testletRef: TestletRef): String = {
    import scala.collection.JavaConverters._

    def getRefName(param: LetActualParam) = {
      if (param.getInref() != null) {
        s"input.${param.getInref().getName()}"
      } else {
        if (param.getOutref() != null) {
          s"output.${param.getOutref().getName()}"
        } else {
          param.getLetref().getName()
        }
      }
    }

    var param = ""
    // Without a parameter list, no parentheses are added, so the funclet is emitted as a bare
    // member access.
    if (testletRef.getParamList() != null) {
      param = "(" + testletRef.getParamList().getList().asScala.map(it => {
        // A bracketed expression overrides the reference. The D flag is checked before L, so a
        // parameter with both flags gets ".get" and is not wrapped in Option.
        if (it.getBk() != null) {
          Utils.trimBkExpr(it.getBk())
        } else {
          if (it.isD()) {
            getRefName(it) + ".get"
          } else {
            if (it.isL()) {
              "Option(" + getRefName(it) + ")"
            } else {
              getRefName(it)
            }
          }
        }
      }).mkString(",") + ")"
    }

    // For example, domain d, funclet f and one plain input a give "domainLogicRef.d.f(input.a)".
    s"domainLogicRef.${testletRef.getDomainRef().getName()}.${testletRef.getFunclet().getName()}$param"
  }

  private def getScalaCode(expr: String): String = {
    s"{${Utils.trimBkExpr(expr)}}"
  }
}
