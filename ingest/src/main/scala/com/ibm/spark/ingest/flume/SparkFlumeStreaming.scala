/*
 * Connects a polling Flume stream to a user callback: each non-empty batch becomes a DataFrame via
 * a producer class loaded by name, then goes to f. All the work happens at construction, so build
 * it before the streaming context starts.
 */
package com.ibm.spark.ingest.flume

import org.apache.spark.annotation.Experimental
import org.apache.spark.sql.{DataFrame, SQLContext}
import org.apache.spark.streaming.StreamingContext
import org.apache.spark.streaming.flume.FlumeUtils

@Experimental
object SparkFlumeStreaming {
  val UNKNOWN = "__UNKNOWN__"
  val HOSTNAME = "spark.flume.sink.hostname"
  val PORT = "spark.flume.sink.port"

  def apply(
      format: String,
      params: Map[String, String],
      streamingContext: StreamingContext,
      f: (DataFrame) => Unit): SparkFlumeStreaming =
    new SparkFlumeStreaming(
      format,
      params,
      streamingContext,
      f)
}

/**
 * :: Experimental ::
 *
 */
@Experimental
class SparkFlumeStreaming(
    format: String,
    params: Map[String, String],
    streamingContext: StreamingContext,
    f: (DataFrame) => Unit) {
  // Producer class name: explicitly configured, else derived from the format
  val _dfp: String = params.getOrElse("ibm.flume.stream.df.producer.class", SparkFlumeStreaming.UNKNOWN) match {
    // The sentinel means no class was configured, so format "x.json" yields
    // "x.json.StreamDFProducer".
    case SparkFlumeStreaming.UNKNOWN =>
      format + ".StreamDFProducer"
    case clazz: String =>
      clazz
  }

  /**
   * Needs a public no-argument constructor; any other class fails the cast.
   */
  val dfp = Class.forName(_dfp).newInstance().asInstanceOf[StreamDFProducer]

  /**
   * A missing key throws here, and a non-numeric port fails in toInt.
   */
  val hostname: String = params(SparkFlumeStreaming.HOSTNAME)
  val port: Int = params(SparkFlumeStreaming.PORT).toInt

  val events = FlumeUtils.createPollingStream(
    streamingContext,
    hostname,
    port)

  events.foreachRDD { rdd =>
    if (!rdd.isEmpty) f(dfp.getDataFrame(new SQLContext(streamingContext.sparkContext), params, rdd))
  }

}
