/*
 * Turns per-column date/time profile metadata into a DataFrame of labelled bin rows. Each
 * date/time column's stored bounds become range labels, which go with its counts and column name
 * to toList. Other columns, and columns missing either metadata key, add no rows. All rows are
 * flattened and spread over four partitions.
 */
package com.ibm.spark.ingest.render

import com.ibm.spark.ingest.discovery.utils.DataTypeUtils
import com.ibm.spark.ingest.profile.ProfileUtils
import org.apache.spark.sql._

object RenderDateTime extends RenderAny {

  private val EMPTY = ""
  private val NA_NA = "N/A-N/A"
  private val NA = "N/A"

  def render(df: DataFrame): DataFrame = {
    import df.sqlContext.implicits._

    val columns = df.columns

    val data = columns.zipWithIndex.map {
      case (c, i) =>
        if (DataTypeUtils.isDateTime(df.schema(i).dataType)) {
          try {
            val bins = df.schema(i).metadata.getStringArray(ProfileUtils.BINS)
            val values = df.schema(i).metadata.getLongArray(ProfileUtils.VALUES)

            // Each bin label spans from its own bound to the next one; the last bound yields no label
            toList(bins.zipWithIndex.map {
              case (x, j) => {
                if (j != bins.length - 1) {
                  // An N/A bound gives the fixed label N/A-N/A instead of being joined to the next
                  // bound.
                  if (x == NA) NA_NA
                  else x + "-" + bins(j + 1)
                } else {
                  EMPTY
                }
              }
            }.filter(_ != EMPTY), values, c).toList
          } catch {
            // Metadata lookups throw this for an absent key, so such a column yields no rows and
            // does not fail the render.
            case _: NoSuchElementException => List()
          }
        } else {
          List()
        }
    }.flatten

    val rdd = df.sqlContext.sparkContext.parallelize(data, 4)

    rdd.toDF()
  }
}
