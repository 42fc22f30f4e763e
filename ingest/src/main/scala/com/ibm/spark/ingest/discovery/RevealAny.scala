package com.ibm.spark.ingest.discovery

import com.ibm.spark.ingest.discovery.RevealFilterType.RevealFilterType
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types.{StringType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, Row}

private[discovery] trait RevealAny {
  /**
    * keeps the rows that pass the filter over the selected columns (or all rows
    * when passing is allowed), then decorates them and applies the created schema.
    */
  def reveal(df: DataFrame, rs: RevealSpec): DataFrame = {

    val columns = df.columns
    val all = Array.tabulate(columns.size)(i => (i, columns(i))).toMap
    // Maps column position to name; an empty column list selects every column.
    val selected = if (rs.columns.isEmpty) all
    else all.filter((p: (Int, String)) => rs.columns.contains(p._2))

    val filterFunction = getFilterFunction(rs.filter)
    // Pass only applies when some string column has no revealed-type metadata; otherwise rows are
    // still filtered.
    val pass = (rs.pass && !df.schema.fields.filter(passable).isEmpty)
    val unknown = df.rdd.filter(r => {
      // In "all" mode every selected column must match, e.g. 3 selected means n=3; otherwise one
      // match keeps the row.
      if (pass) true else filterFunction(if ("all".equals(rs.mode)) selected.size else 1, r, selected.keys.toArray, rs.revealed)
    })

    df.sqlContext.createDataFrame(decorate(unknown, rs), createSchema(df, rs))
  }

  def passable(s: StructField): Boolean = {
    s.dataType == StringType && !s.metadata.contains(DiscoveryUtils.REVEALED_TYPE)
  }

  /**
    * @return a function that returns true if a row should be included
    */
  def getFilterFunction(filter: RevealFilterType): (Int, Row, Array[Int], Set[Int]) => Boolean

  def decorate(rdd: RDD[Row], rs: RevealSpec): RDD[Row] = rdd

  def createSchema(df: DataFrame, rs: RevealSpec): StructType = df.schema
}
