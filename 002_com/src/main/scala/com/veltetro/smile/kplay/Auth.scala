/*
 * Wraps Play actions so they run only after checks done through the AuthSpi service obtained from
 * Smile.grab. Auth checks authentication only. AuthAllowed and AuthNotAllowed also check
 * authorization against a list of names, one passing true and the other false. Failed
 * authentication yields 401 and failed authorization yields 403, each with a JSON body. Setting
 * auth.check to false skips every check.
 */
package com.veltetro.smile.kplay

import com.veltetro.Smile
import com.veltetro.smile.kplay.action.AuthSpi
import com.veltetro.smile.web.WebResponseHelper

import play.api.mvc._
import scala.concurrent.{ExecutionContext, Future}

case class Auth[A](action: Action[A]) extends Action[A] {
  def executionContext: ExecutionContext = Smile.actorSystem.akkaActorSystem.dispatcher

  def apply(request: Request[A]): Future[Result] = {
    // The flag is read on each request, so a config change applies without rebuilding the action.
    // A missing key counts as true, keeping checks on.
    val authCheck = Smile.conf.getBoolean("auth.check").getOrElse(true)
    if (authCheck) {
      val checkAuthentication = Smile.grab[AuthSpi].checkAuthentication(request)
      if (checkAuthentication) {
        action(request)
      } else {
        Future.successful(Results.Unauthorized(WebResponseHelper.unauthorized("authentication.error1").toJson))
      }
    } else {
      action(request)
    }
  }

  /**
   * Uses the wrapped action's body parser, so the request body is parsed as the wrapped action
   * expects.
   */
  override lazy val parser = action.parser
}

class AuthAllowed[A](appId: String, fqActionName: String, allowedList: List[String], action: Action[A]) extends Action[A] {
  def executionContext: ExecutionContext = Smile.actorSystem.akkaActorSystem.dispatcher

  def apply(request: Request[A]): Future[Result] = {
    val authCheck = Smile.conf.getBoolean("auth.check").getOrElse(true)
    if (authCheck) {
      val checkAuthentication = Smile.grab[AuthSpi].checkAuthentication(request)
      if (checkAuthentication) {
        // Authorization is reached only after authentication succeeds, so an anonymous request
        // gets 401 rather than 403.
        val checkAuthorization = Smile.grab[AuthSpi].checkAuthorization(appId, request, fqActionName, true, allowedList)
        if (checkAuthorization) {
          action(request)
        } else {
          Future.successful(Results.Forbidden(WebResponseHelper.forbidden("authorization.error").toJson))
        }
      } else {
        // Each wrapper uses its own message key (error1, error2, error3), which shows which kind
        // rejected the request.
        Future.successful(Results.Unauthorized(WebResponseHelper.unauthorized("authentication.error2").toJson))
      }
    } else {
      action(request)
    }
  }

  override lazy val parser = action.parser
}

object AuthAllowed {
  def apply[A](appId: String, fqActionName: String)(allowed: String, allowedMore: String*)(action: Action[A]) =
    // Keeping the first name apart from the varargs makes the list non-empty, e.g. ("admin",
    // "ops") gives List("admin", "ops").
    new AuthAllowed(appId, fqActionName, allowed :: List(allowedMore: _*), action)
}

class AuthNotAllowed[A](appId: String, fqActionName: String, notAllowedList: List[String], action: Action[A]) extends Action[A] {
  def executionContext: ExecutionContext = Smile.actorSystem.akkaActorSystem.dispatcher

  def apply(request: Request[A]): Future[Result] = {
    val authCheck = Smile.conf.getBoolean("auth.check").getOrElse(true)
    if (authCheck) {
      val checkAuthentication = Smile.grab[AuthSpi].checkAuthentication(request)
      if (checkAuthentication) {
        // Differs from AuthAllowed only in passing false with the not-allowed list.
        val checkAuthorization = Smile.grab[AuthSpi].checkAuthorization(appId, request, fqActionName, false, notAllowedList)
        if (checkAuthorization) {
          action(request)
        } else {
          Future.successful(Results.Forbidden(WebResponseHelper.forbidden("authorization.error").toJson))
        }
      } else {
        Future.successful(Results.Unauthorized(WebResponseHelper.unauthorized("authentication.error3").toJson))
      }
    } else {
      action(request)
    }
  }

  override lazy val parser = action.parser
}

object AuthNotAllowed {
  def apply[A](appId: String, fqActionName: String)(notAllowed: String, notAllowedMore: String*)(action: Action[A]) =
    // Builds the list the same way as AuthAllowed.apply, so it is never empty.
    new AuthNotAllowed(appId, fqActionName, notAllowed :: List(notAllowedMore: _*), action)
}
