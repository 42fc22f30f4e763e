/*
 * Builds a DataFrame of labelled bin rows from numeric-column profile metadata. A key suffix
 * derived from the histogram name picks which stored histogram is read. Each numeric column's
 * bounds become range labels, passed with their counts to toList. Columns that are not numeric, or
 * that lack the keys, yield no rows.
 */
package com.ibm.spark.ingest.render

import com.ibm.spark.ingest.discovery.utils.DataTypeUtils
import com.ibm.spark.ingest.profile.ProfileUtils
import org.apache.spark.sql._

object RenderHistogram extends RenderAny {

  private val EMPTY = ""
  private val NAN_NAN = "NaN-NaN"

  def render(df: DataFrame, histogram: String): DataFrame = {
    import df.sqlContext.implicits._

    // Metadata keys carry the histogram name's remainder as suffix
    val suffix = histogram diff Render.HISTOGRAM

    val columns = df.columns

    val data = columns.zipWithIndex.map {
      case (c, i) =>
        if (DataTypeUtils.isNumeric(df.schema(i).dataType)) {
          try {
            val bins = df.schema(i).metadata.getDoubleArray(ProfileUtils.BINS + suffix)
            val values = df.schema(i).metadata.getLongArray(ProfileUtils.VALUES + suffix)

            // With bounds 0.0, 5.0, 10.0 the labels are 0.0-5.0 and 5.0-10.0, and the last bound's
            // empty placeholder is filtered out.
            toList(bins.zipWithIndex.map {
              case (x, j) => {
                if (j != bins.length - 1) {
                  // -Double.MaxValue marks the bin holding NaN values
                  if (x == -Double.MaxValue) NAN_NAN
                  else x + "-" + bins(j + 1)
                } else {
                  EMPTY
                }
              }
            }.filter(_ != EMPTY), values, c).toList
          } catch {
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
