/*
 * Builds a DataFrame from a batch of Flume events carrying JSON text, inferring one schema over
 * the whole batch and parsing each body into a row of that schema.
 */
package com.ibm.spark.ingest.flume.json

import org.apache.spark.sql.SQLContext
import org.apache.spark.sql.DataFrame
import org.apache.spark.rdd.RDD
import org.apache.spark.streaming.flume.SparkFlumeEvent
import org.apache.spark.annotation.Experimental

@Experimental
class StreamDFProducer extends com.ibm.spark.ingest.flume.StreamDFProducer {
  import com.ibm.spark.ingest.json.{JSONSchemaInferer, JSONRowProducer}
  def getDataFrame(sqlContext: SQLContext, params: Map[String, String], rdd: RDD[SparkFlumeEvent]): DataFrame = {
    // Decode each Flume event body as UTF-8 JSON text
    lazy val srdd = rdd.map(e => new String(e.event.getBody().array(), "UTF-8"))
    lazy val jsonSchema = JSONSchemaInferer.infer(srdd)
    lazy val _rdd = JSONRowProducer.getRow(srdd, jsonSchema)
    // This forces the lazy values, so the schema is inferred before rows are parsed against it.
    sqlContext.createDataFrame(_rdd, jsonSchema)
  }
}
