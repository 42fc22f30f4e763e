/*
 * Derives a StructType schema from an RDD of JSON strings through JSONSchemaInfererInvoker.
 */
package com.ibm.spark.ingest.json

import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.json.JSONSchemaInfererInvoker

object JSONSchemaInferer {
  def infer(rdd: RDD[String]): StructType = JSONSchemaInfererInvoker.inferSchema(rdd)
}
