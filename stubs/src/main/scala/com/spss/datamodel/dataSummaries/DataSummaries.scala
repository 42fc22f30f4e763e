// Stand-in for the SPSS data model's data summaries (per-field statistics read back from the
// statistics XML), holding only what DescriptivesProfiler calls (not the real library; see README).
package com.spss.datamodel.dataSummaries

/** One value of a field and how often it occurs. */
class Category(value: String, count: Long, percentage: Double) {
  def getValue: String = value
  def getCount: Long = count
  def getPercentage: Double = percentage
}

object Category {
  class Builder {
    private var value: String = ""
    private var count: Long = 0L
    private var percentage: Double = 0.0

    def setValue(value: String): Builder = { this.value = value; this }
    def setCount(count: Long): Builder = { this.count = count; this }
    def setPercentage(percentage: Double): Builder = { this.percentage = percentage; this }
    def build(): Category = new Category(value, count, percentage)
  }
}

/** The value distribution of a field. */
class DistributionSummary(categories: java.util.List[Category]) {
  def getCategories: java.util.List[Category] = categories
}

object DistributionSummary {
  class Builder {
    private var categories: java.util.List[Category] = new java.util.ArrayList[Category]()

    def setCategories(categories: java.util.List[Category]): Builder = { this.categories = categories; this }
    def build(): DistributionSummary = new DistributionSummary(categories)
  }
}

/** Statistics of a field taken as a set of values: its mode and value distribution. */
class DiscreteStat(mode: String, distributionSummary: DistributionSummary) {
  def getMode: String = mode
  def getDistributionSummary: DistributionSummary = distributionSummary
}

object DiscreteStat {
  class Builder {
    private var mode: String = ""
    private var distributionSummary: DistributionSummary = new DistributionSummary.Builder().build()

    def setMode(mode: String): Builder = { this.mode = mode; this }
    def setDistributionSummary(summary: DistributionSummary): Builder = { this.distributionSummary = summary; this }
    def build(): DiscreteStat = new DiscreteStat(mode, distributionSummary)
  }
}

/** Statistics of a continuous field; a statistic the values do not define is null. */
class ContinuousStat(val values: Map[String, java.lang.Double]) {
  private def get(name: String): java.lang.Double = values.getOrElse(name, null)

  def getMinimum: java.lang.Double = get(ContinuousStat.MINIMUM)
  def getMaximum: java.lang.Double = get(ContinuousStat.MAXIMUM)
  def getRange: java.lang.Double = get(ContinuousStat.RANGE)
  def getMean: java.lang.Double = get(ContinuousStat.MEAN)
  def getHarmonicMean: java.lang.Double = get(ContinuousStat.HARMONIC_MEAN)
  def getVariance: java.lang.Double = get(ContinuousStat.VARIANCE)
  def getStdDev: java.lang.Double = get(ContinuousStat.STD_DEV)
  def getStdErrMean: java.lang.Double = get(ContinuousStat.STD_ERR_MEAN)
  def getCoefficientVariation: java.lang.Double = get(ContinuousStat.COEFFICIENT_VARIATION)
  def getSkewness: java.lang.Double = get(ContinuousStat.SKEWNESS)
  def getStdErrSkewness: java.lang.Double = get(ContinuousStat.STD_ERR_SKEWNESS)
  def getKurtosis: java.lang.Double = get(ContinuousStat.KURTOSIS)
  def getStdErrKurtosis: java.lang.Double = get(ContinuousStat.STD_ERR_KURTOSIS)
}

object ContinuousStat {
  val MINIMUM = "minimum"
  val MAXIMUM = "maximum"
  val RANGE = "range"
  val MEAN = "mean"
  val HARMONIC_MEAN = "harmonicMean"
  val VARIANCE = "variance"
  val STD_DEV = "stdDev"
  val STD_ERR_MEAN = "stdErrMean"
  val COEFFICIENT_VARIATION = "coefficientVariation"
  val SKEWNESS = "skewness"
  val STD_ERR_SKEWNESS = "stdErrSkewness"
  val KURTOSIS = "kurtosis"
  val STD_ERR_KURTOSIS = "stdErrKurtosis"

  val NAMES: Seq[String] = Seq(MINIMUM, MAXIMUM, RANGE, MEAN, HARMONIC_MEAN, VARIANCE, STD_DEV, STD_ERR_MEAN,
    COEFFICIENT_VARIATION, SKEWNESS, STD_ERR_SKEWNESS, KURTOSIS, STD_ERR_KURTOSIS)
}

/**
 * The summary of one field: valid and missing counts, continuous statistics (null for a
 * non-numeric field) and discrete statistics (null when no distribution was computed).
 */
class FieldSummary(fieldName: String, validCount: Long, missingCount: Long,
                   continuousStatistics: ContinuousStat, discreteStatistics: DiscreteStat) {
  def getFieldName: String = fieldName
  def getValidCount: Long = validCount
  def getMissingCount: Long = missingCount
  def getContinuousStatisticsExt: ContinuousStat = continuousStatistics
  def getDiscreteStatisticsExt: DiscreteStat = discreteStatistics
}

/** The field summaries of a data model. */
class DataSummaries(fieldSummaries: java.util.List[FieldSummary]) {
  def getFieldSummaries: java.util.List[FieldSummary] = fieldSummaries
}
