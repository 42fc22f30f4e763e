/*
 * Runs SparkFlumeStreaming against a local polling sink that already holds the event bodies, and
 * checks the columns and rows built for the JSON and delimited formats. stream starts a one-second
 * streaming context and collects each batch through the callback. It waits until as many rows as
 * bodies have arrived or 30 seconds pass, then stops the context, without stopping the shared
 * SparkContext, and then the sink.
 */
package com.ibm.spark.ingest.flume

import com.ibm.spark.ingest.TestSpark
import org.apache.spark.streaming.flume.PollingSink
import org.apache.spark.streaming.{Seconds, StreamingContext}
import org.junit.Assert._
import org.junit.Test

class SparkFlumeStreamingTest {

  /** Streams the bodies through Spark's Flume polling sink; returns the columns and rows f received. */
  def stream(format: String, bodies: String*): (List[String], List[List[Any]]) = {
    val sink = new PollingSink(bodies)
    val ssc = new StreamingContext(TestSpark.sc, Seconds(1))
    // Volatile because the callback runs on a streaming thread while this thread polls it. Columns
    // are replaced on each batch, and rows are appended.
    @volatile var got: (List[String], List[List[Any]]) = (Nil, Nil)
    try {
      val params = Map(SparkFlumeStreaming.HOSTNAME -> "localhost", SparkFlumeStreaming.PORT -> sink.port.toString)
      SparkFlumeStreaming(format, params, ssc, df => got = (df.columns.toList, got._2 ++ df.collect().map(_.toSeq.toList)))
      ssc.start()
      val end = System.currentTimeMillis + 30000
      while (got._2.size < bodies.size && System.currentTimeMillis < end) Thread.sleep(200)
    } finally {
      ssc.stop(stopSparkContext = false)
      sink.stop()
    }
    got
  }

  @Test def json(): Unit = {
    // A JSON field a message lacks comes back as null, and whole numbers are read as Long.
    assertEquals((List("a", "b"), List(List(1L, "x"), List(2L, null))),
      stream("com.ibm.spark.ingest.flume.json", """{"a":1,"b":"x"}""", """{"a":2}"""))
  }

  @Test def delimited(): Unit = {
    assertEquals((List("C0", "C1"), List(List("1", "x"), List("2", "y"))),
      stream("com.ibm.spark.ingest.flume.delimited", "1,x", "2,y"))
  }

  @Test def missingSink(): Unit = {
    val ssc = new StreamingContext(TestSpark.sc, Seconds(1))
    try {
      // Each map lacks one of the two address keys, and both must fail with
      // NoSuchElementException.
      for (params <- Seq(Map(SparkFlumeStreaming.PORT -> "1"), Map(SparkFlumeStreaming.HOSTNAME -> "localhost")))
        try { SparkFlumeStreaming("com.ibm.spark.ingest.flume.json", params, ssc, _ => ()); fail("sink address is required") }
        catch { case _: NoSuchElementException => }
    } finally ssc.stop(stopSparkContext = false)
  }
}
