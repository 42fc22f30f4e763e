package com.ibm.spark.ingest.profile.descriptives

import com.spss.datamodel.dataSummaries.FieldSummary

import scala.collection.JavaConverters._

/**
 * Equal-width histogram over the range of a field, counted from the field's exact value
 * distribution. Gives bucketCount + 1 edges and bucketCount counts; the last bin holds the
 * maximum. A field with a single value gets one bin, a field without valid values none.
 */
private[descriptives] object Histogram {

  def apply(fieldSummary: FieldSummary, bucketCount: Integer): (Array[Double], Array[Long]) = {
    val stats = fieldSummary.getContinuousStatisticsExt
    val distribution = fieldSummary.getDiscreteStatisticsExt
    if (stats == null || stats.getMinimum == null || stats.getMaximum == null || distribution == null) {
      (Array.empty[Double], Array.empty[Long])
    } else {
      val min = stats.getMinimum.doubleValue
      val max = stats.getMaximum.doubleValue
      val bins = if (max > min) math.max(bucketCount.intValue, 1) else 1
      val width = (max - min) / bins
      val edges = Array.tabulate(bins + 1)(i => if (i == bins) max else min + i * width)
      val counts = new Array[Long](bins)

      distribution.getDistributionSummary.getCategories.asScala.foreach(category => {
        val value = category.getValue.toDouble
        // the estimate from the width is moved by one where rounding put it beside the edges
        val i = if (width == 0) 0 else math.min(math.max(((value - min) / width).toInt, 0), bins - 1)
        val bin = if (value < edges(i) && i > 0) i - 1
                  else if (i < bins - 1 && value >= edges(i + 1)) i + 1
                  else i
        counts(bin) += category.getCount
      })
      (edges, counts)
    }
  }
}
