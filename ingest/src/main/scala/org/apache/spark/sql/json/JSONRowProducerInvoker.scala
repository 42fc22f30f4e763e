package org.apache.spark.sql.json

import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Row
import org.apache.spark.sql.types.StructType

/**
  * As jsonRDD and its related functions private to org.apache.spark.sql
  * Use this class as a wrap to expose them.
  */

object JSONRowProducerInvoker {

    /**
     * Lives in this package to reach JsonRDD; unparsable records land in the "__CORRUPT_RECORDS__"
     * column.
     */
    def jsonStringToRow(rdd: RDD[String], schema: StructType): RDD[Row] = {
      JsonRDD.jsonStringToRow(rdd, schema, "__CORRUPT_RECORDS__")
    }
}
