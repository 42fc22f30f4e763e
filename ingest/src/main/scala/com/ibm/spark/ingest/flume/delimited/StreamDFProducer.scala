/*
 * Builds a DataFrame from a batch of Flume events holding delimited text: a DelimitedRDDProducer
 * configured by params infers the schema from the decoded bodies and turns them into rows.
 */
package com.ibm.spark.ingest.flume.delimited

import org.apache.spark.sql.SQLContext
import org.apache.spark.sql.DataFrame
import org.apache.spark.rdd.RDD
import org.apache.spark.streaming.flume.SparkFlumeEvent
import com.ibm.spark.ingest.delimited.DelimitedRDDProducer

class StreamDFProducer extends com.ibm.spark.ingest.flume.StreamDFProducer {
  def getDataFrame(sqlContext: SQLContext, params: Map[String, String], rdd: RDD[SparkFlumeEvent]): DataFrame = {
    val drddp = DelimitedRDDProducer(params)
    // Decode each Flume event body as UTF-8 text
    val trdd = rdd.map(e => new String(e.event.getBody().array(), "UTF-8"))
    lazy val delimitedSchema = drddp.infer(trdd)
    lazy val _rdd = drddp.getRowV(trdd)
    // Both lazy values are first evaluated here, when they are handed to createDataFrame.
    sqlContext.createDataFrame(_rdd, delimitedSchema)
  }
}
