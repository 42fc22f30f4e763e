/*
 * Sends the data lake service the HTTP requests that create, update and complete an asset. Each
 * request goes under the context's datalake id and carries its bearer token. createAsset posts a
 * JSON document and returns the new asset id together with a presigned url, both taken from the
 * reply. updateAsset and completeAsset instead read the asset id from the context, so the id must
 * be stored there before either runs. Apart from those two fields, responses are only logged.
 */
package com.ibm.spark.ingest.async

import org.apache.log4j.Logger
import org.json4s._
import org.json4s.jackson.JsonMethods._
import scalaj.http.Http

object DataLakeClient {
  val logger = Logger.getLogger(getClass)

  def createAsset(jValue: JValue, context: AsyncContext): (String, String) = {
    val datalakeId = context.datalakeId
    val url = context.datalakeService.serviceUrl + s"/$datalakeId"
    val data = compact(render(jValue))
    val response = Http(url)
      .postData(data)
      .header("Content-Type", "application/json")
      .header("Accept", "application/json")
      .header("Authorization", "Bearer " + context.datalakeService.bearerToken)
      .asString
    val body = response.body
    logger.info(body)
    // Both fields must be JSON strings; a missing field gives None, and the cast then throws
    // ClassCastException.
    val assetId = (parse(body) \ "asset_id").values.asInstanceOf[String]
    val presigned = (parse(body) \ "url").values.asInstanceOf[String]
    (assetId, presigned)
  }

  def completeAsset(context: AsyncContext): Unit = {
    val assetId = context.assetId
    val datalakeId = context.datalakeId
    val url = context.datalakeService.serviceUrl + s"/$datalakeId/asset/$assetId/complete"
    logger.info(url)
    // The empty body still makes scalaj send a POST, not a GET, to the complete endpoint.
    val response = Http(url)
      .postData("")
      .header("Content-Type", "application/json")
      .header("Accept", "application/json")
      .header("Authorization", "Bearer " + context.datalakeService.bearerToken)
      .asString
    logger.info(response.code)
  }

  def updateAsset(jValue: JValue, context: AsyncContext): Unit = {
    val assetId = context.assetId
    val datalakeId = context.datalakeId
    val url = context.datalakeService.serviceUrl + s"/$datalakeId/asset/$assetId"
    val data = compact(render(jValue))
    val response = Http(url)
      .put(data)
      .header("Content-Type", "application/json")
      .header("Accept", "application/json")
      .header("Authorization", "Bearer " + context.datalakeService.bearerToken)
      .asString
    logger.info(response.body)
  }

}
