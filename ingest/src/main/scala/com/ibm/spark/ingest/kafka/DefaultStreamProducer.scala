/*
 * Creates Kafka direct input streams whose keys and values are strings, for use with a Spark
 * streaming context; the companion object is a factory for the producer.
 */
package com.ibm.spark.ingest.kafka

import kafka.serializer.StringDecoder
import org.apache.spark.annotation.Experimental
import org.apache.spark.streaming.StreamingContext
import org.apache.spark.streaming.dstream.InputDStream
import org.apache.spark.streaming.kafka.KafkaUtils

@Experimental
class DefaultStreamProducer extends StreamProducer[String, String] {

  /**
   * Topics are read straight from the Kafka brokers, with no receiver. The stream starts consuming
   * only once streamingContext is started.
   */
  def createStream(
    streamingContext: StreamingContext,
    params: Map[String, String],
    topics: Set[String]): InputDStream[(String, String)] = {

    // Keys and values are decoded as strings. params are passed to Kafka as consumer
    // configuration.
    KafkaUtils.createDirectStream[String, String, StringDecoder, StringDecoder](
      streamingContext, params, topics)
  }

}

@Experimental
object DefaultStreamProducer {

  def apply(): DefaultStreamProducer = new DefaultStreamProducer()

}
