package com.ibm.spark.ingest.example

import com.ibm.spark.ingest.Extensions._
import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.sql.SQLContext

/**
 * The README example: reads a CSV file with Spark, infers the column types, reveals the invalid
 * values, profiles the data and prints what comes back.
 */
object Example {
  def main(args: Array[String]): Unit = {
    val path = if (args.nonEmpty) args(0) else "example/data/people.csv"
    val sc = SparkContext.getOrCreate(new SparkConf().setMaster("local[2]").setAppName("spark-ingest-example")
      .set("spark.ui.enabled", "false"))
    sc.setLogLevel("WARN")
    val sqlContext = SQLContext.getOrCreate(sc)
    try {
      val df = sqlContext.read.option("header", "true").csv(path)

      val typed = df.inferTypes
      typed.printTypes

      println("revealNA (rows with an invalid or missing value in any column):")
      typed.enrich.option("mode", "any").option("brackets", ("[", "]")).revealNA.show(false)

      // Profiles the values converted to their inferred types, so numbers get statistics.
      val profiled = typed.convert.profile
      profiled.printProfile

      println("render(\"stats\"):")
      profiled.render("stats").show(100, false)

      println("output:")
      println(profiled.output)
    } finally {
      sc.stop()
    }
  }
}
