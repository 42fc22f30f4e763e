package com.ibm.spark.ingest.regex

import java.util.regex.Pattern

import scala.collection.mutable.ListBuffer

import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Row
import org.apache.spark.sql.types.{StringType, StructField, StructType}

object RegexRDDProducer {
  def apply(params: Map[String, String]) = new RegexRDDProducer(params)
}

/**
 * Reads text with the "regex" parameter: each match of the pattern gives one row of its capturing
 * groups, named by the comma separated "columns" parameter (C0, C1, ... without it). Text that does
 * not match gives no row.
 */
class RegexRDDProducer(params: Map[String, String]) extends Serializable {
  val regex: String = params("regex")

  val columns: Array[String] = params.get("columns") match {
    case Some(c) => c.split(",").map(_.trim)
    case None => (0 until Pattern.compile(regex).matcher("").groupCount()).map("C" + _).toArray
  }

  def getRowKV(rdd: RDD[(String, String)]): RDD[Row] = {
    val r = regex
    // The key becomes the first column, followed by the groups of each match in the value.
    rdd.mapPartitions { records =>
      val pattern = Pattern.compile(r)
      records.flatMap { case (k, v) =>
        val m = pattern.matcher(v)
        val rows = ListBuffer[Row]()
        while (m.find()) rows += Row.fromSeq(Seq(k) ++ (1 to m.groupCount()).map(m.group))
        rows
      }
    }
  }

  /**
   * The schema comes from the parameters alone: one string column per name in "columns".
   */
  def infer(rdd: RDD[String]): StructType =
    StructType(columns.map(name => StructField(name, StringType, nullable = true)))
}
