package org.apache.spark.sql.json

import org.apache.spark.rdd.RDD
import org.apache.spark.sql.catalyst.json.{CreateJacksonParser, JSONOptions, JsonInferSchema}
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types.StructType

/**
  * Infers the schema of an RDD of JSON strings through Spark's own JSON inference, which is
  * private to org.apache.spark.sql. Records that do not parse add the corrupt-record column.
  */
object InferSchema {

  def apply(json: RDD[String], samplingRatio: Double, columnNameOfCorruptRecords: String): StructType = {
    val options = new JSONOptions(
      Map("samplingRatio" -> samplingRatio.toString),
      SQLConf.get.sessionLocalTimeZone,
      columnNameOfCorruptRecords)
    // A ratio below 1.0 infers from a random share of the records only.
    val sampled = if (samplingRatio >= 1.0) json else json.sample(withReplacement = false, samplingRatio)
    JsonInferSchema.infer(sampled, options, CreateJacksonParser.string)
  }
}
