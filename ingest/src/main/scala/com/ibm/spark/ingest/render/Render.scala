package com.ibm.spark.ingest.render

import org.apache.spark.sql.DataFrame

/**
 * Renders the profile or the discovered types held in the metadata of a DataFrame's columns as a
 * DataFrame of (column, label, value) rows.
 */
object Render {
  val LABELS = "labels"
  val STATS = "stats"
  val TYPES = "types"
  val HISTOGRAM = "histogram"
  val DATETIME = "datetime"

  /**
   * @param mode "labels" (top categories), "stats" (numeric statistics), "types" (discovered
   *             types), "histogram" or "histogram2" (first or second numeric histogram),
   *             "datetime" (date/time histogram); case does not matter
   */
  def apply(df: DataFrame, mode: String): DataFrame = mode.toLowerCase match {
    case LABELS => RenderLabels.render(df)
    case STATS => RenderStats.render(df)
    case TYPES => RenderTypes.render(df)
    case DATETIME => RenderDateTime.render(df)
    case histogram if histogram.startsWith(HISTOGRAM) => RenderHistogram.render(df, histogram)
    case _ => throw new IllegalArgumentException("Unknown render mode: " + mode)
  }
}
