/*
 * Turns an Action into Play actions in four forms: sync or async, plain or multipart. Each form
 * builds the total input map and runs checkAuthAuth. On success it calls the user function through
 * execute or executeFuture, which run the action interceptors first and turn known exceptions into
 * responses. Every outcome, including auth failures, is wrapped in a SmileResult carrying the
 * input map, and each Play action is wrapped in Logging.
 */
package com.veltetro.smile.kplay.action

import com.veltetro.smile._
import com.veltetro.smile.domain.command._
import com.veltetro.smile.web._
import play.api.libs.Files.TemporaryFile
import play.api.mvc.{AnyContent, MultipartFormData, Request, RequestHeader, Result, Results}

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future
import scala.util.Try

/**
 * extraInput is merged over the request fields for every request built here.
 */
class ActionBuilder[T <: ActionTypes](action: Action[T], playActionBuilder : play.api.mvc.ActionBuilder[Request, AnyContent], extraInput : Map[String, String] = Map()) {
  final def requestToResult(f: Request[T#Pre] => Result): play.api.mvc.Action[AnyContent] =
    new Logging(playActionBuilder(playActionBuilder.parser) {
      request =>
        val totalInputMap = action.createTotalInputMap(request, extraInput)
        action.checkAuthAuth(request, totalInputMap) match {
          case Left(result) =>
            new SmileResult(result, totalInputMap)
          case Right(pre) =>
            // request.map swaps the body for pre, so the handler receives the validated input as
            // its body. f is passed by name, so it runs inside execute's Try and is skipped when
            // an interceptor answers.
            val handlerResult = execute(f(request.map(x => pre)), request, pre.input)
            new SmileResult(handlerResult, totalInputMap)
        }
    })

  final def requestMPFDToResult(f: (Request[MultipartFormData[TemporaryFile]], T#Pre) => Result): play.api.mvc.Action[AnyContent] =
    new Logging(playActionBuilder(playActionBuilder.parser) {
      request =>
        val totalInputMap = action.createTotalInputMap(request, extraInput)
        action.checkAuthAuth(request, totalInputMap) match {
          case Left(result) =>
            new SmileResult(result, totalInputMap)
          case Right(pre) =>
            // Auth and input checks run before this body check, so a valid non-multipart request
            // still gets 400 here.
            request.body.asMultipartFormData match {
              case None => new SmileResult(Results.BadRequest("Expecting only multipart form data request"), totalInputMap)
              case Some(_) =>
                val newRequest = request.map { r =>
                  r.asMultipartFormData.get
                }
                val handlerResult = execute(f(newRequest, pre), newRequest, pre.input)
                new SmileResult(handlerResult, totalInputMap)
            }
        }
    })

  final def asyncRequestToResult(f: Request[T#Pre] => Future[Result]): play.api.mvc.Action[AnyContent] =
    new Logging(playActionBuilder.async(playActionBuilder.parser) {
      request =>
        val totalInputMap = action.createTotalInputMap(request, extraInput)
        action.checkAuthAuth(request, totalInputMap) match {
          case Left(result) =>
            // An auth or input failure is returned as an already completed Future.
            Future.successful(new SmileResult(result, totalInputMap))
          case Right(pre) =>
            executeFuture(f(request.map(x => pre)), request, pre.input).map(r => new SmileResult(r, totalInputMap))
        }
    })

  final def asyncRequestMPFDToResult(f: (Request[MultipartFormData[TemporaryFile]], T#Pre) => Future[Result]): play.api.mvc.Action[AnyContent] =
    new Logging(playActionBuilder.async(playActionBuilder.parser) {
      request =>
        val totalInputMap = action.createTotalInputMap(request, extraInput)
        action.checkAuthAuth(request, totalInputMap) match {
          case Left(result) =>
            Future.successful(new SmileResult(result, totalInputMap))
          case Right(pre) =>
            request.body.asMultipartFormData match {
              case None =>
                Future.successful(new SmileResult(Results.BadRequest("Expecting only multipart form data request"), totalInputMap))
              case Some(_) =>
                val newRequest = request.map { r =>
                  r.asMultipartFormData.get
                }
                executeFuture(f(newRequest, pre), newRequest, pre.input).map(r => new SmileResult(r, totalInputMap))
            }
        }
    })

  /**
   * Interceptors run first, and a Some result means r is never evaluated. CommandRequireException
   * and WebRequireException go through clientErrorsToResult, and CommandTimeoutException gives
   * 504. WebExceptionWithStatus returns its carried result, and any other Exception is logged and
   * gives 500.
   */
  private def execute(r: => Result, rh : RequestHeader, actionInput : ActionInput) = {
    Try {
      action.executeActionInterceptor(actionInput, rh).getOrElse(r)
    }.recover {
      case rpe: CommandRequireException => action.clientErrorsToResult(WebResponseHelper.clientError(rpe.map))
      case rte: CommandTimeoutException => Results.GatewayTimeout(ServerTimeout(rte.timeoutInMills).toJson)
      case be: WebRequireException => action.clientErrorsToResult(WebResponseHelper.clientError(be.map))
      case we: WebExceptionWithStatus => we.result
      case e: Exception =>
        appLogger.error("Internal Server Error", e)
        exceptionLogger.error("Internal Server Error", e)
        Results.InternalServerError(ServerError(e.getMessage).toJson)
    }.get
  }

  private def executeFuture(r: => Future[Result], rh : RequestHeader, actionInput : ActionInput) = {
    // An interceptor result is wrapped in a completed Future and r is not evaluated.
    action.executeActionInterceptor(actionInput, rh).map(result => Future.successful(result)).getOrElse {
      Try {
        // recover handles failures of the Future itself, using the global execution context
        // imported above.
        r recover {
          case rpe: CommandRequireException => action.clientErrorsToResult(WebResponseHelper.clientError(rpe.map))
          case rte: CommandTimeoutException => Results.GatewayTimeout(ServerTimeout(rte.timeoutInMills).toJson)
          case be: WebRequireException => action.clientErrorsToResult(WebResponseHelper.clientError(be.map))
          case we: WebExceptionWithStatus => we.result
          case e: Exception =>
            appLogger.error("Internal Server Error", e)
            exceptionLogger.error("Internal Server Error", e)
            Results.InternalServerError(ServerError(e.getMessage).toJson)
        }
      }.recover {
        case rpe: CommandRequireException => Future.successful(action.clientErrorsToResult(WebResponseHelper.clientError(rpe.map)))
        case rte: CommandTimeoutException => Future.successful(Results.GatewayTimeout(ServerTimeout(rte.timeoutInMills).toJson))
        case be: WebRequireException => Future.successful(action.clientErrorsToResult(WebResponseHelper.clientError(be.map)))
        case we: WebExceptionWithStatus => Future.successful(we.result)
        case e: Exception =>
          appLogger.error("Internal Server Error", e)
          exceptionLogger.error("Internal Server Error", e)
          Future.successful(Results.InternalServerError(ServerError(e.getMessage).toJson))
      }.get
    }
  }
}
