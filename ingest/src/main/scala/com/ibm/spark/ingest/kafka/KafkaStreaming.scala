/*
 * Sends each batch of a Kafka stream to the callback f as a DataFrame. A stream producer and a
 * DataFrame producer are each named by an option, or otherwise by a class under the format
 * package. Batches with no records are skipped. Everything, including the foreachRDD registration,
 * happens in the constructor, so the StreamingContext must not have been started yet.
 */
package com.ibm.spark.ingest.kafka

import org.apache.spark.annotation.Experimental
import org.apache.spark.sql.{ DataFrame, SQLContext }
import org.apache.spark.streaming.StreamingContext

@Experimental
class KafkaStreaming(
  format: String,
  params: Map[String, String],
  streamingContext: StreamingContext,
  f: DataFrame => Unit) {

  /**
   * For example, format "a.b" with no option resolves to "a.b.StreamDFProducer". Unlike the stream
   * producer, a failure to load this class is not caught.
   */
  val _dfp = params.getOrElse("ibm.kafka.stream.df.producer.class",
    KafkaStreaming.UNKNOWN) match {
    case KafkaStreaming.UNKNOWN => s"$format.StreamDFProducer"
    case dfp: String => dfp
  }

  val dfp = Class.forName(_dfp).newInstance().asInstanceOf[StreamDFProducer[Any, Any]]

  val _sp = params.getOrElse("ibm.kafka.stream.producer.class",
    KafkaStreaming.UNKNOWN) match {
    case KafkaStreaming.UNKNOWN => s"$format.StreamProducer"
    case sp: String => sp
  }

  // Fall back to the default producer when the configured one can't be loaded
  val sp = try {
    Class.forName(_sp).newInstance().asInstanceOf[StreamProducer[Any, Any]]
  } catch {
    case _: Throwable => DefaultStreamProducer().asInstanceOf[StreamProducer[Any, Any]]
  }

  /**
   * If the "topics" key is missing, get throws NoSuchElementException.
   */
  val topics = params.get("topics").get.split(",")

  val events = sp.createStream(streamingContext, params, topics.toSet)

  events.foreachRDD { rdd =>
    if (!rdd.isEmpty) {
      f(dfp.getDataFrame(new SQLContext(streamingContext.sparkContext), params, rdd))
    }
  }

}

@Experimental
object KafkaStreaming {

  val UNKNOWN = "__UNKNOWN__"

  def apply(
    format: String,
    params: Map[String, String],
    streamingContext: StreamingContext,
    f: DataFrame => Unit): KafkaStreaming = {

    new KafkaStreaming(format, params, streamingContext, f)
  }

}
