package com.ibm.spark.ingest.kafka

import org.apache.spark.annotation.Experimental
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{DataFrame, SQLContext}

/**
  * StreamingDataFrameProducer
  * @tparam K key class
  * @tparam V value class
  */
@Experimental
trait StreamDFProducer[K, V] extends Serializable {
  /**
   * The trait is Serializable, so implementations can be shipped inside Spark tasks.
   */
  def getDataFrame(sqlContext: SQLContext, params: Map[String, String], rdd: RDD[(K,V)]): DataFrame
}
