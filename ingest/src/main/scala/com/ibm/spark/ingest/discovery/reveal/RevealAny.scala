/*
 * Scans a DataFrame's rows, feeding per-column statistics into a registered accumulator while
 * keeping rows that pass a filter. It then rebuilds a DataFrame and attaches each selected
 * column's quality percentages as metadata. Implementations supply accumulate and the filter
 * function, while decorate and createSchema return rows and schema unchanged by default. Spark's
 * filter is lazy, so the count in postProcess must run before the accumulator is read.
 */
package com.ibm.spark.ingest.discovery.reveal

import com.ibm.spark.ingest.discovery.DiscoveryUtils._
import com.ibm.spark.ingest.discovery.reveal.RevealFilterType.RevealFilterType
import com.ibm.spark.ingest.metadata.MetadataImplicits._
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, Row}

private[reveal] trait RevealAny extends Serializable {
  def reveal(df: DataFrame, rs: RevealSpec): DataFrame = {
    val columns = df.columns
    val pass = rs.pass
   
    // One RevealStats slot per input column, indexed by column position.
    val accumulator = new RevealAccumulatorV2(new RevealCounter(Array.fill[RevealStats](columns.size)(RevealStats())))
    df.sqlContext.sparkContext.register(accumulator)
   
    val all = Array.tabulate(columns.length)(i => (i, columns(i))).toMap
    // Maps column position to name; an empty rs.columns selects every column.
    val selected = if (rs.columns.isEmpty) all else all.filter(p => rs.columns.contains(p._2))
   
    val filterFunction = getFilterFunction(rs.filter)
   
    // Mode "all" passes the number of selected columns, and any other mode passes 1.
    val size = if ("all" == rs.mode) selected.size else 1
    val unknown = df.rdd.filter(r => {
      // Every row feeds the accumulator; a row is kept when pass is set
      // or when the filter function accepts it
      accumulate(size, r, selected.keys.toArray, rs.revealed, accumulator)
      pass || filterFunction(size, r, selected.keys.toArray, rs.revealed)
    })
   
    postProcess(df.sqlContext.createDataFrame(decorate(unknown, rs), createSchema(df, rs)), selected.keys.toArray, accumulator)
  }
  private def postProcess(df: DataFrame, selected: Array[Int], a:RevealAccumulatorV2): DataFrame = {
    var result = df
    // Force a count so that the accumulator is updated
    df.rdd.count()
   
    // Once the forced count has occurred, we proceed
    // to update each column's metadata with summary statistics
    val columns = df.columns
    // Index i is the input column position and is used to look up the name in the rebuilt frame.
    for (p <- a.value.data.zipWithIndex) {
      val x = p._1
      val i = p._2
      if (selected.contains(i)) {
        val colName = columns(i)
        val metadata =
          new MetadataBuilder()
              .set(result.schema(colName).metadata)
              .set(DISCOVERED_DATA_QUALITY, x.percentages)
              .build()
        // Reusing the name replaces the column, keeping its existing metadata plus the new
        // percentages.
        result = result.withColumn(colName, result.col(colName).as(colName, metadata))
      }
    }
    result
  }
  def  accumulate(n:Int, r:Row, selected: Array[Int], revealed: Set[Int], a:RevealAccumulatorV2):Unit
  /**
   * True for string columns whose metadata lacks REVEALED_TYPE.
   */
  def passable(s: StructField) = s.dataType == StringType && !s.metadata.contains(REVEALED_TYPE)
  def getFilterFunction(filter: RevealFilterType): (Int, Row, Array[Int], Set[Int]) => Boolean
  def decorate(rdd: org.apache.spark.rdd.RDD[Row], rs: RevealSpec) = rdd
  def createSchema(df: DataFrame, rs: RevealSpec) = df.schema
}
