package com.ibm.spark.ingest.profile.descriptives

import java.io.{PrintWriter, StringReader, StringWriter}
import javax.xml.stream.XMLInputFactory

import com.ibm.spark.ingest.discovery.ConversionImplicits.DataFrameUtils
import com.ibm.spark.ingest.discovery.semantic.SemanticTypeInferer
import com.ibm.spark.ingest.discovery.utils.DataTypeUtils
import com.ibm.spark.ingest.profile.ProfileUtils
import com.ibm.spark.ingest.profile.Profiler
import com.ibm.spark.ingest.EnrichOptions
import com.ibm.spark.ingest.Extensions.DataFrameExtensions
import com.ibm.spss.ml.common.Container
import com.ibm.spss.ml.datapreparation.Descriptives
import com.ibm.spss.ml.datapreparation.DescriptivesModel
import com.spss.datamodel.DataModel
import com.spss.datamodel.dataSummaries._
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.types._

import scala.collection.JavaConversions._
import scala.collection.JavaConverters._
import scala.util.{Failure, Success, Try}

private [descriptives] class DescriptivesProfiler extends Profiler {

  override def profile(df: DataFrame, options: Map[String, Any]): DataFrame = {
    // If semantic types are defined as part of the DataFrame or requested through an option,
    // use them. Otherwise, profile for primitive types only
    val inferSemanticTypes = options.getOrElse(EnrichOptions.SEMANTIC_TYPES, false).asInstanceOf[Boolean]
    // Adding the semantic or primitive flag affects only _options; the inferred-type check below
    // still reads the caller's options.
    val _options = if (SemanticTypeInferer.isSemanticDefined(df) || inferSemanticTypes) {
      // If the df has its fields enriched with semantic types, do not throw away the semantic types.
      // The semantic types will be used to profile according to semantic type
      options + (EnrichOptions.SEMANTIC_TYPES -> true)
    } else {
      options + (EnrichOptions.PRIMITIVE_TYPES -> true)
    }

    // drive the profiling according to whether or not we're enriching the existing fields
    // with the converted types
    val useInferredType = options.getOrElse(EnrichOptions.USE_INFERRED_TYPE, false).asInstanceOf[Boolean]
    if (useInferredType) calculateForInferredTypes(df, _options) else calculate(df, _options)
  }

  // Any exception thrown by fit is caught and returned as a Failure.
  def process(d: Descriptives, df: DataFrame): Try[DescriptivesModel] = Try(d.fit(df))

  private def calculate(df: DataFrame, options: Map[String, Any]): DataFrame = {
    // Get all the columns from the dataframe, or the specified ones
    val columns = df.columns
    // The option must hold an Array[String], otherwise the cast throws. An empty array means every
    // column is profiled.
    val desiredColumns = options.getOrElse(EnrichOptions.COLUMNS, Array.empty[String]).asInstanceOf[Array[String]]
    val profilableColumns = if (desiredColumns.isEmpty) columns else desiredColumns
    var _df = df

    // Constructs spss.ml class for descriptives providing parameters and input data.
    val descriptives = Descriptives()
      .setInputFieldList(profilableColumns)
      .setCalcStrDistSummary(true)
      .setCustomPctlAcc("none")
      .setCalcTargetInputPairs(false)
      .setCalcCustomPctl(false)
      .setOutlierHandlingMethod("markOut")
      .setCalcDateDuration(false)
      .setUseEqualFreqBinning(false)
      .setCalcAllPctl(true)
      .setMeasureHandling("none")
      .setUseSupervisedMerging(false)
      .setOutlierDetectionMethod("none")
      .setCalcTimeDuration(false)
      .setNumericDistSummaryMethod("exact")
      .setStorageTypeHandling("none")
      .setTrimBlanks("NONE")
      .setDataInterestingness(false)
      .setZeroInflationHandling(false)
      .setUseFeatureSelection("none")
      .setZeroInflationDetection(false)
      .setUseMissingValueHandling(false)
      .setFieldRoleHandling("none")
      .setCalcSummaryStats(true)
      .setIdentifyExtremeOutliers(false)

    // normalize the df before handing it to SPSS
    val normalized = df.normalize()

    // data type of each profiled column, with structs treated as strings
    val dataTypes = profilableColumns
                    .map(column => {
                      val dataType = df.schema(column).dataType
                      // Struct columns are mapped to StringType here, so they take the categorical
                      // branch below.
                      column -> (if (DataTypeUtils.isStruct(dataType)) StringType else dataType)
                    }).toMap

    // On failure, or when no containers come back, the input DataFrame is returned without profile
    // metadata.
    process(descriptives, normalized) match {
      case Success(model: DescriptivesModel) =>
        model.manager.importContainers(descriptives.uid) match {
          case Some(containers) =>
            for {
              container <- containers
              if hasStatXml(container)
            } {
              // Handles DataModels
              val content = container.containerEntry(DescriptivesProfiler.STAT_XML).get.stringContent
              val datamodel = new DataModel
              val xmlFactory = XMLInputFactory.newInstance
              // External entities are turned off before parsing, so the stat XML content cannot
              // make the reader resolve outside resources.
              xmlFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, java.lang.Boolean.FALSE)
              val xmlReader = xmlFactory.createXMLStreamReader(new StringReader(content))
              datamodel.read(xmlReader)
              val fieldSummaries = datamodel.getDataSummaries.getFieldSummaries
              fieldSummaries.foreach(fieldSummary => {
                // Now that we have a DataSummary conforming to definitions,
                // we need to add it to field
                val dataType = dataTypes(fieldSummary.getFieldName)
                if (DataTypeUtils.isNumeric(dataType)) {
                  // Handler for Numeric Summary
                  _df = profileNumeric(_df, options, fieldSummary)
                } else if (DataTypeUtils.isDateTime(dataType)) {
                  // Handler for Date Summary
                  _df = profileDateTime(_df, options, fieldSummary)
                } else if (!(DataTypeUtils.isArray(dataType) || DataTypeUtils.isMap(dataType))) {
                  _df = profileCategorical(_df, options, fieldSummary)
                }
              }
              )
            }
          case None =>
        }
      case Failure(t) =>
        onFailure(t)
    }
    // Each summary's handler works on the frame left by the one before, so the metadata of all
    // profiled columns accumulates here.
    _df
  }

  /*
    * handler for any exception from pipeline execution
    */
  private def onFailure(t: Throwable): Unit = {
    val sw = new StringWriter
    t.printStackTrace(new PrintWriter(sw))
    // The error is only printed, never rethrown, so callers cannot tell a failed profile from an
    // empty one.
    println(sw.toString)
  }

  /*
   * Manages a numeric profile, which consists of
   * - stats (count, min, max, range, mean, harmonic mean, variance, stddev, std error of mean,
   *   coefficient of variation, skewness, kurtosis and their std errors)
   * - two histograms
   */
  private def profileNumeric(df: DataFrame, options: Map[String, Any], fieldSummary: FieldSummary): DataFrame = {
    // Handler for Numeric Summary
    val colName = fieldSummary.getFieldName
    // Bin-count options must hold Integer values. The two counts yield two histograms of different
    // granularity for the same field.
    val bucketCount = options.getOrElse(ProfileUtils.NUMBER_OF_BINS, ProfileUtils.DEFAULT_NUMBER_OF_BINS).asInstanceOf[Integer]
    val bucketCount2 = options.getOrElse(ProfileUtils.NUMBER_OF_BINS2, ProfileUtils.DEFAULT_NUMBER_OF_BINS2).asInstanceOf[Integer]

    // stats
    val continuousStatisticsExt = fieldSummary.getContinuousStatisticsExt
    val discreteStatisticsExt = fieldSummary.getDiscreteStatisticsExt
    val count = ProfileUtils.any2String(fieldSummary.getValidCount)
    val minimum = ProfileUtils.any2String(continuousStatisticsExt.getMinimum)
    val maximum = ProfileUtils.any2String(continuousStatisticsExt.getMaximum)
    val range = ProfileUtils.any2String(continuousStatisticsExt.getRange)
    val mean = ProfileUtils.any2String(continuousStatisticsExt.getMean)
    val harmonicMean = ProfileUtils.any2String(continuousStatisticsExt.getHarmonicMean)
    val variance = ProfileUtils.any2String(continuousStatisticsExt.getVariance)
    val stdDev = ProfileUtils.any2String(continuousStatisticsExt.getStdDev)
    val stdErrMean = ProfileUtils.any2String(continuousStatisticsExt.getStdErrMean)
    val coefficientVariation = ProfileUtils.any2String(continuousStatisticsExt.getCoefficientVariation)
    val skewness = ProfileUtils.any2String(continuousStatisticsExt.getSkewness)
    val stdErrSkewness = ProfileUtils.any2String(continuousStatisticsExt.getStdErrSkewness)
    val kurtosis = ProfileUtils.any2String(continuousStatisticsExt.getKurtosis)
    val stdErrKurtosis = ProfileUtils.any2String(continuousStatisticsExt.getStdErrKurtosis)

    val hist = numericHistogram(fieldSummary, bucketCount)
    val hist2 = numericHistogram(fieldSummary, bucketCount2)
    val metadata = df.schema(colName).metadata
    val stats = Array(count, minimum, maximum, range, mean, harmonicMean,
      variance, stdDev, stdErrMean, coefficientVariation, skewness,  stdErrSkewness, kurtosis, stdErrKurtosis)
    val statsnames = ProfileUtils.CONTINUOUS_STATISTICS
    // The column keeps its data; only its metadata is replaced with the numeric profile built from
    // the stats and both histograms.
    df.withColumn(colName, df(colName).as(colName, ProfileUtils.getNumericProfile(statsnames, stats,
      hist._1, hist._2, hist2._1, hist2._2, metadata)))
  }

  def numericHistogram(fieldSummary: FieldSummary, bucketCount: Integer): (Array[Double], Array[Long]) = {
    val _hist = Histogram(fieldSummary, bucketCount)
    // deal with missing values
    val totalCount = fieldSummary.getValidCount.toLong + fieldSummary.getMissingCount
    val nonNullCount = fieldSummary.getValidCount.toLong

    // When values are missing, a leading bucket with edge -Double.MaxValue holds their count,
    // which puts it before every real bin; for 90 valid and 10 missing it adds a count of 10.
    if (nonNullCount != totalCount) {
      (Array(-Double.MaxValue) ++ _hist._1, Array(totalCount - nonNullCount) ++ _hist._2)
    } else {
      _hist
    }
  }

  private def profileDateTime(df: DataFrame, options: Map[String, Any], fieldSummary: FieldSummary): DataFrame = {
    // Handler for Date Summary
    val colName = fieldSummary.getFieldName
    val bucketCount = options.getOrElse(ProfileUtils.NUMBER_OF_BINS, ProfileUtils.DEFAULT_NUMBER_OF_BINS).asInstanceOf[Integer]
    val bucketCount2 = options.getOrElse(ProfileUtils.NUMBER_OF_BINS2, ProfileUtils.DEFAULT_NUMBER_OF_BINS2).asInstanceOf[Integer]
    val (bins1, values1) = dateTimeHistogram(fieldSummary, bucketCount, df, colName)
    val (bins2, values2) = dateTimeHistogram(fieldSummary, bucketCount2, df, colName)

    val metadata = df.schema(colName).metadata

    df.withColumn(colName, df(colName).as(colName, ProfileUtils.getDateTimeProfile(bins1, values1,
        bins2, values2, metadata)))
  }

  def dateTimeHistogram(fieldSummary: FieldSummary, bucketCount: Integer,
                        df: DataFrame, colName: String): (Array[String], Array[Long]) = {
    val _hist = Histogram(fieldSummary, bucketCount)
    // deal with missing values
    val totalCount = fieldSummary.getValidCount.toLong + fieldSummary.getMissingCount
    val nonNullCount = fieldSummary.getValidCount.toLong

    val _bins = _hist._1.map(t => ProfileUtils.date2String(t.toLong, df.schema(colName)))
    // Missing values get a leading "N/A" bin, as in the numeric histogram; for 95 valid and 5
    // missing it adds a count of 5.
    if (nonNullCount != totalCount) {
      (Array("N/A") ++ _bins, Array(totalCount - nonNullCount) ++ _hist._2)
    } else {
      (_bins, _hist._2)
    }
  }

  private def getEmptyDiscreteStat(): DiscreteStat = {
    new DiscreteStat.Builder()
      .setMode("")
      .setDistributionSummary(
        new DistributionSummary.Builder()
          .setCategories(new java.util.ArrayList[Category]())
          .build())
      .build()
  }

  /**
    * Manages a categorical profile
    */
  private def profileCategorical(df: DataFrame, options: Map[String, Any], fieldSummary: FieldSummary): DataFrame = {
    val numCat = options.getOrElse(ProfileUtils.NUMBER_OF_CATEGORIES, ProfileUtils.DEFAULT_NUMBER_OF_CATEGORIES).asInstanceOf[Integer]

    // Handler for Categorical Summary
    val colName = fieldSummary.getFieldName
    // A summary without discrete statistics is profiled as having an empty mode and no categories,
    // so the getters below never hit null.
    val discreteStatisticsExt = if (fieldSummary.getDiscreteStatisticsExt == null) {
      getEmptyDiscreteStat
    } else {
      fieldSummary.getDiscreteStatisticsExt
    }

    val mode = discreteStatisticsExt.getMode

    // deal with missing values
    val missingCount = fieldSummary.getMissingCount.toLong
    val validCount = fieldSummary.getValidCount.toLong
    val totalCount = validCount + missingCount
    val _categories = discreteStatisticsExt.getDistributionSummary.getCategories.asScala.toArray
    // Missing values become one extra category with an empty label, so they compete for the top
    // numCat slots. Percentages are computed as count over totalCount, including missing, and not
    // from the summary's own percentage; 30 of 120 gives 0.25.
    val categories = if (totalCount != validCount) {
      val category = new Category.Builder()
        .setValue("")
        .setCount(missingCount.toInt)
        .build()
      _categories :+ category
    } else {
      _categories
    }

    // pick top
    // TODO: see if it's feasible to use RDD to get top N instead of sorting for memory efficiency
    val sorted = categories
      .map(category => (category.getValue, category.getCount, category.getPercentage))
      .sortBy(_._2)
      .reverse
      .take(numCat)

    // convert array of tuple to tuple of array
    val (labels, values, percentages) = sorted.foldLeft((Array.empty[String], Array.empty[Long], Array.empty[Double]))(
        (result, c) => {
          (result._1 :+ c._1, result._2 :+ c._2.toLong, result._3 :+ c._2.toDouble / totalCount)
    })

    // to build categorical profile
    val stats = Array(totalCount.toString, _categories.size.toString, mode)
    // Count includes missing values, but the category count uses _categories, so the empty
    // missing-value category is never counted.
    val statsnames = Array("count", ProfileUtils.NUMBER_OF_CATEGORIES, "mode")
    val metadata = df.schema(colName).metadata
    df.withColumn(colName,
      df(colName).as(colName, ProfileUtils.getCategoricalProfile(statsnames, stats, labels, values, percentages, metadata)))

  }

  private def calculateForInferredTypes(df: DataFrame, options: Map[String, Any]): DataFrame = {
    // The inferred-type flag is dropped so that it is not passed on to the nested enrich and
    // profile calls.
    val newOpts = options - EnrichOptions.USE_INFERRED_TYPE
    val profiledDF = df.enrich.options(newOpts).convert.enrich.options(newOpts).profile

    // Only metadata is taken from the profiled frame; names, types and rows stay those of df, and
    // every field becomes nullable. Each column of df must still exist by name in profiledDF,
    // otherwise indexOf returns -1 and the schema lookup fails.
    val profiledSchema = df.schema.map(x => {
      val colIdx = profiledDF.columns.indexOf(x.name)
      StructField(x.name, x.dataType, true, profiledDF.schema(colIdx).metadata)
    })
    df.sqlContext.createDataFrame(df.rdd, StructType(profiledSchema))
  }

  /**
    * true if the specified container has the Stat XML in it
    *
    * @param container Model container
    * @return Boolean indicating the presence of Stat XML
    */
  private def hasStatXml(container: Container): Boolean = {
    container.containerEntriesNames.contains(DescriptivesProfiler.STAT_XML)
  }
}

object DescriptivesProfiler {
  /**
   * Only containers with an entry of this name are read for field summaries.
   */
  val STAT_XML = "StatXML.xml"

  def apply(df: DataFrame, options: Map[String, Any]): DataFrame = {
    new DescriptivesProfiler().profile(df, options)
  }
}
