/*
 * Sets up Spark's Flume polling sink over an in-memory channel that is preloaded with the given
 * bodies, for tests that pull events through it. The channel is configured and started, then
 * filled in one committed transaction. The sink is then bound to localhost on port 0, so the
 * system picks a free port, which port reports once the sink has started.
 */
package org.apache.spark.streaming.flume

import java.nio.charset.StandardCharsets.UTF_8

import scala.collection.JavaConverters._

import org.apache.flume.Context
import org.apache.flume.channel.MemoryChannel
import org.apache.flume.conf.Configurables
import org.apache.flume.event.EventBuilder
import org.apache.spark.streaming.flume.sink.{SparkSink, SparkSinkConfig}

/** Test helper: Spark's Flume polling sink (its port is private[flume]) over a memory channel holding the bodies. */
class PollingSink(bodies: Seq[String]) {
  private val channel = new MemoryChannel()
  // A capacity of 100 for the channel and for one transaction, so at most 100 bodies fit in the
  // single put transaction below.
  Configurables.configure(channel, new Context(Map("capacity" -> "100", "transactionCapacity" -> "100", "keep-alive" -> "0").asJava))
  channel.start()
  private val tx = channel.getTransaction
  tx.begin(); bodies.foreach(b => channel.put(EventBuilder.withBody(b, UTF_8))); tx.commit(); tx.close()

  private val sink = new SparkSink()
  sink.configure(new Context(Map(SparkSinkConfig.CONF_HOSTNAME -> "localhost", SparkSinkConfig.CONF_PORT -> "0").asJava))
  sink.setChannel(channel)
  sink.start()

  def port: Int = sink.getPort()

  /**
   * Stops the sink before the channel it reads from.
   */
  def stop(): Unit = { sink.stop(); channel.stop() }
}
