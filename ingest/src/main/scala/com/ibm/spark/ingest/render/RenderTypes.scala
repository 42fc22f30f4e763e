/*
 * Builds one DataFrame from the discovered data types of every column and their percentages, read
 * from schema metadata, via the inherited toList.
 */
package com.ibm.spark.ingest.render

import com.ibm.spark.ingest.discovery.DiscoveryUtils
import org.apache.spark.sql.DataFrame

object RenderTypes extends RenderAny {

  def render(df: DataFrame): DataFrame = {
    val columns = df.columns
    val data = columns.zipWithIndex.map(c => {
      // columns without discovered type metadata contribute no rows
      val list = try {
        val types = df.schema(c._2).metadata.getStringArray(DiscoveryUtils.DISCOVERED_DATA_TYPES)
        val percentages = df.schema(c._2).metadata.getDoubleArray(DiscoveryUtils.DISCOVERED_DATA_TYPE_PERCENTAGES)
        // columns(c._2) is the same name as c._1. No type filter applies here, so any column
        // carrying both arrays contributes.
        toList(types, percentages, columns(c._2))
      } catch {
        case nse: java.util.NoSuchElementException => Nil
      }
      list.toList
    }).flatMap(f => f)

    val sqlContext = df.sqlContext
    import sqlContext.implicits._
    val rdd = sqlContext.sparkContext.parallelize(data, 4)
    rdd.toDF()
  }
}
