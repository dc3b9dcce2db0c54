/*
 * Turns a D_Expr tree into a string of Scala source code. generate delegates to the parameterless
 * getScalaCode, which picks the first non-null reference field of the node in a fixed order, or
 * else dispatches on the node's subtype. Compound nodes recurse by building a new generator for
 * each child and wrapping the child code in parentheses. Testlet references become member calls on
 * domainLogicRef or queryLogicRef, input references get an "input." prefix, and raw expression
 * strings are trimmed by Utils and put in braces.
 */
package com.veltetro.relax.xml

import com.veltetro.kplay.kplay._

import scala.collection.JavaConverters._

/**
 * Each instance renders exactly one node, given as expr; child nodes get their own instances.
 */
class PlayDExprGenerator(expr : D_Expr)
{
    def generate () : String = getScalaCode

    /**
     * The checks run in priority order: a node with a CcRef yields only that name, even if other
     * fields are also set, and a Q4times node yields "??". If no reference field is set and the
     * node is none of the six subtypes below, the match throws a MatchError.
     */
    private def getScalaCode : String =
    {
        if(expr.getCcRef != null)
        {
            expr.getCcRef.getName
        }
        else if (expr.getExprString != null)
        {
            getScalaCode(expr.getExprString)
        }
        else if(expr.isQ4times) "??"
        else if (expr.getTestletRef != null)
        {
            getScalaCode(expr.getTestletRef)
        }
        else if (expr.getQTestletRef != null)
        {
            getScalaCode(expr.getQTestletRef)
        }
        else if (expr.getPropertyPresentRef != null)
        {
            getScalaCode(expr.getPropertyPresentRef)
        }
        else if (expr.getBooleanEvalRef != null)
        {
            getScalaCode(expr.getBooleanEvalRef)
        }
        else expr match
        {
            case d : D_TernaryExpr => getScalaCode(d)
            case d : D_EquiExpr => getScalaCode(d)
            case d : D_ImpliExpr => getScalaCode(d)
            case d : D_OrExpr => getScalaCode(d)
            case d : D_AndExpr => getScalaCode(d)
            case d : D_NegativeExpr => getScalaCode(d)
        }
    }

    /**
     * With condition a and branches b and c, the output is "(if(a) {b} else {c})".
     */
    private def getScalaCode(ternaryExpr: D_TernaryExpr) : String =
    {
        val conditionCode = new PlayDExprGenerator(ternaryExpr.getCondition).getScalaCode
        val trueCode = new PlayDExprGenerator(ternaryExpr.getIfTrue).getScalaCode
        val falseCode = new PlayDExprGenerator(ternaryExpr.getIfFalse).getScalaCode
        s"(if($conditionCode) {$trueCode} else {$falseCode})"
    }

    /**
     * Equivalence is written as a conditional: if left holds, the result is right, otherwise its
     * negation. So with left false and right false the emitted code evaluates !(false), which is
     * true.
     */
    private def getScalaCode(equiExpr : D_EquiExpr) : String =
    {
        val leftCode = new PlayDExprGenerator(equiExpr.getLeft).getScalaCode
        val rightCode = new PlayDExprGenerator(equiExpr.getRight).getScalaCode
        s"(if($leftCode) {$rightCode} else {!($rightCode)})"
    }

    /**
     * Implication yields true whenever left is false, and right is evaluated only when left holds.
     */
    private  def getScalaCode(impliExpr: D_ImpliExpr) : String =
    {
        val leftCode = new PlayDExprGenerator(impliExpr.getLeft).getScalaCode
        val rightCode = new PlayDExprGenerator(impliExpr.getRight).getScalaCode
        s"(if($leftCode) {$rightCode} else true)"
    }

    private def getScalaCode(orExpr : D_OrExpr) : String =
    {
        val leftCode = new PlayDExprGenerator(orExpr.getLeft).getScalaCode
        val rightCode = new PlayDExprGenerator(orExpr.getRight).getScalaCode
        s"($leftCode|| $rightCode)"
    }

    private def getScalaCode(andExpr : D_AndExpr) : String =
    {
        val leftCode = new PlayDExprGenerator(andExpr.getLeft).getScalaCode
        val rightCode = new PlayDExprGenerator(andExpr.getRight).getScalaCode
        s"($leftCode &amp;&amp; $rightCode)"
    }

    private def getScalaCode(negativeExpr: D_NegativeExpr) : String =
    {
        val code = new PlayDExprGenerator(negativeExpr.getExpr).getScalaCode
        s"(!($code))"
    }

    /**
     * Without a param list no parentheses are emitted, e.g. "domainLogicRef.dom.f". With one, each
     * actual param is rendered by the first case that matches: a Bk expression is passed as
     * trimmed text, an isD param is unwrapped with .get, an isL param is wrapped in Option(...),
     * and any other param is passed by name.
     */
    private def getScalaCode(testletRef: D_TestletRef) : String =
    {
        // An input reference is taken from the generated code's input value; otherwise the let
        // reference name is used as is.
        def getRefName(param : D_LetActualParam) : String =
        {
            if(param.getInref != null) s"input.${param.getInref.getName}" else param.getLetref.getName
        }

        val domainRef = testletRef.getDomainRef.getName
        val funcletName = testletRef.getFunclet.getName
        var param = ""
        if (testletRef.getParamList != null)
        {
            param = "(" +
                    testletRef.getParamList.getList.asScala.map {
                        case p if p.getBk != null => Utils.trimBkExpr(p.getBk)
                        case p if p.isD => s"${getRefName(p)}.get"
                        case p if p.isL => s"Option(${getRefName(p)})"
                        case p => getRefName(p)
                    }.mkString(",") +
                    ")"
        }
        s"domainLogicRef.$domainRef.$funcletName$param"
    }


    /**
     * This mirrors the D_TestletRef version, with the same param rendering, but the call targets
     * queryLogicRef.
     */
    private def getScalaCode(testletRef: Q_TestletRef) : String =
    {
        def getRefName(param : D_LetActualParam) : String =
        {
            if(param.getInref != null) s"input.${param.getInref.getName}" else param.getLetref.getName
        }

        val domainRef = testletRef.getDomainRef.getName
        val funcletName = testletRef.getFunclet.getName
        var param = ""
        if (testletRef.getParamList != null)
        {
            param = "(" +
                    testletRef.getParamList.getList.asScala.map {
                        case p if p.getBk != null => Utils.trimBkExpr(p.getBk)
                        case p if p.isD => s"${getRefName(p)}.get"
                        case p if p.isL => s"Option(${getRefName(p)})"
                        case p => getRefName(p)
                    }.mkString(",") +
                    ")"
        }
        s"queryLogicRef.$domainRef.$funcletName$param"
    }

    private def getScalaCode(propertyPresentRef : D_PropertyPresentRef) : String =
    {
        val ret =
            if(propertyPresentRef.getInref != null) s"(input.${propertyPresentRef.getInref.getName}.present)"
            else s"(${propertyPresentRef.getLetref.getName}.present)"
        Utils.normalize(ret)
    }

    /**
     * For a question-typed let ref x with isT set, the text is "(x.isDefined) && (x.get == true)"
     * before normalize. A plain ref y without isT gives "(y == java.lang.Boolean.FALSE)".
     */
    private def getScalaCode(booleanEvalRef: D_BooleanEvalRef) : String =
    {
        val (name , isQ) =
            if(booleanEvalRef.getInref != null) (s"input.${booleanEvalRef.getInref.getName}" , booleanEvalRef.getInref.getType.isQuestion)
            else (booleanEvalRef.getLetref.getName , booleanEvalRef.getLetref.getType.isQuestion)
        val isT = booleanEvalRef.isT
        // question-typed refs are Options, the others plain java.lang.Boolean values
        val ret =
            if (isQ && isT) "(" + name + ".isDefined) && (" + name + ".get == true)"
            else if (isQ && !isT) "(" + name + ".isDefined) && (" + name + ".get == false)"
            else if(!isQ && isT) "("+name + " == java.lang.Boolean.TRUE)"
            else  "("+name + " == java.lang.Boolean.FALSE)"
        Utils.normalize(ret)
    }

    /**
     * The trimmed text is wrapped in braces, so it is embedded as a block expression.
     */
    private def getScalaCode(expr : String) : String = "{" + Utils.trimBkExpr(expr) + "}"
}
