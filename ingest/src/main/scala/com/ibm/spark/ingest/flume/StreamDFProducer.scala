/*
 * Contract for turning one batch of Flume events into a DataFrame; implementations are
 * Serializable and created reflectively by class name.
 */
package com.ibm.spark.ingest.flume

import org.apache.spark.annotation.Experimental
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{DataFrame, SQLContext}
import org.apache.spark.streaming.flume.SparkFlumeEvent

/**
 * :: Experimental ::
 *
 */
@Experimental
trait StreamDFProducer extends Serializable {
   def getDataFrame(sqlContext: SQLContext, params: Map[String, String], rdd: RDD[SparkFlumeEvent]): DataFrame
}
