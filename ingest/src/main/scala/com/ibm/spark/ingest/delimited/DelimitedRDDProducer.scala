/*
 * Builds a CsvParser from params and derives a schema of nullable string columns from the data.
 */
package com.ibm.spark.ingest.delimited

import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Row
import org.apache.spark.sql.types.{StringType, StructField, StructType}

object DelimitedRDDProducer {
  def apply(params: Map[String, String]) = new DelimitedRDDProducer(params)
}

class DelimitedRDDProducer(params: Map[String, String]) {
  val parser: CsvParser = new CsvParser(params)

  def getRowV(rdd: RDD[String]): RDD[Row] = parser.getRowV(rdd)

  def getRowKV(rdd: RDD[(String, String)]) = parser.getRowKV(rdd)

  def infer(rdd: RDD[String]) = {
    // The width comes from the first parsed row only; an empty RDD makes first() throw.
    val count =parser.getRowV(rdd).first().size
    // Columns are named by position: three fields give C0, C1, C2.
    val fields = (0 until count).map(i => {StructField("C" + i, StringType, nullable=true)})
    StructType(fields)
  }
}
