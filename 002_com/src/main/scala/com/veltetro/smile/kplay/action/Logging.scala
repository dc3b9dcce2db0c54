/*
 * Wraps a Play action so each request is timed, written to an access log and published as a
 * message once its result settles. A successful result is logged according to its type, and a
 * failure is published as an exception record. The caller gets the original result with an
 * elapsed-time header added, and the logging runs in callbacks, so it does not delay the response.
 */
package com.veltetro.smile.kplay.action

import com.veltetro.Smile
import com.veltetro.smile._
import play.api.mvc._
import play.api.routing.Router.Attrs

import scala.concurrent.{ExecutionContext, Future}
import scala.concurrent.ExecutionContext.Implicits.global
import scala.util.{Failure, Success}

case class Logging[A](action: play.api.mvc.Action[A]) extends play.api.mvc.Action[A] {

  def executionContext: ExecutionContext = Smile.actorSystem.akkaActorSystem.dispatcher

  /**
   * Looked up on first use, then reused for every request this instance handles.
   */
  lazy val accessLogSpi: AccessLogSpi = Smile.grab[AccessLogSpi]

  def apply(request: Request[A]): Future[Result] = {
    val startTime = System.nanoTime
    val receivedAt = Smile.grab[TimeService].now
    // Calling .get throws if no handler definition is attached, and that happens before the action
    // runs.
    val handlerDef = request.attrs.get(Attrs.HandlerDef).get
    val actionName = s"${handlerDef.controller}.${handlerDef.method}"
    val future =
      try {
        // A synchronous throw becomes a failed future, so it reaches the same Failure branch as
        // asynchronous errors.
        action(request)
      } catch {
        case t: Throwable => Future.failed(t)
      }
    val ret = future

    ret.onComplete {
      case Success(r) =>
        r match {
          case smileResult: SmileResult =>
            val endTime = System.nanoTime
            val requestTime = endTime - startTime
            // For status 400 and up, the whole body is read as text for the log. If reading it
            // fails, the stack trace is logged instead and nothing is published.
            if (smileResult.header.status > 399) {
              // error responses carry their body as context for the log
              smileResult.body.consumeData(Smile.actorSystem.materializer).map(_.utf8String).onComplete {
                case Success(contextString) =>
                  accessLogSpi.log(request.id, actionName, smileResult.inputMap, requestTime, smileResult.header.status, request, contextString.option)
                  Smile.grab[AsyncService].publish(WebRequestMessage(request.id, request.method, request.path, handlerDef.controller, handlerDef.method,
                    smileResult.inputMap.toString, receivedAt, requestTime, smileResult.header.status, contextString.option))
                case Failure(e) =>
                  accessLogSpi.log(request.id, actionName, smileResult.inputMap, requestTime, smileResult.header.status, request, e.stackTraceString.option)
              }
            } else {
              accessLogSpi.log(request.id, actionName, smileResult.inputMap, requestTime, smileResult.header.status, request)
              Smile.grab[AsyncService].publish(WebRequestMessage(request.id, request.method, request.path, handlerDef.controller, handlerDef.method,
                smileResult.inputMap.toString, receivedAt, requestTime, smileResult.header.status, None))
            }
          // A plain result has no input map, so an empty map and an empty string are recorded.
          case aResult: Result =>
            val endTime = System.nanoTime
            val requestTime = endTime - startTime
            accessLogSpi.log(request.id, actionName, Map(), requestTime, aResult.header.status, request)
            Smile.grab[AsyncService].publish(WebRequestMessage(request.id, request.method, request.path, handlerDef.controller, handlerDef.method,
              "", receivedAt, requestTime, aResult.header.status))
        }
      case Failure(t: Throwable) =>
        // Only the first value of each query parameter is kept, and a key with no values maps to
        // an empty string.
        val webRequest = WebRequestException(request.id, request.method, request.path, handlerDef.controller, handlerDef.method,
          request.queryString.mapValues(_.headOption.getOrElse("")), request.body.toString, request.headers.toSimpleMap, receivedAt, t)
        Smile.grab[AsyncService].publish(webRequest)
    }

    // expose the processing time in microseconds
    ret.map(_.withHeaders("Request-Time-Micro-Sec" -> ((System.nanoTime - startTime) / 1000).toString))
  }

  lazy val parser = action.parser
}
