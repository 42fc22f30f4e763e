/*
 * Turns text lines in Spark RDDs into Rows of string fields using the univocity CSV parser. Keyed
 * input gets its key put before the parsed fields.
 */
package com.ibm.spark.ingest.delimited

import java.io.StringReader

import com.ibm.spark.ingest.text.Parser

import scala.collection.JavaConversions._
import com.univocity.parsers.csv.CsvParserSettings
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Row

/**
  * Technical wrapper around the CsvParser of the univocity library
  */
case class CsvParser(val params: Map[String, String]) extends Parser {
  lazy val settings = {
    val settings = new CsvParserSettings()
    // Off, so a first line is kept as a data record rather than taken as column names.
    settings.setHeaderExtractionEnabled(false)
    settings
  }

  lazy val parser = new com.univocity.parsers.csv.CsvParser(settings)

  override def getRowV(rdd: RDD[String]): RDD[Row] = {
    rdd.flatMap(line => {
      parseLine(line).map(f => {
        Row.fromSeq(f)
      })
    })
  }

  override def getRowKV(rdd: RDD[(String, String)]): RDD[Row] = {
    rdd.flatMap { case (k, v) => {
      parseLine(v).map(f => {
        // The key becomes column 0: ("k", "1,2") gives Row("k", "1", "2").
        Row.fromSeq(Seq(k) ++ f)
      })
    }
    }
  }

  /**
   * One line may yield several records or none, which is why both callers use flatMap.
   */
  override def parseLine(line: String) = {
    parser.parseAll(new StringReader(line)).toList
  }
}
