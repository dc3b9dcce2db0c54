package com.veltetro.relax.util

import sbt._
import java.io.File

/** Helper class to generate sections of client side(generated scala) code */
object ClientCodeGenHelper {
  /** divides files contents in 3 parts - content till 'startToken', between start and end token and after end Token.
   * Tokens can occur anywhere in the line with only whitespace characters preceding. */
  def divide(file: File, startToken: String, endToken: String): (List[String], List[String], List[String]) = {
    val source = scala.io.Source.fromFile(file)
    val fileContent = try source.getLines.mkString("\n") finally source.close()
    divide(fileContent, startToken, endToken, file.getAbsolutePath)
  }

  /** divides whole in 3 parts - content till 'startToken', between start and end token and after end Token.
   * last parameter is used for error reporting only.  assumes content has newlines with \n */
  def divide(content: String, startToken: String, endToken: String, fileName: String): (List[String], List[String], List[String]) = {
    val fileLines = (content split '\n').toList
    // A line counts as the start token only if the token begins its trimmed text. Only the first
    // such line is used.
    val startTokenPair = fileLines.zipWithIndex.find(pair => pair._1.trim.startsWith(startToken))
    // A line counts as the end token only if the token ends its trimmed text. It may be a
    // different line from the start line.
    val endTokenPair = fileLines.zipWithIndex.find(pair => pair._1.trim.endsWith(endToken))
    (startTokenPair, endTokenPair) match {
      // s == e covers a single line that both starts with the start token and ends with the end
      // token.
      case (Some((_, s)), Some((_, e))) if s >= e => throw new RuntimeException("end token '" + endToken + "' before start token '" + startToken + "' in file: " + fileName)
      case (None, None) => throw new RuntimeException("start token '" + startToken + "' and end token '" + endToken + "' missing in file: " + fileName)
      case (None, _) => throw new RuntimeException("start token '" + startToken + "' missing in file: " + fileName)
      case (_, None) => throw new RuntimeException("end token '" + endToken + " missing in file: " + fileName)
      case _ => //ok
    }
    // Same predicate as the start search, so firstPart.size equals the start index. Lines [a,
    // START, b, END, c] give ([a], [b], [c]).
    val firstPart = fileLines.takeWhile(line => !line.trim.startsWith(startToken))
    //drop 1 for the start token line itself
    val secondPart = fileLines.drop(firstPart.size + 1).takeWhile(line => !line.trim.endsWith(endToken))
    //drop 1 for the end token line itself
    val thirdPart = fileLines.drop(firstPart.size + 1 + secondPart.size + 1)
    (firstPart, secondPart, thirdPart)
  }

  /** writes a file from 5 parts */
  def write(file: File, startPart: List[String], startTokenLine: String, middlePart: List[String], endTokenLine: String, endPart: List[String]): Unit = {
    // Reinserting the token lines makes divide followed by write reproduce the file. No trailing
    // newline is added.
    val lines = startPart ++ List(startTokenLine) ++ middlePart ++ List(endTokenLine) ++ endPart
    val content = lines mkString("\n")
    IO.write(file, content)
  }

  /** writes a file from N parts */
  def write(file: File, first: String, rest: String*): Unit = {
    val lines = first :: List(rest : _*)
    val content = lines mkString("\n")
    IO.write(file, content)
  }
}
