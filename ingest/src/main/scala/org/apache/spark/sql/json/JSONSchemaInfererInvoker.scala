package org.apache.spark.sql.json

import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types.StructType

/**
  * As jsonRDD and its related functions private to org.apache.spark.sql
  * Use this class as a wrap to expose them.
  */

object JSONSchemaInfererInvoker {
    def inferSchema(rdd: RDD[String]): StructType = {
        // A sampling ratio of 1.0 reads every record, using the same corrupt-record column name.
        InferSchema(rdd, 1.0, "__CORRUPT_RECORDS__")
    }
}
