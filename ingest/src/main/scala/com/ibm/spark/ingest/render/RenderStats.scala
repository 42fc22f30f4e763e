/*
 * Builds a DataFrame from the profile statistics of numeric columns, which are stored in schema
 * metadata as string arrays. render parses each statistic to a double and passes names, values and
 * column name to the inherited toList, then flattens and parallelizes the rows.
 */
package com.ibm.spark.ingest.render

import com.ibm.spark.ingest.discovery.utils.DataTypeUtils
import com.ibm.spark.ingest.profile.ProfileUtils
import org.apache.spark.sql.DataFrame

object RenderStats extends RenderAny {

  // textual marker of a missing statistic, rendered as 0.0
  private val NULL = "null"

  def render(df: DataFrame): DataFrame = {
    val columns = df.columns
    val data = columns.zipWithIndex.map(c => if (DataTypeUtils.isNumeric(df.schema(c._2).dataType)) {
      // columns without stats metadata contribute no rows
      val list = try {
        val names = df.schema(c._2).metadata.getStringArray(ProfileUtils.STATS_NAMES)
        // For example, ["3.5", null, "null"] becomes [3.5, 0.0, 0.0]. Other non-numeric text
        // raises NumberFormatException, which is not a NoSuchElementException.
        val stats = df.schema(c._2).metadata.getStringArray(ProfileUtils.STATS).map(s => if (s == null) 0.0 else if (s == NULL) 0.0 else s.toDouble)

        toList(names, stats, c._1)
      } catch {
        case nse: java.util.NoSuchElementException => Nil
      }
      list.toList
    } else {
      Nil
    }).flatMap(f => f)

    val sqlContext = df.sqlContext
    import sqlContext.implicits._
    val rdd = sqlContext.sparkContext.parallelize(data, 4)
    rdd.toDF()
  }
}
