package com.veltetro.relax.xml

object Utils {
  /**
   * Xml string normalization
   * Sanitize expression by replacing "<" with "&lt;" and ">" with "&gt;" &, ', "
   */
  def normalize(given: String): String = {
    // & is replaced first; otherwise the & in the entities added after it would be escaped again,
    // e.g. &amp;lt;.
    given.trim.replace("&", "&amp;").replace("<", "&lt;").
      replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;")
  }

  def trimExpr(expr: String, token: String): String = {
    val tokenLength = token.length
    // The token is cut from both ends without checking it is present; "`a<b`" gives "a&lt;b". Null
    // gives "".
    if (expr == null) "" else if (expr.length < 2 * tokenLength) "error in specification :" + expr else Utils.normalize(expr.substring(tokenLength, expr.length - tokenLength))
  }

  /**
   * remove ` from expression
   */
  def trimBkExpr(expr: String): String = Utils.trimExpr(expr, "`")

  /**
   * remove ` from expression and Q3 to ??
   */
  def trimBkExpr(expr: String, q3Times: Boolean): String = if (q3Times) "??" else Utils.trimBkExpr(expr)
  
  def toStringCode(nameList : List[String]) : String = {
    if(nameList.isEmpty) return "\"\""
    
    return nameList.map(propertyAndType => {
      // Each entry must be "name,Type", or the array access throws. Int, Long, Boolean and Double
      // skip the null check.
      val array = propertyAndType.split(",")
      val property = array(0)
      val typeName = array(1)
  
	  if (List("Int", "Long", "Boolean", "Double").contains(typeName)) {
	    "(\"" + property + "=\" + " + property + ".toString) "
	  } else {
	    "(if(" + property + " == null) \"" + property + "=null\"  else \"" + property + "=\" + " + property + ".toString) "
	  }
    }).mkString(" + \",\" + ")
  }

}
