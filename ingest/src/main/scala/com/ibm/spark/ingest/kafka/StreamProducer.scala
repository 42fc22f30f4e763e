package com.ibm.spark.ingest.kafka

import org.apache.spark.annotation.Experimental
import org.apache.spark.streaming.StreamingContext
import org.apache.spark.streaming.dstream.InputDStream

/**
  * A trait for Spark Streaming producers
  * @tparam K key class
  * @tparam V value class
  */
@Experimental
trait StreamProducer[K, V] {
  /**
    * @param streamingContext streaming context
    * @param params parameters
    * @param topics topics
    */
  def createStream(streamingContext: StreamingContext, params: Map[String, String], topics: Set[String]): InputDStream[(K,V)]
}
