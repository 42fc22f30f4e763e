package com.ibm.spark.ingest.discovery

import com.ibm.spark.ingest.discovery.ConversionImplicits.{ColumnSpecUtils, DataFrameUtils, ValueConverterUtils}
import com.ibm.spark.ingest.discovery.DiscoveryUtils._
import com.ibm.spark.ingest.discovery.InputFormats._
import com.ibm.spark.ingest.discovery.PrimitiveUDF.UDF
import com.ibm.spark.ingest.discovery.ValueType._
import org.apache.spark.rdd.RDD
import com.ibm.spark.ingest.EnrichOptions._
import com.ibm.spark.ingest.discovery.reveal.RevealSpec
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, Row}

object PrimitiveTypeInferer extends TypeInferer {

  /**
   * For each column: Discover its primitive types and convert values in the column to the inferred types.
   * @param original The dataframe to inspect
   * @param parameters Parameters guiding the type inference
   * @return a new dataframe with values converted to inferred types
   */
  override def infer(original: DataFrame, parameters: Map[String, Any] = Map()): DataFrame = {
    val revealSpec: Option[RevealSpec] = RevealSpec(parameters)

    val inputFormats = InputFormats(parameters).merge(InputFormats(original))

    // THRESHOLD is a whole percentage and must be an Integer or the cast throws. For example, the
    // default 50 becomes 0.5 and 75 becomes 0.75.
    val threshold: Float = parameters.getOrElse(THRESHOLD, DEFAULT_THRESHOLD).asInstanceOf[Integer].toFloat / 100
    val toBeInferred: Array[String] = parameters.getOrElse(COLUMNS, Array[String]()).asInstanceOf[Array[String]]

    val columns = original.columns
    var result: DataFrame = original
    // The indexes of the columns whose content is revealed (string -> object)
    val revealed = scala.collection.mutable.ArrayBuffer[Int]()
    // The row count is taken once and shared by every column's proportion and null-count
    // calculation.
    val rows: Long = original.count()
    var colIndex = 0

    while (colIndex < columns.length) {
      val colName = columns(colIndex)
      val dataType = original.schema(colName).dataType
      val isComplexType = PrimitiveTypeInferer.isComplexType(original.schema(colName).metadata)
      val inferred: Boolean = (dataType != StringType) || isComplexType

      if (inferred) {
        result = onInferredElsewhere(result, rows, dataType, colName, isComplexType)
      }

      // If columns to be inferred has been explicitly specified,
      // infer it only if it is in the list.
      // If columns to be inferred has not specified,
      // infer every column that hasn't been inferred elsewhere.
      val shouldInfer: Boolean = if (inferred || toBeInferred.isEmpty) !inferred else toBeInferred.contains(colName)

      if (shouldInfer) {
        // Values are read from the original frame, because result may already hold converted
        // columns.
        val colDF = original.select(original(colName))

        val columnSpec: Option[ColumnSpec] = inputFormats(colName)

        // Get the dictionary, if any
        val dictionary: Set[String] = getDictionary(colName, parameters, revealSpec)

        // If in full-data-pass _or_ we were provided a format or columnSpec, then data is further conformed to the type.
        var discovery: PrimitiveDiscovery = columnSpec match {
          case None =>
            var discovery = inferPrimitiveType(colDF, parameters, rows, threshold)
            val valueType = discovery.candidate.valueType
            val formats = discovery.candidate.formats
            discovery.withValueConverter(Some(ValueConverter(parameters, valueType, formats, dictionary)))
          case Some(x) if isFullDataPass(columnSpec, revealSpec) => // Do another data pass only when necessary.
            if (x.valueType != UNKNOWN && x.valueType != STRING) { // then we need to fetch formats
              val discovery = inferPrimitiveType(colDF, x.valueType, rows, parameters)
              val formats = discovery.candidate.formats
              val valueConverter: ValueConverter = ValueConverter(x.columnSpec2Params(parameters),
                x.valueType, (formats ++ x.formats).distinct, dictionary)
              discovery.withValueConverter(Some(valueConverter))
            } else {
              var discovery: PrimitiveDiscovery = inferPrimitiveType(colDF, x.columnSpec2Params(parameters), rows, threshold)
              val valueType = discovery.candidate.valueType
              val formats = discovery.candidate.formats
              discovery.withValueConverter(Some(ValueConverter(x.columnSpec2Params(parameters), valueType, formats, dictionary)))
            }
          case Some(x) => // No data pass required
            val valueConverter: ValueConverter = ValueConverter(x.columnSpec2Params(parameters), x.valueType, x.formats, dictionary)
            // Without a data pass there are no real counts, so the marker stands in as the count,
            // and the spec's type and formats are taken as is.
            PrimitiveDiscovery(Array(x.valueType), Array(__NO_DATA_PASS__),
              PrimitiveCandidate(x.valueType, __NO_DATA_PASS__, x.formats), Some(valueConverter))
        }

        // Every branch of the match above sets a converter, so get does not throw here.
        val valueConverter = discovery.valueConverter.get // Attention: From here on, use the valueConverter defined here!
        val proportion = discovery.candidate.proportion
        val valueType = discovery.candidate.valueType

        var revealedType: Option[ValueType] = None
        val extractFields = parameters.getOrElse("extractFields", false).asInstanceOf[Boolean]
        val anyUdf: Option[UserDefinedFunction] = if (extractFields) Some(UDF(valueConverter).toUdf_Any()) else None

        val udf: Option[UserDefinedFunction] = revealSpec match {
          // All values in the column have the same type
          case _ if 1.0 == proportion && (valueType != STRING || dictionary.isEmpty) => anyUdf
          // Not all values in the column have the same type
          // Note: Dictionary encoding only applies to String types. Therefore, use this column only if it is a column "to be revealed"
          case some: Some[RevealSpec] if some.get.isReveable(colName) =>
            // These indexes are handed to reveal at the end, so only columns converted here are
            // revealed.
            revealed += colIndex
            revealedType = Some(valueType)
            some.get.revealType match {
              case StringType => Some(UDF(valueConverter).toUdf_String())
              case _ => Some(UDF(valueConverter).toUdf_Struct())
            }
          case _ => anyUdf
        }

        // Attach discovery metadata to each column as an extra metadata layer
        val column = original(colName)
        discovery = finalizeDiscovery(discovery, revealedType)
        discovery = discovery.withThreshold(threshold)

        result = withColumn(parameters, discovery, columnSpec, result, colName, column, udf)
      }
      colIndex += 1
    }
    if(revealSpec.isDefined){
      result.reveal(revealSpec.get.withRevealed(revealed.toSet))
    }
    else {
      result
    }
  }

  /**
   * @param df the df
   * @param rows # rows
   * @param dataType current dataType
   * @param colName column
   * @param complexType is it a complex type
   * @return a new df which encodes the inference that was performed elsewhere
   */
  def onInferredElsewhere(df: DataFrame, rows: Long, dataType: DataType, colName: String, complexType: Boolean): DataFrame = {
    // Spark type names are capitalized to match ValueType names, for example "integer" to
    // "Integer". Types with no matching ValueType leave the frame unchanged.
    ValueType.find(dataType.typeName.capitalize) match {
      case Some(valueType: ValueType) if !complexType =>
        // infer a count of 1L for the primitive type
        val nonNullCount = df.select(colName).filter(s"`$colName` IS NOT NULL").count()
        val (types: Array[ValueType], counts: Array[Long]) =
          // With nulls present, the nulls are recorded as UNKNOWN with their real counts. For
          // example, 10 rows with 7 non-null give UNKNOWN 3 and the type 7. With no nulls, only a
          // single count of 1 is stored, not the row count.
          if (nonNullCount != rows)
            (Array[ValueType](UNKNOWN, valueType), Array[Long](rows - nonNullCount, nonNullCount))
          else
            (Array[ValueType](valueType), Array[Long](1L))

        val discovery = PrimitiveDiscovery(types = types, counts = counts,
          candidate = PrimitiveCandidate(valueType, 1.0), valueConverter = None)

        val discoveredMetadata: Metadata = getDiscoveredMetadata(discovery, df.schema(colName).metadata)
        df.withColumn(colName, df.col(colName).as(colName, discoveredMetadata))
      case _ => df
    }
  }

  def finalizeDiscovery(discovery: PrimitiveDiscovery, revealed_type: Option[ValueType]): PrimitiveDiscovery = {
    revealed_type match {
      case Some(rt) => discovery.withRevealed(true)
      case None => discovery
    }
  }

  /**
   * Get the types discovered in the column
   * @param valueTypeRDD The discovered value type and formats of each value
   * @param rows # rows
   * @return The discovered types with their counts, and the candidate type. Should typically contain only one type, unless the column contains strings
   *         that can be cast to another type as well as strings that cannot be cast to that type (which may also include empty strings, nulls, etc).
   */
  private def getDiscoveredTypes(valueTypeRDD: RDD[(ValueType, Array[String])], rows: Long): PrimitiveDiscovery = {
    // getPrimitiveType yields exactly one pair per row, so these counts add up to the row count.
    val countsRDD: RDD[(ValueType, Long)] = valueTypeRDD.map(x => (x._1, 1L)).reduceByKey(_ + _)

    val mapOfCounts: scala.collection.Map[ValueType, Long] = countsRDD.collectAsMap()

    // STRING and UNKNOWN (null or empty values) both count against the candidate proportion.
    val (unknownMapOfCounts, knownMapOfCounts) = mapOfCounts.partition(x => x._1 == STRING || x._1 == UNKNOWN)
    val unknownTypeCount = unknownMapOfCounts.foldLeft(0L)(_ + _._2)

    val knownTypeCount = knownMapOfCounts.foldLeft(0L)(_ + _._2)

    // The candidate is the largest known type under ValueType's ordering. Its proportion counts
    // every known type, not just this one. For example, 6 and 2 values of two known types plus 2
    // empties in 10 rows give 0.8.
    val candidateType: ValueType = if(knownMapOfCounts.isEmpty) STRING else knownMapOfCounts.keys.max
    // With rows equal to 0 this is NaN, so the threshold test below fails and the column falls
    // back to STRING.
    val candidate = PrimitiveCandidate(candidateType, (1.0 * knownTypeCount) / rows)

    val (types, counts) = mapOfCounts.toList.unzip

    PrimitiveDiscovery(types = types.toArray, counts = counts.toArray, candidate = candidate, valueConverter = None)
  }

  private def inferPrimitiveType(colDF: DataFrame, parameters: Map[String, Any], rows: Long, threshold: Float): PrimitiveDiscovery = {
    val td = new TypeDiscoverer(parameters)
    // Compute a RDD of: (valueType, Array(formats))
    val valueTypeRDD: RDD[(ValueType, Array[String])] = colDF.rdd.flatMap(row => getPrimitiveType(row, td))

    val discovery: PrimitiveDiscovery = getDiscoveredTypes(valueTypeRDD, rows)
    val candidate = discovery.candidate

    if(candidate.proportion >= threshold) {
      // Only DATE and TIMESTAMP carry formats, so only they cost the extra pass to collect them.
      val formats: Array[String] = if(candidate.valueType == DATE || candidate.valueType == TIMESTAMP) {
        collectFormats(candidate.valueType, valueTypeRDD)
      } else {
        Array[String]()
      }
      discovery.withCandidate(candidate.withFormats(formats))
    } else {
      // Below the threshold the column stays STRING, with the complementary share. For example, 3
      // known values in 10 rows with threshold 0.5 give STRING at 0.7.
      discovery.withCandidate(PrimitiveCandidate(STRING, 1.0 - candidate.proportion, Array.empty[String]))
    }
  }

  private def inferPrimitiveType(colDF: DataFrame, valueType: ValueType, rows: Long, parameters: Map[String, Any]): PrimitiveDiscovery = {
    val td = new TypeDiscoverer(parameters)
    // Compute a RDD of: (valueType, Array(formats))
    val valueTypeRDD: RDD[(ValueType, Array[String])] = colDF.rdd.flatMap(row => getPrimitiveType(row, td))

    // Formats come only from values that were themselves discovered as the requested type.
    val formats = collectFormats(valueType, valueTypeRDD)

    val discovery: PrimitiveDiscovery = getDiscoveredTypes(valueTypeRDD, rows)
    val candidate = discovery.candidate

    // The type is fixed by the spec. If the data mostly points elsewhere, its proportion is
    // reported as 0.
    val proportion = if(valueType == candidate.valueType) candidate.proportion else 0.0

    discovery.withCandidate(PrimitiveCandidate(valueType, proportion, formats))
  }

  private def collectFormats(valueType: ValueType, rdd: RDD[(ValueType, Array[String])]): Array[String] = {
    rdd
      .filter(x => x._1 == valueType)
      .values
      .flatMap(x => x)
      .distinct()
      .collect()
  }

  private def getPrimitiveType(row: Row, td: TypeDiscoverer): Array[(ValueType, Array[String])] = {
    val value = row(0)
    // Nulls and empty strings are both UNKNOWN. Every other value is classified through its
    // toString form.
    if (value == null || value.toString.isEmpty) {
      Array((UNKNOWN, Array.empty[String]))
    } else {
      val valueType = td.discoverType(value.toString, UNKNOWN)
      val formats = td.getDiscoveredPatterns(valueType).map(p => p.format)
      Array((valueType, formats))
    }
  }

  private def withColumn(parameters: Map[String, Any],
                         discovery: PrimitiveDiscovery,
                         columnSpec: Option[ColumnSpec],
                         dataFrame: DataFrame,
                         colName: String,
                         column: org.apache.spark.sql.Column,
                         udf: Option[UserDefinedFunction]): DataFrame = {
    val valueType: ValueType = discovery.valueConverter.get.valueType
    val discoveredMetadata = getDiscoveredMetadata(discovery, dataFrame.schema(colName).metadata)
    val specMetadata: Option[Metadata] = Some(discovery.valueConverter.get.valueConverter2Metadata())

    mergeMetadata(discoveredMetadata, specMetadata) match {
      case Some(x) => udf match {
        case Some(u) => dataFrame.withColumn(colName, u(column).as(colName, x))
        case None => dataFrame.withColumn(colName, column.as(colName, x))
      }
      case None => udf match {
        case Some(u) => dataFrame.withColumn(colName, u(column).as(colName))
        case None => dataFrame.withColumn(colName, column.as(colName))
      }
    }
  }

  def mergeMetadata(columnMetadata: Metadata, specMetadata: Option[Metadata]): Option[Metadata] = specMetadata match {
    case Some(x) => {
      if (columnMetadata != null) {
        val builder = new MetadataBuilder()
        // The spec metadata is applied second, so its keys override equal keys from the column.
        Some(builder.withMetadata(columnMetadata).withMetadata(x).build())
      }
      else specMetadata
    }
    case None => if (columnMetadata != null) Some(columnMetadata) else None
  }

  private def isComplexType(m: Metadata): Boolean = {
    if(m.contains(COLUMN_SPEC)) {
      val columnSpecMetadata = m.getMetadata(COLUMN_SPEC)

      // A declared type that is not a known ValueType marks the column as complex.
      ValueType.find(columnSpecMetadata.getString(TYPE)) match {
        case None => true
        case _ => false
      }
    } else {
      false
    }
  }

  /**
   * Determines if inference requires scanning all the data
   * @param columnSpec An (optional) column spec
   * @param reveal Specification of what to reveal (if anything)
   * @return `true` if a full data pass is required to complete inference
   */
  def isFullDataPass(columnSpec: Option[ColumnSpec], reveal: Option[RevealSpec]): Boolean = {
    //-- Do we have additional unspecified data-type details
    val unknown = columnSpec match {
      case None => true
      case Some(x) => x.valueType == UNKNOWN
    }
    //-- Are there formats unspecified
    val needsFormats = columnSpec match {
      case None => true
      case Some(x) => x.valueType == DATE || x.valueType == TIMESTAMP
    }
    //-- Combine the rules
    !((!unknown && !needsFormats) && reveal == None)
  }
}
