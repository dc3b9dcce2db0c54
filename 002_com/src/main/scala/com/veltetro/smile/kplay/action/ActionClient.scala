/*
 * Sends ActionInput values to an HTTP server, either as form data or as query parameters. The
 * mixin traits turn an input into a target URL and a string map through CommonCode, then pass them
 * to ActionClient. The plain variants create a new TinyHttpClient for each call, using the
 * ConnectConf timeout converted from seconds to milliseconds, and call its AndClose method. The
 * Secured variants reuse the client held in SecuredConnectConf, such as one returned by
 * createSessionViaPost or createSessionViaGet. A failed client Try makes every secured call return
 * that failure without sending anything.
 */
package com.veltetro.smile.kplay.action

import com.veltetro.smile.utils.{TinyHttpClient, TinyHttpResponse}

import scala.util.{Failure, Success, Try}

object ActionClient {
  def post(url: String,
           dataMap: Map[String, String],
           timeoutInSec: Int): Try[TinyHttpResponse] = {
    // The timeout is given in seconds and scaled here, so 30 becomes 30000; each call builds its
    // own client.
    val client = new TinyHttpClient(timeoutInSec * 1000)
    client.postAndClose(url, urlEncodedFormDataValues = dataMap.toSeq)
  }

  /**
   * The caller supplies and keeps the client; this method does not close it, so the same client
   * can serve later session calls.
   */
  def sessionPost(tinyHttpClient: TinyHttpClient,
                  url: String,
                  dataMap: Map[String, String]): Try[TinyHttpResponse] =
    tinyHttpClient.post(url, urlEncodedFormDataValues = dataMap.toSeq)

  /**
   * The map becomes a Seq of pairs, so parameter order follows the Map's iteration order.
   */
  def get(url: String,
          parameters: Map[String, String],
          timeoutInSec: Int): Try[TinyHttpResponse] = {
    val client = new TinyHttpClient(timeoutInSec * 1000)
    client.getAndClose(url, parameters = parameters.toSeq)
  }

  def sessionGet(tinyHttpClient: TinyHttpClient,
                 url: String,
                 parameters: Map[String, String]): Try[TinyHttpResponse] =
    tinyHttpClient.get(url, parameters = parameters.toSeq)

  def put(url: String,
          dataMap: Map[String, String],
          timeoutInSec: Int): Try[TinyHttpResponse] = {
    val client = new TinyHttpClient(timeoutInSec * 1000)
    client.putAndClose(url, urlEncodedFormDataValues = dataMap.toSeq)
  }

  def sessionPut(tinyHttpClient: TinyHttpClient,
                 url: String,
                 dataMap: Map[String, String]): Try[TinyHttpResponse] =
    tinyHttpClient.put(url, urlEncodedFormDataValues = dataMap.toSeq)

  def delete(url: String,
             parameters: Map[String, String],
             timeoutInSec: Int): Try[TinyHttpResponse] = {
    val client = new TinyHttpClient(timeoutInSec * 1000)
    client.deleteAndClose(url, parameters = parameters.toSeq)
  }

  def sessionDelete(tinyHttpClient: TinyHttpClient,
                    url: String,
                    parameters: Map[String, String]): Try[TinyHttpResponse] =
    tinyHttpClient.delete(url, parameters = parameters.toSeq)

  /**
   * Returns the logged-in client itself rather than the login response, so the session methods can
   * reuse it. Only status 200 counts as success; a 302 or 201 yields a Failure whose message
   * includes the status and body.
   */
  def createSessionViaPost(loginUrl: String,
                           dataMap: Map[String, String],
                           timeoutInSec: Int): Try[TinyHttpClient] = {
    val ret = new TinyHttpClient(timeoutInSec * 1000)
    // a login answered with a non-200 status aborts the session creation
    ret.post(loginUrl, urlEncodedFormDataValues = dataMap.toSeq) match {
      case Success(TinyHttpResponse(status, _, body)) =>
        if (status != 200) {
          return Failure(new RuntimeException(s"login error : status :$status" +
            s"body =$body"))
        }
      case Failure(e) => return Failure(e)
    }
    // Both failure branches have already returned, so wrapping the built client always gives a
    // Success.
    Try(ret)
  }
  /**
   * Works the same way as createSessionViaPost, except that the login fields are sent as GET
   * parameters.
   */
  def createSessionViaGet(loginUrl: String,
                          parameters: Map[String, String],
                          timeoutInSec: Int): Try[TinyHttpClient] = {
    val ret = new TinyHttpClient(timeoutInSec * 1000)
    ret.get(loginUrl, parameters = parameters.toSeq) match {
      case Success(TinyHttpResponse(status, _, body)) =>
        if (status != 200) {
          return Failure(new RuntimeException(s"login error : status :$status" +
            s"body =$body"))
        }
      case Failure(e) => return Failure(e)
    }
    Try(ret)
  }
}

/**
 * Timeout is in seconds; get sends a GET with no parameters to serverUrl itself.
 */
case class ConnectConf(serverUrl: String, timeout: Int) {
  def get: Try[TinyHttpResponse] =
    new TinyHttpClient(timeout * 1000).getAndClose(serverUrl,
      Seq(), Seq(), Seq())
}

/**
 * The client is held as a Try so that a failed login can be stored and then returned by each
 * Secured call.
 */
case class SecuredConnectConf(serverUrl: String,
                              timeout: Int,
                              tinyHttpClient: Try[TinyHttpClient])

object CommonCode {
  /**
   * The map comes from the input's JSON. For example, serverUrl "srv" and fragment "items" give
   * "srv/items", and serverUrl "srv/" also gives "srv/items" with no doubled slash.
   */
  def commonCode(serverUrl: String, input: ActionInput):
  (String, Map[String, String]) = {
    val dataMap: Map[String, String] = JsonUtils.fromJsonToMap(input.toJson)
    val url: String = if (serverUrl.endsWith("/")) serverUrl
    else s"$serverUrl/"
    (s"$url${input.routerUrlFragment}", dataMap)
  }
}

trait Postable {
  // The self-type limits mixing to ActionInput subtypes, which supply the toJson and
  // routerUrlFragment that commonCode reads.
  self: ActionInput =>

  def postTo(implicit connectConf: ConnectConf): Try[TinyHttpResponse] = {
    val (url, dataMap) =
      CommonCode.commonCode(connectConf.serverUrl, self)
    ActionClient.post(url, dataMap, connectConf.timeout)
  }
}

trait SecuredPostable {
  self: ActionInput =>

  def postToSecure(implicit connectConf: SecuredConnectConf):
  Try[TinyHttpResponse] = {
    // flatMap returns a Failure session unchanged, and the URL is only built once a client exists.
    connectConf.tinyHttpClient.flatMap {
      httpClient =>
        val (url, dataMap) =
          CommonCode.commonCode(connectConf.serverUrl, self)
        ActionClient.sessionPost(httpClient, url, dataMap)
    }
  }
}

trait Getable {
  self: ActionInput =>

  /**
   * The same JSON-derived map travels as query parameters instead of a form body.
   */
  def getFrom(implicit connectConf: ConnectConf): Try[TinyHttpResponse] = {
    val (url, parameters) =
      CommonCode.commonCode(connectConf.serverUrl, self)
    ActionClient.get(url, parameters, connectConf.timeout)
  }
}
trait SecuredGetable {
  self: ActionInput =>

  def getFromSecure(implicit connectConf: SecuredConnectConf):
  Try[TinyHttpResponse] = {
    connectConf.tinyHttpClient.flatMap {
      httpClient =>
        val (url, parameters) =
          CommonCode.commonCode(connectConf.serverUrl, self)
        ActionClient.sessionGet(httpClient, url, parameters)
    }
  }
}

trait Putable {
  self: ActionInput =>

  def putAt(implicit connectConf: ConnectConf): Try[TinyHttpResponse] = {
    val (url, dataMap) =
      CommonCode.commonCode(connectConf.serverUrl, self)
    ActionClient.put(url, dataMap, connectConf.timeout)
  }
}

trait SecuredPutable {
  self: ActionInput =>

  def putAtSecure(implicit connectConf: SecuredConnectConf):
  Try[TinyHttpResponse] = {
    connectConf.tinyHttpClient.flatMap {
      httpClient =>
        val (url, dataMap) =
          CommonCode.commonCode(connectConf.serverUrl, self)
        ActionClient.sessionPut(httpClient, url, dataMap)
    }
  }
}

trait Deletable {
  self: ActionInput =>

  /**
   * DELETE carries the input's fields as parameters, since no body is sent.
   */
  def deleteIt(implicit connectConf: ConnectConf): Try[TinyHttpResponse] = {
    val (url, parameters) =
      CommonCode.commonCode(connectConf.serverUrl, self)
    ActionClient.delete(url, parameters, connectConf.timeout)
  }
  }

trait SecuredDeletable {
  self: ActionInput =>

  def deleteItSecure(implicit connectConf: SecuredConnectConf):
  Try[TinyHttpResponse] = {
    connectConf.tinyHttpClient.flatMap {
      httpClient =>
        val (url, parameters) =
          CommonCode.commonCode(connectConf.serverUrl, self)
        ActionClient.sessionDelete(httpClient, url, parameters)
    }
  }
}
