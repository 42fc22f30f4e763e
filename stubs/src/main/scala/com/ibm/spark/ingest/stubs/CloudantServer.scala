// Stand-in for the Cloudant document database service that CloudantClient calls: an in-memory
// HTTP server on 127.0.0.1 (not the real service; see README).
package com.ibm.spark.ingest.stubs

import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64

import com.sun.net.httpserver.HttpExchange
import org.json4s._
import org.json4s.jackson.JsonMethods._

import scala.collection.mutable

/**
 * Documents with _id and _rev, per database, behind Basic authentication for one account:
 * POST /{db} creates a document, or updates it when the body carries its current _rev;
 * GET /{db}/{id} returns it; HEAD /{db}/{id} gives its revision as a quoted ETag;
 * DELETE /{db}/{id}?rev={rev} removes it. A stale or missing _rev answers 409.
 */
class CloudantServer(username: String, password: String) extends LoopbackServer {

  private val documents = mutable.Map[(String, String), JObject]()
  private val authorization = "Basic " + Base64.getEncoder.encodeToString(s"$username:$password".getBytes("UTF-8"))

  /** The stored document as JSON text. */
  def document(database: String, id: String): Option[String] =
    documents.synchronized(documents.get((database, id))).map(d => compact(render(d)))

  private def revision(doc: JObject, generation: Int): String = {
    val digest = MessageDigest.getInstance("MD5").digest(compact(render(doc)).getBytes("UTF-8"))
    s"$generation-" + digest.map("%02x".format(_)).mkString
  }

  private def generation(rev: String): Int = rev.takeWhile(_ != '-').toInt

  private def stringField(doc: JValue, name: String): Option[String] = doc \ name match {
    case JString(s) => Some(s)
    case _ => None
  }

  private def answer(exchange: HttpExchange, code: Int, body: JValue): Unit = {
    val bytes = compact(render(body)).getBytes("UTF-8")
    exchange.getResponseHeaders.set("Content-Type", "application/json")
    exchange.sendResponseHeaders(code, bytes.length)
    exchange.getResponseBody.write(bytes)
  }

  private def error(exchange: HttpExchange, code: Int, error: String, reason: String): Unit =
    answer(exchange, code, JObject("error" -> JString(error), "reason" -> JString(reason)))

  override protected def serve(exchange: HttpExchange): Unit = documents.synchronized {
    val method = exchange.getRequestMethod
    val segments = exchange.getRequestURI.getPath.split("/").filter(_.nonEmpty).toList
    val query = Option(exchange.getRequestURI.getRawQuery).toList.flatMap(_.split("&")).map { kv =>
      val i = kv.indexOf("=")
      if (i < 0) (kv, "") else (kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"))
    }.toMap

    if (exchange.getRequestHeaders.getFirst("Authorization") != authorization) {
      if (method == "HEAD") exchange.sendResponseHeaders(401, -1)
      else error(exchange, 401, "unauthorized", "Name or password is incorrect.")
    } else (method, segments) match {
      // Any database name is accepted, so a POST to a database that was never created stores the
      // document. Cloudant instead answers 404 not_found for a database that does not exist.
      case ("POST", List(db)) =>
        parseOpt(scala.io.Source.fromInputStream(exchange.getRequestBody, "UTF-8").mkString) match {
          case Some(body: JObject) =>
            val id = stringField(body, "_id").getOrElse(java.util.UUID.randomUUID.toString)
            val current = documents.get((db, id)).flatMap(stringField(_, "_rev"))
            if (current != stringField(body, "_rev")) {
              error(exchange, 409, "conflict", "Document update conflict.")
            } else {
              val fields = body.obj.filterNot(f => f._1 == "_id" || f._1 == "_rev")
              val rev = revision(JObject(fields), current.map(generation).getOrElse(0) + 1)
              documents((db, id)) = JObject(("_id" -> JString(id)) :: ("_rev" -> JString(rev)) :: fields)
              answer(exchange, 201, JObject("ok" -> JBool(true), "id" -> JString(id), "rev" -> JString(rev)))
            }
          case _ => error(exchange, 400, "bad_request", "Request body must be a JSON object")
        }
      case ("GET", db :: id) if id.nonEmpty =>
        documents.get((db, id.mkString("/"))) match {
          case Some(doc) => answer(exchange, 200, doc)
          case None => error(exchange, 404, "not_found", "missing")
        }
      case ("HEAD", db :: id) if id.nonEmpty =>
        documents.get((db, id.mkString("/"))).flatMap(stringField(_, "_rev")) match {
          case Some(rev) =>
            exchange.getResponseHeaders.set("ETag", "\"" + rev + "\"")
            exchange.sendResponseHeaders(200, -1)
          case None => exchange.sendResponseHeaders(404, -1)
        }
      case ("DELETE", db :: id) if id.nonEmpty =>
        val key = (db, id.mkString("/"))
        documents.get(key).flatMap(stringField(_, "_rev")) match {
          case None => error(exchange, 404, "not_found", "missing")
          case Some(rev) if !query.get("rev").contains(rev) => error(exchange, 409, "conflict", "Document update conflict.")
          case Some(rev) =>
            // The document is dropped outright, so a later GET answers reason "missing". Cloudant
            // keeps a deleted tombstone, and its GET answers reason "deleted".
            documents.remove(key)
            val deleted = revision(JObject("_deleted" -> JBool(true)), generation(rev) + 1)
            answer(exchange, 200, JObject("ok" -> JBool(true), "id" -> JString(key._2), "rev" -> JString(deleted)))
        }
      // PUT /{db}/{id} ends here with 405, whereas Cloudant accepts it to create or update a
      // document.
      case _ => error(exchange, 405, "method_not_allowed", s"$method is not allowed here")
    }
  }
}
