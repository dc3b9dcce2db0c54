/*
 * Adds implicit string conversions between separator-delimited, camel-case and dash- or
 * space-split names, plus helpers that treat the string as a file path.
 */
package com.veltetro.relax.predef

import java.io.File

trait StringPredef {

  implicit class RichString(data: String) {
    def underscoreToCap = stringToCap(data, "_")
    def minusToCap = stringToCap(data, "-")

    /**
     * The separator is used as a regex by split, and empty pieces are skipped. A piece is
     * capitalised when its index in the split array is above 0, so "foo_bar" gives "fooBar" and
     * "_bar" also gives "Bar".
     */
    def stringToCap (givenString: String, separator : String): String = {
      val names = givenString.split (separator)

      val newName = new StringBuilder
      for (i <- 0 until names.length if names (i) != "") {
        if (i > 0) {
          val temp = names (i).substring (0, 1).toUpperCase () + names (i).substring (1)
          newName.append (temp)
        }
        else {
          newName.append (names (i))
        }
      }
      newName.toString
    }

    /**
     * An empty string throws StringIndexOutOfBoundsException.
     */
    def smallize = data.charAt (0).toLower.toString + data.substring (1)

    def capToUnderscore = capToString("_")
    def capToMinus = capToString("-")
    def capToSpace = capToString(" ")
    /**
     * The first character is copied as is, and an empty string throws. Only the first digit in the
     * whole string gets a separator because the flag is never reset, so "fooBar12" with "_" gives
     * "foo_bar_12".
     */
    def capToString(separator: String) = {
      val ret = new StringBuilder ()
      ret.append (data.charAt (0))
      var digital = false;
      for (i <- 1 until data.length) {
        val ch = data.charAt (i)
        if (Character.isUpperCase (ch)) {
          ret.append (separator + Character.toLowerCase (ch))
        }
        else if(Character.isDigit(ch) && !digital) {
          digital = true;
          ret.append (separator + ch)
        }
        else {
          ret.append (ch)
        }
      }
      ret.toString
    }

    /**
     * Lowercases first so all-caps input camel-cases, e.g. "FOO_BAR" becomes "fooBar".
     */
    def camelCase = stringToCap(data.toLowerCase, "_")

    def spacifiedName = {
      val text = new StringBuffer()
      val chars = data.toCharArray()

      for ((c, i) <- chars.zipWithIndex) yield {
        // A dash is inserted only at a lower-to-upper boundary and case is kept, so "myHTTPServer"
        // gives "my-HTTPServer".
        if(i != 0 && c.isUpper && chars(i-1).isLower) {
          text.append("-" + c)
        }
        else {
          text.append(c);
        }
      }
      text.toString
    }

    def asFile = new File(data)
    def asFileExists = asFile.exists
  }
}
