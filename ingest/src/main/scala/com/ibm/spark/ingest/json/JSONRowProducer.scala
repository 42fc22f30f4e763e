/*
 * Converts an RDD of JSON strings into rows matching a given schema by delegating to
 * JSONRowProducerInvoker.
 */
package com.ibm.spark.ingest.json

import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.execution.datasources.json.JSONRowProducerInvoker
import org.apache.spark.sql.Row

object JSONRowProducer {
  def getRow(rdd: RDD[String], schema: StructType): RDD[Row] = JSONRowProducerInvoker.jsonStringToRow(rdd, schema)
}
