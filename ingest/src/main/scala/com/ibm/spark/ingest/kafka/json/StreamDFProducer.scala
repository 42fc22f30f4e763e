/*
 * Turns Kafka (key, JSON string) pairs into a DataFrame: a string key column, then the columns
 * inferred from all the JSON values.
 */
package com.ibm.spark.ingest.kafka.json

import org.apache.spark.annotation.Experimental
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types.{ StringType, StructField, StructType }
import org.apache.spark.sql.{ DataFrame, Row, SQLContext }

import com.ibm.spark.ingest.json.{ JSONRowProducer, JSONSchemaInferer }

@Experimental
class StreamDFProducer
    extends com.ibm.spark.ingest.kafka.StreamDFProducer[String, String] {

  override def getDataFrame(
    sqlContext: SQLContext,
    params:     Map[String, String],
    rdd:        RDD[(String, String)]): DataFrame = {

    lazy val jsonSchema = JSONSchemaInferer.infer(rdd.map(_._2))

    // key column followed by the columns inferred from the JSON values
    lazy val schema = new StructType(
      Array(StructField("key", StringType, true))
        .++(jsonSchema.fields))

    val krdd = rdd.map { case (k, v) => Row.fromSeq(Seq(k)) }
    val vrdd = JSONRowProducer.getRow(rdd.map(_._2), jsonSchema)

    // Spark's zip pairs rows by position, so vrdd must keep rdd's partition count and
    // per-partition row count or the job fails; e.g. key "a" and row [1,"x"] become ["a",1,"x"].
    val combinedRdd = krdd.zip(vrdd).map { case (k, v) => Row.fromSeq(k.toSeq ++ v.toSeq) }

    sqlContext.createDataFrame(combinedRdd, schema)
  }

}
