/*
 * Talks to a Cloudant (CouchDB) database over HTTP, using basic auth built from the context's
 * Cloudant service credentials. set posts a JSON document to the database, get fetches a document
 * by its "_id", and delete first reads the document's current revision with HEAD and then deletes
 * that revision. Every method logs the response body and returns it parsed as JSON. The base
 * address comes from the cloudant.url system property when it is set, and otherwise from the
 * username as account subdomain.
 */
package com.ibm.spark.ingest.async

import java.util.Base64

import org.apache.log4j.Logger
import org.json4s.JsonDSL._
import org.json4s.JsonAST.JValue
import org.json4s.jackson.JsonMethods._

object CloudantClient {

  val logger = Logger.getLogger(getClass)

  /**
   * System property that replaces the account address, e.g. "http://127.0.0.1:5984".
   */
  val URL_PROPERTY = "cloudant.url"

  private def baseUrl(username: String): String = System.getProperty(URL_PROPERTY, s"https://$username.cloudant.com")

  def set(jValue: JValue, context: AsyncContext): JValue = {
    val cloudantService = context.cloudantService
    val database = cloudantService.database
    val username = cloudantService.username
    val password = cloudantService.password
    // The HTTP Basic credential is Base64 of "username:password" encoded as UTF-8.
    val basic = Base64.getEncoder.encodeToString(s"$username:$password".getBytes("UTF-8"))

    val data = compact(render(jValue))
    // The username is also the account subdomain, unless the URL_PROPERTY names another address.
    val url = s"${baseUrl(username)}/$database"
    val response =
      // A POST to the database URL creates the document under its "_id", or stores a new revision
      // when the body carries the current "_rev".
      scalaj.http.Http(url)
        .postData(data)
        .header("Content-Type", "application/json")
        .header("Accept", "application/json")
        .header("Authorization", s"Basic $basic")
        .asString

    val body = response.body
    logger.info(body)
    parse(body)
  }

  def delete(jValue: JValue, context: AsyncContext): JValue = {
    val cloudantService = context.cloudantService
    val database = cloudantService.database
    val username = cloudantService.username
    val password = cloudantService.password
    val basic = Base64.getEncoder.encodeToString(s"$username:$password".getBytes("UTF-8"))

    // If "_id" is missing or not a string, the cast throws ClassCastException before any request
    // is sent.
    val id = (jValue \ "_id").values.asInstanceOf[String]

    val url1 = s"${baseUrl(username)}/$database/$id"
    val response1 =
      scalaj.http.Http(url1)
        .method("HEAD")
        .header("Content-Type", "application/json")
        .header("Accept", "application/json")
        .header("Authorization", s"Basic $basic")
        .asString

    // CouchDB returns the revision in the ETag header wrapped in double quotes, which is why one
    // character is dropped from each end. If no ETag header is present, for example because the
    // document is missing, Option.get throws NoSuchElementException.
    val rev = response1.headers.get("ETag").get(0).drop(1).dropRight(1)
    logger.info(rev)

    // CouchDB refuses a DELETE unless the current revision is given, so it is passed as the rev
    // query parameter.
    val url2 = s"${baseUrl(username)}/$database/$id?rev=$rev"
    val response2 =
      scalaj.http.Http(url2)
        .method("DELETE")
        .header("Content-Type", "application/json")
        .header("Accept", "application/json")
        .header("Authorization", s"Basic $basic")
        .asString

    val body = response2.body
    logger.info(body)
    parse(body)
  }

  def get(jValue: JValue, context: AsyncContext): JValue = {
    val cloudantService = context.cloudantService
    val database = cloudantService.database
    val username = cloudantService.username
    val password = cloudantService.password
    val basic = Base64.getEncoder.encodeToString(s"$username:$password".getBytes("UTF-8"))

    val id = (jValue \ "_id").values.asInstanceOf[String]
    val url = s"${baseUrl(username)}/$database/$id"
    val response=
      scalaj.http.Http(url)
        .method("GET")
        .header("Content-Type", "application/json")
        .header("Accept", "application/json")
        .header("Authorization", s"Basic $basic")
        .asString

    val body = response.body
    logger.info(body)
    parse(body)
  }
}
