/*
 * Tests the Kafka batch sources and streaming against an embedded broker, which the companion
 * object starts once for the class and fills with four topics. Each batch test reads one topic
 * through a format, with offsetRanges given as topic:partition:from:until. It then checks the
 * column list, which begins with key in the built-in formats, and the rows. Producer classes named
 * by option replace the built-in RDD and row building. The streaming test subscribes two streams
 * from the smallest offset and waits for a batch of each. The rules test covers range parsing, the
 * required offsetRanges option and schema building from values.
 */
package com.ibm.spark.ingest.kafka

import java.util.concurrent.ConcurrentHashMap

import com.ibm.spark.ingest.TestSpark
import com.ibm.spark.ingest.kafka.logging.combined.{DefaultSource => CombinedLog}
import com.ibm.spark.ingest.kafka.logging.common.{DefaultSource => CommonLog}
import kafka.serializer.StringDecoder
import org.apache.spark.SparkContext
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.types.{IntegerType, LongType, StringType}
import org.apache.spark.streaming.kafka.{EmbeddedKafka, KafkaUtils, OffsetRange}
import org.apache.spark.streaming.{Seconds, StreamingContext}
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}

/** Caller-supplied producers for the com.ibm.spark.ingest.kafka source. */
class StringRDDProducer extends RDDProducer[String, String] {
  /**
   * Reads the ranges with string decoders for both key and message, giving (key, message) pairs.
   */
  def createRDD(sc: SparkContext, params: Map[String, String], ranges: Array[OffsetRange]) =
    KafkaUtils.createRDD[String, String, StringDecoder, StringDecoder](sc, params, ranges)
}

class LengthRowProducer extends RowProducer[String, String] {
  /**
   * The row is the key and the message length; for "1,a,x" that is 5.
   */
  def createRow(k: String, v: String): Seq[Any] = Seq(k, v.length)
}

object KafkaSourcesTest {
  var kafka: EmbeddedKafka = _
  val Common = "127.0.0.1 - frank [10/Oct/2000:13:55:36 -0700] \"GET /a.gif HTTP/1.0\" 200 2326"
  /**
   * Expected json rows: the key, then the raw text of a message that isn't JSON, then a, b and c,
   * with null for any field a message lacks.
   */
  val JsonRows = List(List("k1", null, 1L, "x", null), List("k2", "not json", null, null, null),
    List("k3", null, 3L, null, true))

  @BeforeClass def start(): Unit = {
    kafka = new EmbeddedKafka
    // k2 is not JSON and k3 adds field c, so the inferred columns span a, b and c.
    kafka.send("json", Seq("k1" -> """{"a":1,"b":"x"}""", "k2" -> "not json", "k3" -> """{"a":3,"c":true}"""))
    kafka.send("csv", Seq("k1" -> "1,a,x", "k2" -> "2,b,y"))
    kafka.send("kv", Seq("k1" -> "x=1 y=2", "k2" -> "none"))
    kafka.send("log", Seq("k1" -> (Common + " \"http://x/\" \"Mozilla/4.08\"")))
  }

  @AfterClass def stop(): Unit = kafka.teardown()

  def rows(df: DataFrame): List[List[Any]] = df.collect().map(_.toSeq.toList).toList
}

class KafkaSourcesTest {
  import KafkaSourcesTest._

  def load(format: String, ranges: String, options: (String, String)*): DataFrame = {
    // A null ranges argument leaves offsetRanges unset, which rules uses to show the option is
    // required.
    val reader = TestSpark.sqlContext.read.format(format).option("metadata.broker.list", kafka.brokerAddress)
    (if (ranges == null) reader else reader.option("offsetRanges", ranges)).options(options.toMap).load()
  }

  @Test def json(): Unit = {
    val df = load("com.ibm.spark.ingest.kafka.json", "json:0:0:3")
    // __CORRUPT_RECORDS__ sits between key and the data fields, and a is inferred as LongType.
    assertEquals(List("key", "__CORRUPT_RECORDS__", "a", "b", "c"), df.columns.toList)
    assertEquals(LongType, df.schema("a").dataType)
    assertEquals(JsonRows, rows(df))
  }

  @Test def delimited(): Unit = {
    // Columns are named C0, C1, C2 by position, and every value stays a string.
    val df = load("com.ibm.spark.ingest.kafka.delimited", "csv:0:0:2")
    assertEquals(List("key", "C0", "C1", "C2"), df.columns.toList)
    assertEquals(List(List("k1", "1", "a", "x"), List("k2", "2", "b", "y")), rows(df))
  }

  @Test def regex(): Unit = {
    // Each match becomes a row whose groups fill the columns listed in the columns option, in
    // order.
    val df = load("com.ibm.spark.ingest.kafka.regex", "kv:0:0:2", "regex" -> "(\\w+)=(\\d+)", "columns" -> "name,value")
    assertEquals(List("key", "name", "value"), df.columns.toList)
    // one row per match; a value without a match gives none
    assertEquals(List(List("k1", "x", "1"), List("k1", "y", "2")), rows(df))
  }

  @Test def logging(): Unit = {
    // The common log fields in order, with the brackets around the time and the quotes around the
    // request removed.
    val fields = List("k1", "127.0.0.1", "-", "frank", "10/Oct/2000:13:55:36 -0700", "GET /a.gif HTTP/1.0", "200", "2326")
    val common = load("com.ibm.spark.ingest.kafka.logging.common", "log:0:0:1")
    assertEquals(("key," + CommonLog.COLUMNS).split(",").toList, common.columns.toList)
    assertEquals(List(fields), rows(common))
    // The combined format reads the same message and adds the referer and the user agent.
    val combined = load("com.ibm.spark.ingest.kafka.logging.combined", "log:0:0:1")
    assertEquals(("key," + CombinedLog.COLUMNS).split(",").toList, combined.columns.toList)
    assertEquals(List(fields ++ List("http://x/", "Mozilla/4.08")), rows(combined))
  }

  @Test def callerProducers(): Unit = {
    val df = load("com.ibm.spark.ingest.kafka", "csv:0:0:2", "ibm.kafka.rdd.producer.class" -> classOf[StringRDDProducer].getName,
      "ibm.kafka.row.producer.class" -> classOf[LengthRowProducer].getName)
    // With a row producer there is no key column, and the schema follows the produced values: the
    // key as a string and the length as an integer.
    assertEquals(List("C0" -> StringType, "C1" -> IntegerType), df.schema.map(f => f.name -> f.dataType).toList)
    assertEquals(List(List("k1", 5), List("k2", 5)), rows(df))
  }

  @Test def streaming(): Unit = {
    // A concurrent map, because the callbacks run on streaming threads while the test thread polls
    // its size.
    val got = new ConcurrentHashMap[String, (List[String], List[List[Any]])]
    def params(topic: String) = Map("metadata.broker.list" -> kafka.brokerAddress, "topics" -> topic,
      "auto.offset.reset" -> "smallest")
    val ssc = new StreamingContext(TestSpark.sc, Seconds(1))
    try {
      KafkaStreaming("com.ibm.spark.ingest.kafka.json", params("json"), ssc, df => got.put("json", (df.columns.toList, rows(df))))
      // The producer class option decides how the csv topic is parsed, whatever the format
      // argument says.
      KafkaStreaming("not.a.format", params("csv") + ("ibm.kafka.stream.df.producer.class" ->
        "com.ibm.spark.ingest.kafka.delimited.StreamDFProducer"), ssc, df => got.put("csv", (df.columns.toList, rows(df))))
      ssc.start()
      val end = System.currentTimeMillis + 30000
      // Waits up to 30 seconds for both topics to have put an entry.
      while (got.size < 2 && System.currentTimeMillis < end) Thread.sleep(200)
    } finally ssc.stop(stopSparkContext = false)
    assertEquals((List("key", "__CORRUPT_RECORDS__", "a", "b", "c"), JsonRows), got.get("json"))
    assertEquals((List("key", "C0", "C1", "C2"), List(List("k1", "1", "a", "x"), List("k2", "2", "b", "y"))), got.get("csv"))
  }

  @Test def rules(): Unit = {
    // Ranges are comma-separated, each one topic:partition:fromOffset:untilOffset.
    assertEquals(List(OffsetRange("t", 0, 1, 5), OffsetRange("u", 2, 0, 3)), OffsetRangeBuilder()("t:0:1:5,u:2:0:3").toList)
    try { load("com.ibm.spark.ingest.kafka.json", null); fail("offsetRanges is required") }
    catch { case _: NoSuchElementException => }
    // Each value maps to its Spark SQL type, while a Date value is rejected with
    // UnsupportedOperationException.
    assertEquals(List(IntegerType, StringType), SchemaBuilder.build(Seq(1, "a")).map(_.dataType))
    try { SchemaBuilder.build(Seq(1, new java.util.Date)); fail("only primitive values") }
    catch { case _: UnsupportedOperationException => }
  }
}
