/*
 * Exercises the asynchronous upload of a DataFrame to the lake stub, with an upload record kept in
 * the document stub. Before each test both stubs are started and CloudantClient.URL_PROPERTY is
 * pointed at the document stub; after it, that property is cleared before the stubs stop. The
 * finished helper starts the upload and polls the record until it carries uploadFinished. The
 * tests then check the final record and the stored asset, once for a plain CSV upload and once for
 * a frame whose array column makes the CSV step fail.
 */
package com.ibm.spark.ingest.async

import java.io.File

import com.ibm.spark.ingest.Extensions._
import com.ibm.spark.ingest.TestSpark
import com.ibm.spark.ingest.stubs.{CloudantServer, DataLakeServer}
import org.apache.spark.sql.DataFrame
import org.json4s._
import org.json4s.jackson.JsonMethods._
import org.junit.Assert._
import org.junit.{After, Before, Test}

class AsyncFileUtilsTest {

  /**
   * Built per test instance, and JUnit 4 creates a new instance for every test method, so no two
   * tests share a stub.
   */
  val cloudant = new CloudantServer("user", "secret")
  val lake = new DataLakeServer("token")
  /**
   * Lazy, so the context is built on its first use inside a test, after start has run.
   */
  lazy val context = AsyncContext(DatalakeService(lake.url, "token"), CloudantService("uploads", "user", "secret"),
    "lake", """{"name":"people"}""")

  @Before def start(): Unit = {
    cloudant.start(); lake.start()
    // Set only after the stub has started and cleared again in stop, so any client reading
    // URL_PROPERTY during a test reaches this stub.
    System.setProperty(CloudantClient.URL_PROPERTY, cloudant.url)
  }

  @After def stop(): Unit = {
    System.clearProperty(CloudantClient.URL_PROPERTY)
    cloudant.stop(); lake.stop()
  }

  /**
   * Taken before and after an upload, so the test can show that no local CSV file is left behind.
   */
  private def csvFiles = new File(".").list().filter(_.endsWith(".csv")).toSet

  /** The upload record once the upload has finished. */
  private def finished(df: DataFrame): (String, JValue) = {
    val assetId = AsyncFileUtils.uploadAsset(df, context)
    // Polls every 200 ms for up to 60 seconds and stops as soon as the record has an
    // uploadFinished field. If there is still no record at the deadline, record.get throws
    // NoSuchElementException and the test fails.
    val deadline = System.currentTimeMillis + 60000
    // A def rather than a val, so every loop check fetches and parses the document again.
    def record = cloudant.document("uploads", s"lake:$assetId").map(parse(_))
    while (!record.exists(r => (r \ "uploadFinished") != JNothing) && System.currentTimeMillis < deadline) Thread.sleep(200)
    (assetId, record.get)
  }

  @Test def uploadsTheFrameAsAnAsset(): Unit = {
    val df = TestSpark.sqlContext.createDataFrame(Seq((1, "ann"), (2, "bob"))).toDF("id", "name")
    val before = csvFiles
    val (assetId, record) = finished(df)
    assertEquals(JString("SUCCEEDED"), record \ "uploadStatus")
    assertTrue((record \ "uploadStarted") != JNothing)
    assertTrue("created, then updated twice", (record \ "_rev").values.toString.startsWith("3-"))

    val asset = lake.asset(assetId).get
    assertTrue(asset.completed)
    // Both sides go through parse and compact, so whitespace differences in the classification
    // JSON don't matter.
    assertEquals(compact(parse(df.classification.json)), asset.metadata)
    // Lines are sorted because partitions may write rows in any order; no header line is expected.
    assertEquals(Seq("1,ann", "2,bob"), new String(asset.content, "UTF-8").split("\n").toSeq.sorted)
    assertEquals("the local file is deleted", before, csvFiles)

    // The delete works from a context that carries the asset id, after which the document no
    // longer exists.
    AsyncFileUtils.deleteUploadRecord(context.withAsset(assetId))
    assertEquals(None, cloudant.document("uploads", s"lake:$assetId"))
  }

  @Test def aFailingStepLeavesAFailureRecord(): Unit = {
    // An array column can't be written as CSV, so the upload fails after the asset has been
    // created, as the last assert shows.
    val df = TestSpark.sqlContext.createDataFrame(Seq((1, Seq(1, 2)))).toDF("id", "values")
    val (assetId, record) = finished(df)
    assertEquals(JString("FAILED"), record \ "uploadStatus")
    val error = (record \ "errorMessage").values.toString
    assertTrue(error, error.contains("CSV data source does not support array<int> data type"))
    // This equals 1024 only if the full error text was at least that long before it was cut.
    assertEquals("the stack trace is cut", 1024, error.length)
    assertFalse(lake.asset(assetId).get.completed)
  }
}
