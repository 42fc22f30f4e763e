/*
 * Contract for building a batch RDD of key/value pairs from options and offset ranges;
 * KafkaRelation loads it by class name.
 */
package com.ibm.spark.ingest.kafka

import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD
import org.apache.spark.streaming.kafka._

trait RDDProducer[K, V] extends Serializable {

  def createRDD(
    sparkContext: SparkContext,
    params: Map[String, String],
    offsetRanges: Array[OffsetRange]): RDD[(K, V)]

}
