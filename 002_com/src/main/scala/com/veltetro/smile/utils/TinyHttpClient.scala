/*
 * Sends blocking GET, POST, PUT and DELETE requests through one Apache HttpClient per instance and
 * returns status, headers and body as a TinyHttpResponse inside a Try. Every request method hands
 * its arguments to execute, which builds the request with per-request timeouts and adds headers,
 * parameters and either form data or a string body. The *AndClose variants make a single call and
 * then close the shared client, so they suit one-shot use. The plain variants leave close() to the
 * caller.
 */
package com.veltetro.smile.utils

import java.net.URI

import com.veltetro.smile.web.WebResponse
import com.veltetro.smile.web.WebResponseHelper._
import org.apache.http.client.entity.UrlEncodedFormEntity
import org.apache.http.client.methods.RequestBuilder
import org.apache.http.entity.StringEntity
import org.apache.http.impl.client.{CloseableHttpClient, HttpClients}
import org.apache.http.message.BasicNameValuePair
import org.apache.http.util.EntityUtils
import org.apache.http.HttpEntity

import scala.collection.JavaConverters._
import scala.util.Try

/**
    Synchronous stupid simple blocking http client.
    It manages connection pool internally, so it should be reused if possible.
    After all work is done, close() method should be called for clean up.

    @param timeoutInMs - connection, socket and connection request timeout.
  */
class TinyHttpClient(timeoutInMs: Int) {

  /**
   * Created once and shared by every request on this instance; its pooled connections are released
   * only by close().
   */
  private val httpclient: CloseableHttpClient = HttpClients.createDefault()

  /**
   * The by-name block runs inside try, so close() follows even if it throws. Because execute reads
   * the body into a string before returning, closing afterwards loses no data.
   */
  private def andClose[T](f: => T): T = try {
    f
  } finally {
    close()
  }

  def postAndClose(url: String,
                   headers: Seq[(String, String)] = Seq(),
                   parameters: Seq[(String, String)] = Seq(),
                   urlEncodedFormDataValues: Seq[(String, String)] = Seq()): Try[TinyHttpResponse] = {

    andClose {
      post(url, headers, parameters, urlEncodedFormDataValues)
    }
  }

  def postWithBodyAndClose(url: String,
                           body:String,
                   headers: Seq[(String, String)] = Seq(),
                   parameters: Seq[(String, String)] = Seq()): Try[TinyHttpResponse] = {

    andClose {
      postWithBody(url, headers, parameters, body)
    }
  }

  /**
    Synchronous post, please call close() after use or use postAndClose.
  */
  def post(url: String,
           headers: Seq[(String, String)] = Seq(),
           parameters: Seq[(String, String)] = Seq(),
           urlEncodedFormDataValues: Seq[(String, String)] = Seq()): Try[TinyHttpResponse] = {
    // A null body tells execute to attach no string entity.
    execute(RequestBuilder.post(), url, headers, parameters, urlEncodedFormDataValues, null)
  }

  /**
    Synchronous post, please call close() after use or use postWithBodyAndClose.
  */
  def postWithBody(url: String,
           headers: Seq[(String, String)] = Seq(),
           parameters: Seq[(String, String)] = Seq(),
           body: String): Try[TinyHttpResponse] = {
    // Empty form values make execute fall through to the string-body branch.
    execute(RequestBuilder.post(), url, headers, parameters, Seq(), body)
  }

  def getAndClose(url: String,
                  headers: Seq[(String, String)] = Seq(),
                  parameters: Seq[(String, String)] = Seq(),
                  urlEncodedFormDataValues: Seq[(String, String)] = Seq()): Try[TinyHttpResponse] = {

    andClose {
      get(url, headers, parameters, urlEncodedFormDataValues)
    }

  }

  /**
    Synchronous get, please call close() after use or use getAndClose.
  */
  def get(url: String,
          headers: Seq[(String, String)] = Seq(),
          parameters: Seq[(String, String)] = Seq(),
          urlEncodedFormDataValues: Seq[(String, String)] = Seq()): Try[TinyHttpResponse] = {
    execute(RequestBuilder.get(), url, headers, parameters, urlEncodedFormDataValues, null)
  }

  def putAndClose(url: String,
                  headers: Seq[(String, String)] = Seq(),
                  parameters: Seq[(String, String)] = Seq(),
                  urlEncodedFormDataValues: Seq[(String, String)] = Seq()): Try[TinyHttpResponse] = {

    andClose {
      put(url, headers, parameters, urlEncodedFormDataValues)
    }

  }

  /**
    Synchronous put, please call close() after use or use putAndClose.
  */
  def put(url: String,
          headers: Seq[(String, String)] = Seq(),
          parameters: Seq[(String, String)] = Seq(),
          urlEncodedFormDataValues: Seq[(String, String)] = Seq()): Try[TinyHttpResponse] = {
    execute(RequestBuilder.put(), url, headers, parameters, urlEncodedFormDataValues, null)
  }

  def deleteAndClose(url: String,
                  headers: Seq[(String, String)] = Seq(),
                  parameters: Seq[(String, String)] = Seq(),
                  urlEncodedFormDataValues: Seq[(String, String)] = Seq()): Try[TinyHttpResponse] = {

    andClose {
      delete(url, headers, parameters, urlEncodedFormDataValues)
    }

  }

  /**
    Synchronous delete, please call close() after use or use deleteAndClose.
  */
  def delete(url: String,
          headers: Seq[(String, String)] = Seq(),
          parameters: Seq[(String, String)] = Seq(),
          urlEncodedFormDataValues: Seq[(String, String)] = Seq()): Try[TinyHttpResponse] = {
    execute(RequestBuilder.delete(), url, headers, parameters, urlEncodedFormDataValues, null)
  }

  def close(): Unit = {
    httpclient.close()
  }

  /**
   * The whole request, from URI parsing to reading the body, runs inside Try, so a bad URL or an
   * I/O error comes back as a Failure instead of being thrown.
   */
  private def execute(requestBuilder: RequestBuilder, url: String, headers: Seq[(String, String)],
              parameters: Seq[(String, String)],
              urlEncodedFormDataValues: Seq[(String, String)], body: String): Try[TinyHttpResponse] = Try {

    // One value sets all three limits. With 5000, each of these can take up to 5 s: waiting for a
    // pooled connection, connecting, and waiting between received packets. It is not a cap on
    // total request time.
    val config = org.apache.http.client.config.RequestConfig.custom()
      .setSocketTimeout(timeoutInMs)
      .setConnectTimeout(timeoutInMs)
      .setConnectionRequestTimeout(timeoutInMs)
      .build()

    requestBuilder
      .setUri(new URI(url))
      .setConfig(config)

    headers.foreach {
      case (name, value) => requestBuilder.addHeader(name, value)
    }

    // With Apache's RequestBuilder, a POST or PUT that has parameters but no entity sends them as
    // a form body; otherwise they go into the query string.
    parameters.foreach {
      case (name, value) => requestBuilder.addParameter(name, value)
    }

    // Form values take precedence. If both form values and body are given, the body is silently
    // dropped.
    if(urlEncodedFormDataValues.nonEmpty) {
      val javaCollection = urlEncodedFormDataValues.map {
        case (name, value) => new BasicNameValuePair(name, value)
      }.asJavaCollection
      requestBuilder.setEntity(new UrlEncodedFormEntity(javaCollection))
    } else if(body != null) {
      // The single-argument StringEntity sends text/plain in ISO-8859-1.
      requestBuilder.setEntity(new StringEntity(body))
    }

    val request = requestBuilder.build()
    val response = httpclient.execute(request)

    // The entity must be consumed before response.close(); closing first would discard the unread
    // body.
    try {
      val entity: HttpEntity = response.getEntity
      // A response without an entity, such as a 204, yields None. Text is decoded with the
      // entity's declared charset, or ISO-8859-1 if none is declared.
      val body = Option(entity).map(e => EntityUtils.toString(e))
      TinyHttpResponse(response.getStatusLine.getStatusCode,
        response.getAllHeaders.map(h => h.getName -> h.getValue).toSeq,
        body)
    } finally {
      response.close()
    }
  }

}

/**
 * Headers are kept in arrival order as a Seq, so repeated names stay separate.
 */
case class TinyHttpResponse(status: Int, headers: Seq[(String, String)], body: Option[String]) {
  /**
   * Gives None when there is no body; otherwise returns whatever createWebResponse builds from the
   * status and body.
   */
  def toWebResponse: Option[WebResponse] = body.flatMap(b => createWebResponse(status, b))
}
