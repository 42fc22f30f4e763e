package com.ibm.spark.ingest.profile

import java.text.SimpleDateFormat

import org.apache.spark.sql.types._

/**
 * Metadata keys, options and helpers of the profile.
 *
 * A numeric column gets "StatsNames"/"Stats" and two histograms of different granularity: bin
 * edges under "Bins" and counts under "Values", and the second histogram under the same keys
 * with SECOND_HISTOGRAM appended ("Bins2", "Values2", read by the "histogram2" render mode).
 * A date/time column gets the two histograms with its edges as date strings. Any other column gets
 * "StatsNames"/"Stats", its top categories under "Labels" and their counts under "Values".
 */
object ProfileUtils {
  val BINS = "Bins"
  val VALUES = "Values"
  val LABELS = "Labels"
  val PERCENTAGES = "Percentages"
  val STATS = "Stats"
  val STATS_NAMES = "StatsNames"
  val SECOND_HISTOGRAM = "2"

  // options: number of bins of each histogram, number of top categories
  val NUMBER_OF_BINS = "bins"
  val NUMBER_OF_BINS2 = "bins2"
  val NUMBER_OF_CATEGORIES = "categories"
  val DEFAULT_NUMBER_OF_BINS: Integer = 10
  val DEFAULT_NUMBER_OF_BINS2: Integer = 50
  val DEFAULT_NUMBER_OF_CATEGORIES: Integer = 20

  /** Names of the statistics of a numeric column, in the order of its "Stats" */
  val CONTINUOUS_STATISTICS: Array[String] = Array("count", "minimum", "maximum", "range", "mean",
    "harmonicMean", "variance", "stdDev", "stdErrMean", "coefficientVariation", "skewness",
    "stdErrSkewness", "kurtosis", "stdErrKurtosis")

  private val NULL = "null"
  private val DATE_FORMAT = "yyyy-MM-dd"
  private val TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss"

  /**
   * Text of a value: "null" for null and for a NaN or infinite number, otherwise its toString with
   * the characters that JSON escapes escaped.
   */
  def any2String(value: Any): String = value match {
    case null => NULL
    case d: Double => if (d.isNaN || d.isInfinite) NULL else d.toString
    case f: Float => any2String(f.toDouble)
    case x => escape(x.toString)
  }

  private def escape(s: String): String = s.flatMap {
    case '"' => "\\\""
    case '\\' => "\\\\"
    case '\n' => "\\n"
    case '\r' => "\\r"
    case '\t' => "\\t"
    case c if c < ' ' => "\\u%04x".format(c.toInt)
    case c => c.toString
  }

  /** Text of epoch milliseconds: a date for a date column, a date and time otherwise. */
  def date2String(millis: Long, field: StructField): String = {
    val format = if (field.dataType == DateType) DATE_FORMAT else TIMESTAMP_FORMAT
    new SimpleDateFormat(format).format(new java.util.Date(millis))
  }

  def getNumericProfile(statsNames: Array[String], stats: Array[String],
                        bins: Array[Double], values: Array[Long],
                        bins2: Array[Double], values2: Array[Long], metadata: Metadata): Metadata = {
    new MetadataBuilder().withMetadata(metadata)
      .putStringArray(STATS_NAMES, statsNames)
      .putStringArray(STATS, stats)
      .putDoubleArray(BINS, bins)
      .putLongArray(VALUES, values)
      .putDoubleArray(BINS + SECOND_HISTOGRAM, bins2)
      .putLongArray(VALUES + SECOND_HISTOGRAM, values2)
      .build()
  }

  def getDateTimeProfile(bins: Array[String], values: Array[Long],
                         bins2: Array[String], values2: Array[Long], metadata: Metadata): Metadata = {
    new MetadataBuilder().withMetadata(metadata)
      .putStringArray(BINS, bins)
      .putLongArray(VALUES, values)
      .putStringArray(BINS + SECOND_HISTOGRAM, bins2)
      .putLongArray(VALUES + SECOND_HISTOGRAM, values2)
      .build()
  }

  def getCategoricalProfile(statsNames: Array[String], stats: Array[String], labels: Array[String],
                            values: Array[Long], percentages: Array[Double], metadata: Metadata): Metadata = {
    new MetadataBuilder().withMetadata(metadata)
      .putStringArray(STATS_NAMES, statsNames)
      .putStringArray(STATS, stats)
      .putStringArray(LABELS, labels)
      .putLongArray(VALUES, values)
      .putDoubleArray(PERCENTAGES, percentages)
      .build()
  }
}
