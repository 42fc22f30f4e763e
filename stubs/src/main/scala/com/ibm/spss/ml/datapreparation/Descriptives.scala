// Stand-in for the SPSS machine-learning Descriptives estimator: computes per-field counts, missing
// counts, continuous statistics, mode and value distribution with Spark and exports them as the
// "StatXML.xml" entry of a model container (not the real library; see README).
package com.ibm.spss.ml.datapreparation

import java.io.StringWriter
import java.util.UUID
import javax.xml.stream.XMLOutputFactory

import com.ibm.spss.ml.common.{Container, ContainerEntry, ContainerManager}
import com.spss.datamodel.DataModel
import com.spss.datamodel.dataSummaries._
import org.apache.spark.sql.{Column, DataFrame, Row}
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{DoubleType, NumericType, StringType}

import scala.collection.JavaConverters._

class Descriptives(val uid: String) {

  private val params = scala.collection.mutable.Map[String, Any]()

  private def set(name: String, value: Any): Descriptives = { params.put(name, value); this }

  private def param[T](name: String, default: T): T = params.getOrElse(name, default).asInstanceOf[T]

  def setInputFieldList(fields: Array[String]): Descriptives = set("inputFieldList", fields)
  /**
   * Of these settings, fit reads only calcSummaryStats, numericDistSummaryMethod,
   * calcStrDistSummary and trimBlanks, besides inputFieldList above. The others are stored and
   * never consulted, so in this stub they change nothing, unlike in the SPSS library, where they
   * steer what the estimator computes.
   */
  def setCalcStrDistSummary(value: Boolean): Descriptives = set("calcStrDistSummary", value)
  def setCustomPctlAcc(value: String): Descriptives = set("customPctlAcc", value)
  def setCalcTargetInputPairs(value: Boolean): Descriptives = set("calcTargetInputPairs", value)
  def setCalcCustomPctl(value: Boolean): Descriptives = set("calcCustomPctl", value)
  def setOutlierHandlingMethod(value: String): Descriptives = set("outlierHandlingMethod", value)
  def setCalcDateDuration(value: Boolean): Descriptives = set("calcDateDuration", value)
  def setUseEqualFreqBinning(value: Boolean): Descriptives = set("useEqualFreqBinning", value)
  def setCalcAllPctl(value: Boolean): Descriptives = set("calcAllPctl", value)
  def setMeasureHandling(value: String): Descriptives = set("measureHandling", value)
  def setUseSupervisedMerging(value: Boolean): Descriptives = set("useSupervisedMerging", value)
  def setOutlierDetectionMethod(value: String): Descriptives = set("outlierDetectionMethod", value)
  def setCalcTimeDuration(value: Boolean): Descriptives = set("calcTimeDuration", value)
  def setNumericDistSummaryMethod(value: String): Descriptives = set("numericDistSummaryMethod", value)
  def setStorageTypeHandling(value: String): Descriptives = set("storageTypeHandling", value)
  def setTrimBlanks(value: String): Descriptives = set("trimBlanks", value)
  def setDataInterestingness(value: Boolean): Descriptives = set("dataInterestingness", value)
  def setZeroInflationHandling(value: Boolean): Descriptives = set("zeroInflationHandling", value)
  def setUseFeatureSelection(value: String): Descriptives = set("useFeatureSelection", value)
  def setZeroInflationDetection(value: Boolean): Descriptives = set("zeroInflationDetection", value)
  def setUseMissingValueHandling(value: Boolean): Descriptives = set("useMissingValueHandling", value)
  def setFieldRoleHandling(value: String): Descriptives = set("fieldRoleHandling", value)
  def setCalcSummaryStats(value: Boolean): Descriptives = set("calcSummaryStats", value)
  def setIdentifyExtremeOutliers(value: Boolean): Descriptives = set("identifyExtremeOutliers", value)

  /**
   * Summarizes each input field of df (numeric fields: continuous statistics and, with the "exact"
   * method, their value distribution; other fields: their value distribution) and exports the
   * summaries as the statistics XML entry of a container under this estimator's uid.
   */
  def fit(df: DataFrame): DescriptivesModel = {
    val fields = param[Array[String]]("inputFieldList", df.columns)
    val total = df.count()
    val summaries = fields.map(field => summarize(df, field, total))

    val model = new DataModel
    model.setDataSummaries(new DataSummaries(summaries.toList.asJava))
    val xml = new StringWriter
    model.write(XMLOutputFactory.newInstance.createXMLStreamWriter(xml))

    val manager = new ContainerManager
    manager.exportContainers(uid, Seq(new Container(Seq(new ContainerEntry(Descriptives.STAT_XML, xml.toString)))))
    new DescriptivesModel(uid, manager)
  }

  private def summarize(df: DataFrame, field: String, total: Long): FieldSummary = {
    val column = col("`" + field.replace("`", "``") + "`")
    val numeric = df.schema(field).dataType.isInstanceOf[NumericType]

    // Null (and, for numbers, NaN) values are missing; blanks are trimmed as asked
    val value = if (numeric) column else trimmed(column.cast(StringType))
    val valid = if (numeric) column.isNotNull && !isnan(column.cast(DoubleType)) else column.isNotNull
    val values = df.where(valid).select(value.as("v"))

    val continuous = if (numeric && param("calcSummaryStats", true)) Some(continuousStat(values)) else None
    val validCount = continuous.map(_._1).getOrElse(values.count())

    val withDistribution = if (numeric) param("numericDistSummaryMethod", "exact") == "exact"
                           else param("calcStrDistSummary", true)
    val discrete = if (withDistribution) distribution(values, validCount) else null

    new FieldSummary(field, validCount, total - validCount, continuous.map(_._2).orNull, discrete)
  }

  private def trimmed(c: Column): Column = param("trimBlanks", "NONE").toUpperCase match {
    case "LEADING" => ltrim(c)
    case "TRAILING" => rtrim(c)
    case "BOTH" => trim(c)
    case _ => c
  }

  /** Valid count and the continuous statistics (sample moments, bias-corrected skewness and kurtosis). */
  private def continuousStat(values: DataFrame): (Long, ContinuousStat) = {
    val v = col("v").cast(DoubleType)
    val row: Row = values.agg(count(v), min(v), max(v), avg(v), var_samp(v), skewness(v), kurtosis(v),
      sum(lit(1.0) / v)).head()
    val n = row.getLong(0).toDouble

    def opt(i: Int): Option[Double] = if (row.isNullAt(i)) None else Some(row.getDouble(i)).filterNot(_.isNaN)

    val minimum = opt(1)
    val maximum = opt(2)
    val mean = opt(3)
    val variance = if (n > 1) opt(4) else None
    val stdDev = variance.map(math.sqrt)
    val spread = stdDev.filter(_ > 0)
    val seSkewness = if (n > 2) Some(math.sqrt(6 * n * (n - 1) / ((n - 2) * (n + 1) * (n + 3)))) else None
    val stats = Map(
      ContinuousStat.MINIMUM -> minimum,
      ContinuousStat.MAXIMUM -> maximum,
      ContinuousStat.RANGE -> (for (a <- minimum; b <- maximum) yield b - a),
      ContinuousStat.MEAN -> mean,
      ContinuousStat.HARMONIC_MEAN -> (if (minimum.exists(_ > 0)) opt(7).map(n / _) else None),
      ContinuousStat.VARIANCE -> variance,
      ContinuousStat.STD_DEV -> stdDev,
      ContinuousStat.STD_ERR_MEAN -> stdDev.map(_ / math.sqrt(n)),
      ContinuousStat.COEFFICIENT_VARIATION -> (for (s <- stdDev; m <- mean if m != 0) yield s / m),
      ContinuousStat.SKEWNESS -> (for (_ <- spread; g1 <- opt(5) if n > 2)
        yield g1 * math.sqrt(n * (n - 1)) / (n - 2)),
      ContinuousStat.STD_ERR_SKEWNESS -> seSkewness,
      ContinuousStat.KURTOSIS -> (for (_ <- spread; g2 <- opt(6) if n > 3)
        yield ((n + 1) * g2 + 6) * (n - 1) / ((n - 2) * (n - 3))),
      ContinuousStat.STD_ERR_KURTOSIS -> (for (se <- seSkewness if n > 3)
        yield math.sqrt(4 * (n * n - 1) * se * se / ((n - 3) * (n + 5))))
    )
    (row.getLong(0), new ContinuousStat(stats.mapValues(_.map(java.lang.Double.valueOf).orNull).map(identity)))
  }

  /** The exact value distribution, most frequent value first; its first value is the mode. */
  private def distribution(values: DataFrame, validCount: Long): DiscreteStat = {
    val counts = values.groupBy("v").count().collect()
      .map(r => (r.get(0).toString, r.getLong(1)))
      .sortBy { case (value, n) => (-n, value) }
    val categories = counts.map { case (value, n) =>
      new Category.Builder().setValue(value).setCount(n).setPercentage(100.0 * n / validCount).build()
    }
    new DiscreteStat.Builder()
      .setMode(counts.headOption.map(_._1).getOrElse(""))
      .setDistributionSummary(new DistributionSummary.Builder()
        .setCategories(new java.util.ArrayList[Category](categories.toList.asJava)).build())
      .build()
  }
}

object Descriptives {
  val STAT_XML = "StatXML.xml"

  def apply(): Descriptives = new Descriptives("descriptives_" + UUID.randomUUID().toString)
}

/** The fitted descriptives: the containers it exported are in manager under uid. */
class DescriptivesModel(val uid: String, val manager: ContainerManager)
