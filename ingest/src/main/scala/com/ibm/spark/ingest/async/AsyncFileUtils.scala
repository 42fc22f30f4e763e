/*
 * Tracks an asynchronous upload of a DataFrame as a data lake asset by keeping a status document
 * in Cloudant, keyed by the context's id. uploadAsset creates the asset and a STARTED record on
 * the caller's thread. It then exports, uploads and finalises the data inside a Future and returns
 * the asset id without waiting. Inside the Future the record moves to RUNNING, and on completion
 * it moves to SUCCEEDED or FAILED with a finish time. Each status change fetches the current
 * document, merges new fields into it and writes it back through CloudantClient.set.
 */
package com.ibm.spark.ingest.async

import java.io.{File, PrintWriter, StringWriter}
import java.sql.Timestamp

import com.ibm.icu.text.SimpleDateFormat
import com.ibm.spark.ingest.Extensions._
import com.ibm.spark.ingest.FileUtils
import org.apache.log4j.Logger
import org.apache.spark.sql.DataFrame
import org.json4s.JsonDSL._
import org.json4s.{JField, JObject, JString}

import scala.concurrent.ExecutionContext.Implicits.global
import scala.math.min
import scala.util.{Failure, Success}

object AsyncFileUtils {

  val logger = Logger.getLogger(getClass)

  class UploadRecord {
  }

  /**
   * The record is fetched first because CloudantClient.delete takes the document's "_id" and looks
   * up its current revision itself.
   */
  def deleteUploadRecord(context: AsyncContext): Unit = {
    logger.info(s"Deleting an upload record ${context.id}")
    val jValue =
      JObject(
        JField("_id", JString(context.id)))
    val record = CloudantClient.get(jValue, context)
    CloudantClient.delete(record, context)
  }

  def uploadAsset(df: DataFrame, context: AsyncContext): String = {
    import org.json4s.jackson.JsonMethods._
    // createAsset returns both the new asset id and the URL that the exported file is later
    // uploaded to.
    val (assetId, url) = DataLakeClient.createAsset(parse(context.assetMetadata), context)
    val assetContext = context.withAsset(assetId)
    // The STARTED record is written before the Future starts, so updateUploadRecord always finds a
    // document to fetch.
    createUploadRecord(assetContext)
    logger.info(s"Creating an asset $assetId")
    import scala.concurrent.Future
    // Runs on the global ExecutionContext, and any exception thrown here fails the Future, which
    // routes it to failureUploadRecord.
    val f = Future {
      updateUploadRecord(assetContext)
      // create csv file from df
      val id = java.util.UUID.randomUUID.toString
      val file = s"$id.csv"
      // A random UUID file name keeps concurrent uploads in the same working directory from
      // overwriting each other's output.
      df.write.format("com.ibm.spark.discover").mode("overwrite").save(file)
      val path = new File(file).getCanonicalPath
      // upload csv file to url
      val upload = FileUtils.upload(url = url , path = path)
      logger.info(s"Upload returned $upload")
      // update asset attachment
      DataLakeClient.updateAsset(parse(df.classification.json), assetContext)
      // complete asset attachment
      DataLakeClient.completeAsset(assetContext)
      // remove local file
      FileUtils.delete(path = path)
    }
    // The callbacks also run asynchronously, so callers learn the outcome only from the record's
    // uploadStatus.
    f onComplete {
      case Success(s) => successUploadRecord(assetContext)
      case Failure(t) => failureUploadRecord(assetContext, t)
    }
    assetId
  }

  /**
   * A new formatter is built on every call, so no formatter instance is shared between the
   * caller's thread and the Future's thread; the output carries milliseconds and a numeric zone
   * offset.
   */
  private def now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Timestamp(System.currentTimeMillis))

  private def createUploadRecord(context: AsyncContext): Unit = {
    logger.info(s"Creating an upload record ${context.id}")
    val jValue =
      JObject(
        JField("_id", JString(context.id)),
        JField("uploadStatus", JString("STARTED")),
        JField("uploadStarted", JString(now)))
    CloudantClient.set(jValue, context)
  }

  private def updateUploadRecord(context: AsyncContext): Unit = {
    logger.info(s"Creating an update record ${context.id}")
    val jValue =
      JObject(
        JField("_id", JString(context.id)))
    val record = CloudantClient.get(jValue, context)
    // Merging into the fetched document keeps its _id and the _rev Cloudant returned, which the
    // write needs in order to replace that document.
    val updatedRecord = record merge ("uploadStatus" -> "RUNNING") ~ Nil
    CloudantClient.set(updatedRecord, context)
  }

  private def successUploadRecord(context: AsyncContext): Unit = {
    logger.info(s"Creating a success record for ${context.id}")
    val jValue =
      JObject(
        JField("_id", JString(context.id)))
    val record = CloudantClient.get(jValue, context)
    val updatedRecord = record merge ("uploadStatus" -> "SUCCEEDED") ~
      ("uploadFinished" -> now)
    CloudantClient.set(updatedRecord, context)
  }

  private def failureUploadRecord(context: AsyncContext, t: Throwable): Unit = {
    val sw = new StringWriter
    t.printStackTrace(new PrintWriter(sw))
    val stackTrace = sw.toString
    // The stored stack trace is capped at 1024 characters, so a 3000-character trace keeps only
    // its first 1024 and a 500-character one is stored whole.
    val exception = stackTrace.substring(0, min(stackTrace.length(), 1024))
    logger.info(s"Creating a failure record for ${context.id}")
    val jValue =
      JObject(
        JField("_id", JString(context.id)))
    val record = CloudantClient.get(jValue, context)
    val updatedRecord = record merge ("uploadStatus" -> "FAILED") ~
      ("uploadFinished" -> now) ~
      ("errorMessage" -> exception)
    CloudantClient.set(updatedRecord, context)
  }
}
