package com.ibm.spark.ingest

import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.sql.SQLContext

/** The one local SparkContext that all tests of a JVM share. */
object TestSpark {
  lazy val sc: SparkContext = SparkContext.getOrCreate(
    new SparkConf().setMaster("local[2]").setAppName("spark-ingest-tests")
      .set("spark.ui.enabled", "false").set("spark.sql.shuffle.partitions", "2"))
  lazy val sqlContext: SQLContext = SQLContext.getOrCreate(sc)
}
