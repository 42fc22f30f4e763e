// Stand-in for the data-lake asset service that DataLakeClient and FileUtils.upload call: an
// in-memory HTTP server on 127.0.0.1 (not the real service; see README).
package com.ibm.spark.ingest.stubs

import java.io.ByteArrayOutputStream

import com.sun.net.httpserver.HttpExchange
import org.json4s._
import org.json4s.jackson.JsonMethods._

import scala.collection.mutable

/**
 * Assets of data lakes, behind one bearer token:
 * POST /{datalakeId} with the asset's JSON metadata creates an asset and answers its asset_id and
 * an upload url (served here, signed, no token needed); PUT to that url stores the bytes;
 * PUT /{datalakeId}/asset/{id} replaces the metadata; POST /{datalakeId}/asset/{id}/complete
 * marks the asset complete.
 */
class DataLakeServer(bearerToken: String) extends LoopbackServer {

  case class Asset(datalakeId: String, metadata: String, content: Array[Byte], completed: Boolean, signature: String)

  private val assets = mutable.Map[String, Asset]()

  def asset(id: String): Option[Asset] = assets.synchronized(assets.get(id))

  private def answer(exchange: HttpExchange, code: Int, body: JValue): Unit = {
    val bytes = compact(render(body)).getBytes("UTF-8")
    exchange.getResponseHeaders.set("Content-Type", "application/json")
    exchange.sendResponseHeaders(code, bytes.length)
    exchange.getResponseBody.write(bytes)
  }

  private def error(exchange: HttpExchange, code: Int, message: String): Unit =
    answer(exchange, code, JObject("error" -> JString(message)))

  private def readBody(exchange: HttpExchange): Array[Byte] = {
    val out = new ByteArrayOutputStream()
    val buffer = new Array[Byte](8192)
    val in = exchange.getRequestBody
    var n = in.read(buffer)
    while (n >= 0) {
      out.write(buffer, 0, n)
      n = in.read(buffer)
    }
    out.toByteArray
  }

  private def assetJson(id: String, asset: Asset): JValue =
    JObject("asset_id" -> JString(id), "datalake_id" -> JString(asset.datalakeId),
      "size" -> JLong(asset.content.length), "completed" -> JBool(asset.completed))

  override protected def serve(exchange: HttpExchange): Unit = assets.synchronized {
    val method = exchange.getRequestMethod
    val segments = exchange.getRequestURI.getPath.split("/").filter(_.nonEmpty).toList
    val query = Option(exchange.getRequestURI.getRawQuery).getOrElse("")

    (method, segments) match {
      // the signed upload url stands for the bearer token
      case ("PUT", List("upload", id)) =>
        assets.get(id) match {
          case Some(asset) if query == s"signature=${asset.signature}" =>
            assets(id) = asset.copy(content = readBody(exchange))
            answer(exchange, 200, assetJson(id, assets(id)))
          case Some(_) => error(exchange, 403, "Signature does not match")
          case None => error(exchange, 404, s"No asset $id")
        }
      case _ if exchange.getRequestHeaders.getFirst("Authorization") != s"Bearer $bearerToken" =>
        error(exchange, 401, "Invalid bearer token")
      case ("POST", List(datalakeId)) =>
        val body = new String(readBody(exchange), "UTF-8")
        parseOpt(body) match {
          case Some(metadata: JObject) =>
            val id = java.util.UUID.randomUUID.toString
            val signature = java.util.UUID.randomUUID.toString.replace("-", "")
            assets(id) = Asset(datalakeId, compact(render(metadata)), Array[Byte](), false, signature)
            answer(exchange, 201, JObject("asset_id" -> JString(id), "url" -> JString(s"$url/upload/$id?signature=$signature")))
          case _ => error(exchange, 400, "Asset metadata must be a JSON object")
        }
      case ("PUT", List(datalakeId, "asset", id)) =>
        (assets.get(id), parseOpt(new String(readBody(exchange), "UTF-8"))) match {
          case (Some(asset), Some(metadata)) if asset.datalakeId == datalakeId =>
            assets(id) = asset.copy(metadata = compact(render(metadata)))
            answer(exchange, 200, assetJson(id, assets(id)))
          case (Some(asset), None) if asset.datalakeId == datalakeId => error(exchange, 400, "Asset metadata must be JSON")
          case _ => error(exchange, 404, s"No asset $id in $datalakeId")
        }
      case ("POST", List(datalakeId, "asset", id, "complete")) =>
        assets.get(id) match {
          case Some(asset) if asset.datalakeId == datalakeId =>
            assets(id) = asset.copy(completed = true)
            answer(exchange, 200, assetJson(id, assets(id)))
          case _ => error(exchange, 404, s"No asset $id in $datalakeId")
        }
      case _ => error(exchange, 405, s"$method is not allowed here")
    }
  }
}
