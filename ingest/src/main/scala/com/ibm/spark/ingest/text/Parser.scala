/*
 * Defines a serializable contract that turns raw text lines, or key-value text pairs, into Spark
 * rows.
 */
package com.ibm.spark.ingest.text

import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Row

trait Parser extends Serializable {
  def getRowV(rdd: RDD[String]): RDD[Row]
  def getRowKV(rdd: RDD[(String,String)]): RDD[Row]
  /**
   * The list return type lets a single line yield several field arrays or none.
   */
  def parseLine(line: String): List[Array[String]]
}
