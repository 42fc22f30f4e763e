/*
 * Checks how AsyncJsonHbaseEventSerializer turns a Flume event with a JSON body into HBase puts
 * and increments. The serializer helper configures it with the given settings, initializes it with
 * table t and family cf, and sets one event whose host header is h1. The tests then read
 * getActions and getIncrements. They cover the puts and their row key, the increment set by
 * incrementRow and incrementColumn, a non-JSON body that gives neither, and the key layout for
 * each suffix option.
 */
package com.ibm.spark.ingest.flume.hbase

import java.nio.charset.StandardCharsets.UTF_8

import scala.collection.JavaConverters._

import org.apache.flume.Context
import org.apache.flume.event.EventBuilder
import org.junit.Assert._
import org.junit.Test

class AsyncJsonHbaseEventSerializerTest {

  /** Configured and initialized as the AsyncHBaseSink does it, holding one event from host h1. */
  def serializer(body: String, settings: (String, String)*): AsyncJsonHbaseEventSerializer = {
    val s = new AsyncJsonHbaseEventSerializer
    s.configure(new Context(settings.toMap.asJava))
    s.initialize("t".getBytes(UTF_8), "cf".getBytes(UTF_8))
    s.setEvent(EventBuilder.withBody(body.getBytes(UTF_8), Map("host" -> "h1").asJava))
    s
  }

  def str(b: Array[Byte]) = new String(b, UTF_8)

  @Test def putsAndIncrements(): Unit = {
    val s = serializer("""{"a":1,"b":"x","c":null,"d":{"e":2}}""", "rowPrefix" -> "p", "incrementColumn" -> "n",
      "incrementRow" -> "r")
    val puts = s.getActions.asScala
    // Values are stored as JSON text: strings keep their quotes, objects stay nested, and the null
    // field c gets no put.
    assertEquals(Map("a" -> "1", "b" -> "\"x\"", "d" -> """{"e":2}"""), puts.map(p => str(p.qualifier) -> str(p.value)).toMap)
    assertEquals(Set(("t", "cf")), puts.map(p => (str(p.table), str(p.family))).toSet)
    // All fields of one event go to a single row.
    assertEquals(1, puts.map(p => str(p.key)).distinct.size)
    // The key is the rowPrefix p, the host h1, a dash and a 36-character hex-and-dash suffix.
    assertTrue(str(puts.head.key).matches("ph1-[0-9a-f-]{36}"))
    val incs = s.getIncrements.asScala.map(i => (str(i.table), str(i.key), str(i.family), str(i.qualifier)))
    assertEquals(List(("t", "r", "cf", "n")), incs)

    val plain = serializer("not json")
    assertTrue(plain.getActions.isEmpty)
    assertTrue(plain.getIncrements.isEmpty)
  }

  @Test def keyTypes(): Unit = {
    // Without rowPrefix the key starts with default and the host; the nonce form leaves out both.
    for ((suffix, key) <- Seq("timestamp" -> "defaulth1-\\d{13}", "nano" -> "defaulth1--?\\d+",
      "random" -> "defaulth1--?\\d+", "nonce" -> "\\d{13}-[A-Za-z0-9]{10}-\\d+", "other" -> "defaulth1-[0-9a-f-]{36}"))
      assertTrue(suffix, str(serializer("""{"a":1}""", "suffix" -> suffix).getActions.get(0).key).matches(key))
  }
}
