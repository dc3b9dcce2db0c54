/*
 * Defines how a Play request becomes either a validated T#Pre or an error Result. The body (form,
 * multipart or JSON) and the query string are flattened into a string map, unflattened, and merged
 * with extra input. checkAuthAuth then runs the global interceptors and authentication. It next
 * runs the allowed/role and contextual checks, in an order chosen by the action's settings, and
 * calls composeInput to parse and require-check the input. Subclasses supply createInput and
 * createPre. ActionBuilder calls executeActionInterceptor and clientErrorsToResult later.
 */
package com.veltetro.smile.kplay.action

import com.veltetro.Smile._
import com.veltetro.smile._
import com.veltetro.smile.utils.MapUtil
import com.veltetro.smile.web._
import play.api.libs.json.{JsArray, JsError, JsObject, JsResult, JsString, JsSuccess}
import play.api.mvc._

trait Action[T <: ActionTypes] {
  def appId: String

  def fqName: String

  def authenticate: Boolean
  def roleList: List[String]
  def allowed: Option[Boolean]
  def orConnector: Option[Boolean]

  def contextualList: List[String]
  /**
   * When this is None, checkContextual always returns Forbidden, so any path that runs the
   * contextual check rejects every request.
   */
  def contextualRoleResolverClazz: Option[Class[_ <: ContextualRoleResolver[T]]] = None

  def actionAuthorizationSpi: Option[AuthorizationSpi] = None

  /**
   * An action-specific SPI takes precedence over the shared AuthSpi obtained through grab. It is
   * used only for the allowed/role check, not for authentication.
   */
  def authorizationSpi : AuthorizationSpi = actionAuthorizationSpi getOrElse grab[AuthSpi]

  /**
   * Pairs of require key and HTTP status, consulted in list order by clientErrorsToResult.
   */
  def conditionStatusCodeList: List[(String, Int)]

  def globalInterceptorList: List[WebGlobalInterceptor]

  def actionInterceptorList: List[WebActionInterceptor] = List()

  /**
   * Extra input is added after unflattening, so its keys replace same-named request fields and are
   * not unflattened themselves.
   */
  private[action] def createTotalInputMap(request: Request[AnyContent], extraInput: Map[String, String]) = {
    MapUtil.unflatten(getInputMap(request.body, request)) ++ extraInput
  }

  private def executeGlobalInterceptor(rh: RequestHeader): Option[Result] = {
    try {
      // orElse takes its argument by name, so once one interceptor returns Some, the later
      // interceptors are never called.
      globalInterceptorList.foldLeft[Option[Result]](None) { (result, interceptor) =>
        result orElse interceptor.intercept(rh)
      }
    } catch {
      // Any exception from an interceptor is logged to both loggers and becomes a 500 whose
      // ServerError body holds the message.
      case e: Exception =>
        appLogger.error("Internal Server Error while executing global interceptor", e)
        exceptionLogger.error("Internal Server Error", e)
        Results.InternalServerError(ServerError(e.getMessage).toJson).option
    }
  }

  /**
   * Short-circuits like the global variant but also passes the parsed action input; exceptions
   * become a 500.
   */
  private[action] def executeActionInterceptor(actionInput: ActionInput, rh: RequestHeader): Option[Result] = {
    try {
      actionInterceptorList.foldLeft[Option[Result]](None) { (result, interceptor) =>
        result orElse interceptor.intercept(actionInput, rh)
      }
    } catch {
      case e: Exception =>
        appLogger.error("Internal Server Error while executing global interceptor", e)
        exceptionLogger.error("Internal Server Error", e)
        Results.InternalServerError(ServerError(e.getMessage).toJson).option
    }
  }

  private[action] def checkAuthAuth(request: Request[AnyContent], totalInputMap: Map[String, Any]): Either[Result, T#Pre] = {

    // The auth.check config key can switch authentication off globally; when the key is absent it
    // counts as true.
    val needToAuthenticate = authenticate && conf.getBoolean("auth.check").getOrElse(true)

    val noAuth = !needToAuthenticate
    val onlyAuth = needToAuthenticate && allowed.isEmpty && contextualList.isEmpty
    val allowedNotAllowedOnly = needToAuthenticate && allowed.isDefined && contextualList.isEmpty
    val contextualOnly = needToAuthenticate && allowed.isEmpty && contextualList.nonEmpty
    val allowedNotAllowedOrContextual = needToAuthenticate && allowed.isDefined && orConnector.isDefined && orConnector.get && contextualList.nonEmpty
    // The flags cover every combination except one. With allowed set, contextualList non-empty and
    // orConnector None, no flag is true and the final else branch runs.
    val allowedNotAllowedAndContextual = needToAuthenticate && allowed.isDefined && orConnector.isDefined && !orConnector.get && contextualList.nonEmpty

    // Global interceptors run before any auth check, even when authentication is off.
    executeGlobalInterceptor(request) match {
      case Some(r) => Left(r)
      case None =>
        if (noAuth) composeInput(request, totalInputMap)
        else if (onlyAuth) justAuthenticate(request) match {
          case Some(r) => Left(r)
          case None => composeInput(request, totalInputMap)
        }
        else if (allowedNotAllowedOnly) justAuthenticate(request) match {
          case Some(r) => Left(r)
          case None =>
            checkAllowedNotAllowed(request) match {
              case Some(r) => Left(r)
              case None => composeInput(request, totalInputMap)
            }
        }
        else if (contextualOnly) justAuthenticate(request) match {
          case Some(r) => Left(r)
          case None =>
            // Input is composed before the contextual check because the resolver needs the parsed
            // input held in pre.
            composeInput(request, totalInputMap) match {
              case Left(r) => Left(r)
              case Right(pre) =>
                checkContextual(request, pre) match {
                  case Some(r) => Left(r)
                  case None => Right(pre)
                }
            }
        }
        else if (allowedNotAllowedOrContextual) justAuthenticate(request) match {
          case Some(r) => Left(r)
          case None =>
            checkAllowedNotAllowed(request) match {
              // OR semantics: a failed allowed/role check does not reject the request. It falls
              // through to the contextual resolver, whose answer alone decides. A passed check
              // returns the input without any contextual call.
              case Some(_) =>
                composeInput(request, totalInputMap) match {
                  case Left(r) => Left(r)
                  case Right(pre) =>
                    checkContextual(request, pre) match {
                      case Some(r) => Left(r)
                      case None => Right(pre)
                    }
                }
              case None => composeInput(request, totalInputMap)
            }
        }
        else if (allowedNotAllowedAndContextual) justAuthenticate(request) match {
          case Some(r) => Left(r)
          case None =>
            // AND semantics: the allowed/role check must pass first, then the contextual check.
            checkAllowedNotAllowed(request) match {
              case Some(r) => Left(r)
              case None =>
                composeInput(request, totalInputMap) match {
                  case Left(r) => Left(r)
                  case Right(pre) =>
                    checkContextual(request, pre) match {
                      case Some(r) => Left(r)
                      case None => Right(pre)
                    }
                }
            }
        }
        else {
          // Reached only in the allowed set, contextual non-empty, orConnector None case. It
          // applies each configured check and so behaves like the AND branch.
          smileLogger.error("Error in Check Auth Auth: Should not have come here! bug in smile code!!!")
          justAuthenticate(request) match {
            case Some(r) => Left(r)
            case None =>
              (if (allowed.isDefined) checkAllowedNotAllowed(request) else None) match {
                case Some(r) => Left(r)
                case None =>
                  composeInput(request, totalInputMap) match {
                    case Left(r) => Left(r)
                    case Right(pre) =>
                      (if (contextualList.nonEmpty) checkContextual(request, pre) else None) match {
                        case Some(r) => Left(r)
                        case None => Right(pre)
                      }
                  }
              }
          }
        }
    }
  }

  /**
   * Always asks the shared AuthSpi, even when actionAuthorizationSpi is set. A false answer gives
   * 401 with key authentication.error.
   */
  private def justAuthenticate(request: Request[AnyContent]): Option[Result] = {
    if (grab[AuthSpi].checkAuthentication(request))
      None
    else
      Some(Results.Unauthorized(WebResponseHelper.unauthorized("authentication.error").toJson))
  }

  /**
   * Every caller runs this only when allowed is defined, since allowed.get throws on None. A
   * refusal gives 403.
   */
  private def checkAllowedNotAllowed(request: Request[AnyContent]): Option[Result] = {
    if (authorizationSpi.checkAuthorization(appId, request, fqName, allowed.get, roleList))
      None
    else
      Some(Results.Forbidden(WebResponseHelper.forbidden("authorization.error").toJson))
  }

  private def composeInput(request: Request[AnyContent], totalInputMap: Map[String, Any]) : Either[Result, T#Pre] = {
    (createInput(totalInputMap) match {
      case e: JsError =>
        // Each JSON path's messages are joined with commas, so two messages at one path become a
        // single string "m1,m2".
        val typeErrorMap = JsError.toFlatForm(e).map {
          case (k, v) =>
            k -> v.map(e => e.message).mkString(",")
        }.toMap
        Left(WebResponseHelper.clientException(typeErrorMap))
      case JsSuccess(inp, _) =>
        val pre = createPre(request, inp)
        // A non-empty require map from createPre rejects otherwise well-typed input.
        val requireErrorMap = pre.require
        if (requireErrorMap.nonEmpty) {
          Left(WebResponseHelper.clientError(requireErrorMap))
        } else {
          // Valid Action.Pre
          Right(pre)
        }
    }) match {
      // ClientErrors get their status from conditionStatusCodeList. ClientExceptions become 400
      // with their list as JSON, and any other error becomes 400 with its own JSON.
      case Left(ce: ClientErrors) =>
        Left(clientErrorsToResult(ce))
      case Left(ce: ClientExceptions) =>
        import play.api.libs.json._
        Left(Results.BadRequest(Json.toJson(ce.list)))
      case Left(ce) =>
        Left(Results.BadRequest(ce.toJson))
      case Right(pre) => Right(pre)
    }
  }

  private def getInputMap(anyContent: AnyContent, rh: RequestHeader): Map[String, String] = {
    // Only the first body kind present is read, in the order form-urlencoded, multipart fields,
    // JSON. JSON is flattened by JsonUtils into single values.
    val map: Map[String, Seq[String]] =
      if (anyContent.asFormUrlEncoded.isDefined)
        anyContent.asFormUrlEncoded.get
      else if (anyContent.asMultipartFormData.isDefined)
        anyContent.asMultipartFormData.get.asFormUrlEncoded
      else if (anyContent.asJson.isDefined)
        JsonUtils.fromJsonToMap(anyContent.asJson.get).mapValues(Seq(_))
      else
        Map.empty

    (map ++ handleQueryString(rh.queryString)).foldLeft(scala.collection.mutable.Map.newBuilder[String, String]) {
      case (s, (key, values)) =>
        // keys listed as "|key|" in the parse-array header have comma separated values split into an array
        val parseArray = rh.headers.get("parse-array") match {
          case Some(str) => str.contains("|" + key + "|")
          case _ => false
        }

        values.toList match {
          // An empty value list still yields the key: key[0] with an empty value when parse-array
          // names it, otherwise key with an empty value.
          case Nil if parseArray => s += (key + "[0]" -> "")
          case Nil => s += (key -> "")
          case only :: Nil if parseArray =>
            s ++= only.split(',').zipWithIndex.map { case (x, i) => (key + s"[$i]") -> x}
          case only :: Nil if !parseArray => s += (key -> only)
          // Two or more values are always indexed as key[0], key[1], and so on, whether or not
          // parse-array names the key.
          case x => s ++= values.zipWithIndex.map { case (x, i) => (key + s"[$i]") -> x}
        }
    }.result().toMap
  }

  /**
   * A key ending in [] becomes a JsArray flattened by JsonUtils under the name without brackets.
   * Each value starting with { that parses as a JSON object stays an object; anything else becomes
   * a string. Other keys pass through unchanged.
   */
  private def handleQueryString(queryString: Map[String, Seq[String]]): Map[String, Seq[String]] = {
    val ret = scala.collection.mutable.Map[String, Seq[String]]()
    queryString.map { case (key, values) =>
      if (key.endsWith("[]")) {
        val actualKey = key.substring(0, key.indexOf("[]"))
        val actualValue = JsArray(values.map { x =>
          if (x.startsWith("{"))
            scala.util.Try(play.api.libs.json.Json.parse(x)).toOption.collect { case o: JsObject => o }.getOrElse(JsString(x))
          else JsString(x)
        }.toIndexedSeq)
        ret ++= JsonUtils.fromJson(actualKey, actualValue).mapValues(Seq(_))
      } else {
        ret += (key -> values)
      }
    }
    ret.toMap
  }

  private def checkContextual(requestHeader: RequestHeader, pre: T#Pre): Option[Result] = {
    // The resolver instance is obtained with grab for the configured class. It receives the parsed
    // input, cast to T#Input, and the contextualList; a false answer gives 403.
    val succeeded = contextualRoleResolverClazz.isDefined && {
      val crr = grab(contextualRoleResolverClazz.get)
      crr.resolve(requestHeader, pre.input.asInstanceOf[T#Input], contextualList)
    }
    if (succeeded)
      None
    else
      Some(Results.Forbidden(WebResponseHelper.forbidden("authorization.error").toJson))
  }

  def clientErrorsToResult(clientErrors: ClientErrors): Result = {
    val errorList = clientErrors.list
    // Example: list (a,404),(b,409),(c,404) with errors a, b and c gives status 404 and returns
    // only a and c, because only errors whose key maps to the chosen status are kept. With no
    // match, the status is 412 and all errors are returned.
    val (statusCode, eList) = conditionStatusCodeList.find(errorList.map(e => e.require) contains _._1) match {
      case Some(x) =>
        val statusCode = x._2
        val subStatusCodeList = conditionStatusCodeList.filter(y => y._2 == statusCode)
        val subErrorList = errorList.filter(e => subStatusCodeList.map(x => x._1) contains e.require)
        (statusCode, subErrorList)
      case None => (play.api.http.Status.PRECONDITION_FAILED, errorList)
    }

    import play.api.libs.json._
    Results.Status(statusCode)(Json.toJson(eList))
  }

  /**
   * Returning JsError here makes composeInput answer 400 with per-path messages.
   */
  def createInput(data: Map[String, Any]): JsResult[T#Input]

  /**
   * Called only after createInput succeeds; the returned pre's require map decides acceptance.
   */
  def createPre(request: RequestHeader, input: T#Input): T#Pre
}
