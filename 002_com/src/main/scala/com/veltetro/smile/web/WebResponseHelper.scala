/*
 * Turns an HTTP status code and JSON body into a WebResponse, and builds WebResponses for field
 * errors and access refusals. createWebResponse returns None for any status not listed and for
 * non-fatal parse failures.
 */
package com.veltetro.smile.web

import scala.util.control.NonFatal

object WebResponseHelper {

  def createWebResponse(status: Int, body: String): Option[WebResponse] = try {
    status match {
      case 200 => Some(OkOutput(body))
      // For 400 and 412 the body is a bare JSON array, so it is wrapped as the "list" field before
      // parsing.
      case 400 => Some(ClientExceptions.fromJsonUnsafe(s"""{"list" : ${body} }"""))
      case 401 => Some(Unauthorized.fromJsonUnsafe(body))
      case 403 => Some(Forbidden.fromJsonUnsafe(body))
      case 412 => Some(ClientErrors.fromJsonUnsafe(s"""{"list" : ${body} }"""))
      case 500 => Some(ServerError.fromJsonUnsafe(body))
      case 502 => Some(ServerTimeout.fromJsonUnsafe(body))
      case _ => None
    }
  }
  catch {
    case NonFatal(e) => None
  }

  def clientException(typeErrorMap: Map[String, String]): WebResponse = {
    // Each map key becomes the field and its value the message.
    val l1: List[ClientException] = typeErrorMap.map(x => ClientException(x._1, Some(x._2))).toList
    // strip the "obj." prefix that JSON validation puts in front of field paths
    val p = "obj."
    // "obj.name" becomes "name"; fields without the prefix are kept as they are.
    val l2 = l1.map(x => x.copy(field = if (x.field.startsWith(p)) x.field drop p.length else x.field))
    ClientExceptions(l2)
  }

  def clientError(dataErrorMap: Map[String, String]): ClientErrors = {
    val l1: List[ClientError] = dataErrorMap.map(x => ClientError(x._1, x._2)).toList
    ClientErrors(l1)
  }

  def unauthorized(reason: String): WebResponse = Unauthorized(reason)

  def forbidden(reason: String): WebResponse = Forbidden(reason)

}
