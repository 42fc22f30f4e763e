/*
 * Infers a semantic type for each eligible DataFrame column and rewrites the frame with what it
 * finds. infer walks the columns in order and decides from existing metadata and data type whether
 * a column still needs inference. Each such column then gets a full data pass through
 * inferSemanticTypes, or takes the type given by SemanticInputFormats without reading data. The
 * resulting discovery chooses a UDF and metadata: withColumn applies them in place, or, when field
 * extraction is on, they feed a row-list RDD and a StructField list built in step and joined into
 * a new DataFrame at the end. A mutable mapTypes cache is shared by every column, and under reveal
 * the collected column indexes go to one final reveal call.
 */
package com.ibm.spark.ingest.discovery.semantic

import com.ibm.spark.ingest.discovery.TypeInferer
import com.ibm.spark.ingest.EnrichOptions
import org.apache.spark.sql.{ DataFrame, Row }
import com.ibm.spark.ingest.discovery.DiscoveryUtils
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Column
import com.ibm.spark.ingest.discovery.reveal.RevealSpec
import org.apache.spark.sql.types.StringType
import org.apache.spark.sql.types.DataType
import org.apache.spark.sql.types.IntegerType
import com.ibm.spark.ingest.discovery.ValueType
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.types.LongType
import org.apache.spark.sql.types.ShortType
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.types.MetadataBuilder
import org.apache.spark.sql.types.Metadata
import com.ibm.spark.ingest.discovery.ConversionImplicits
import com.ibm.spark.ingest.InferTypes
import org.apache.spark.sql.types.StructField
import scala.collection.mutable.ListBuffer
import com.ibm.spark.ingest.discovery.semantic.classification.SemanticClassifier

object SemanticTypeInferer extends TypeInferer {

  /**
   * When true, infer and inferSemanticTypes print intermediate schemas, frames and proportions to
   * the console.
   */
  val debug = false

  /**
   * Check whether or not the dataframe was built with semantic types defined
   * @param dfInput the input dataset
   * @return true if at least one column has a defined semantic type
   */
  def isSemanticDefined(dfInput: DataFrame): Boolean = {
    // Scans columns in order; once one qualifies, later columns are skipped. A column qualifies
    // when its metadata holds a column spec whose type string SemanticClassifier accepts.
    val columns = dfInput.columns
    var semanticDefined = false

    for (colIndex <- 0 to columns.length - 1) {
      val colName = columns(colIndex)
      val metadata = dfInput.schema(colName).metadata
      if (!semanticDefined) {
        try {
          val discoveredType = metadata.getMetadata(SemanticInputFormats.COLUMN_SPEC).getString(SemanticInputFormats.TYPE)
          semanticDefined = !semanticDefined && (metadata.contains(SemanticInputFormats.COLUMN_SPEC) && SemanticClassifier.isType(discoveredType))
        } catch {
          // A column without the nested spec, or without a type in it, makes the metadata lookup
          // throw NoSuchElementException; that column simply does not count.
          case _: NoSuchElementException => //Ignore
        }
      }
    }
    semanticDefined
  }

  /**
   * Returns true as soon as any field of the row is non-null; a zero-length row gives false.
   */
  private def anyNotNull(r: Row): Boolean = {
    val len = r.length

    for (i <- 0 to len - 1) {
      if (!r.isNullAt(i)) {
        return true
      }
    }

    false
  }

  /**
   * Threshold is read as an Integer percentage, so a parameter of 80 becomes 0.8, and a column's
   * winning proportion must reach it.
   */
  override def infer(dfInput: DataFrame, parameters: Map[String, Any]): DataFrame = {
    val revealSpec = RevealSpec(parameters)
    val inputFormats = SemanticInputFormats(parameters)

    val toBeInferred: Array[String] = parameters.getOrElse(EnrichOptions.COLUMNS, Array[String]()).asInstanceOf[Array[String]]
    val threshold: Float = parameters.getOrElse(DiscoveryUtils.THRESHOLD, DiscoveryUtils.DEFAULT_THRESHOLD).asInstanceOf[Integer].toFloat / 100
    val extractFields = parameters.getOrElse(EnrichOptions.EXTRACT_FIELDS, false).asInstanceOf[Boolean]

    // Column indexes to reveal: those already marked in metadata plus those the reveal spec
    // accepts during this pass.
    val revealed = new collection.mutable.ArrayBuffer[Int]()
    val rows = dfInput.count()
    val columns = dfInput.columns

    if (debug) {
      println("original data frame:")
      dfInput.show()
    }

    // Shared cache filled and read by the classification calls and converters of every column, so
    // results from earlier columns stay visible to later ones.
    val mapTypes = new collection.mutable.HashMap[String, (String, scala.Array[String])]()

    //Infer the types for all columns in the dataset
    //add and populate reveal_type metadata field to track revealed fields
    var result = dfInput
    // Row lists built one column at a time by zipping; they only become the result when
    // extractFields is on. RDD.zip requires both sides to have the same partitions and element
    // counts per partition.
    var newrdd1: RDD[List[Any]] = null
    var fieldSchema = new ListBuffer[StructField]()

    for (colIndex <- 0 to columns.length - 1) {
      val colName = columns(colIndex)
      val col = dfInput.apply(colName)
      val colType = dfInput.schema(colName).dataType
      val colDF = dfInput.select(col)
      val metadata = dfInput.schema(colName).metadata
      // A column that already carries a revealed type is queued for reveal regardless of what
      // inference decides below.
      val revealType = if (metadata != null && metadata.contains(DiscoveryUtils.REVEALED_TYPE)) {
        revealed += colIndex
        metadata.getString(DiscoveryUtils.REVEALED_TYPE)
      } else ""

      // True when an earlier InferTypes pass left a type other than string, short, integer, long
      // or a semantic type; for example "double" gives true, and the column is then skipped. A
      // null type string also counts as matched.
      val primitiveMatched = if (metadata != null && metadata.contains(InferTypes.TYPE)) {
        val inferType = metadata.getString(InferTypes.TYPE)
        if (inferType != null) {
          //if primitive type has already been inferred and it's not a "string"
          !(inferType.equalsIgnoreCase(StringType.typeName) ||
            inferType.equalsIgnoreCase(ShortType.typeName) || inferType.equalsIgnoreCase(IntegerType.typeName) ||
            inferType.equalsIgnoreCase(LongType.typeName) || SemanticClassifier.isType(findSemanticType(inferType)))
        } else true
      } else false

      //only proceed if there is no match from metadata from both InferTypes and Reveal on this column
      val inferred = primitiveMatched ||
        (colType != StringType && colType != ShortType && colType != IntegerType && colType != LongType)

      // Only string, short, integer and long columns without such a match get inferred; any other
      // Spark type counts as inferred already.
      val dictionary = getDictionary(colName, parameters, revealSpec)
      // A non-empty column list narrows inference to the listed columns. With columns ["a"], an
      // uninferred column "b" is passed through; with an empty list every uninferred column is
      // inferred.
      val shouldInfer = if (!inferred && toBeInferred.nonEmpty) toBeInferred.contains(colName) else !inferred

      // looked up only for columns that are inferred
      lazy val columnSpec = inputFormats(colName)

      val typeDiscovery =
        if (shouldInfer) {
          columnSpec match {
            // No input spec for the column: the type and formats both come from the data.
            case None =>
              val discovery = inferSemanticTypes(colDF, parameters, rows, threshold, dictionary, mapTypes)
              val semanticType = discovery.candidate.valueType
              val formats = discovery.candidate.formats
              discovery.withValueConverter(
                Some(SemanticValueConverter(parameters, semanticType, mapTypes, formats, dictionary)))

            // With a spec present, isFullDataPass holds only for an UNKNOWN spec type or a defined
            // reveal spec. The data pass then supplies formats, but the spec's type still wins.
            case Some(inputSpec) if isFullDataPass(columnSpec, revealSpec) =>
              val discovery = inferSemanticTypes(colDF, parameters, rows, threshold, dictionary, mapTypes)
              val formats = discovery.candidate.formats
              discovery.withValueConverter(
                Some(SemanticValueConverter(parameters, inputSpec.semanticType, mapTypes, formats, dictionary)))

            // Spec type taken as given without reading values: the counts hold the no-data-pass
            // marker, proportion is 1.0 and the converter gets no formats.
            case Some(inputSpec) => {
              new SemanticDiscovery(
                Array(inputSpec.semanticType),
                Array(DiscoveryUtils.__NO_DATA_PASS__),
                SemanticCandidate(
                  valueType = inputSpec.semanticType,
                  proportion = 1.0),
                  dataFrame = {
                    // With extraction, each value becomes a row of the spec type's struct. Values
                    // that getRow cannot convert become all-null rows of the right width, so every
                    // row matches the schema.
                    if(extractFields){
                      val st = SemanticClassifier.getStructType(inputSpec.semanticType)
                      val rddUser = colDF.rdd.map { e => 
                      val r = SemanticTypes.getRow(e, inputSpec.semanticType.toString, mapTypes)
                      if(r == null)
                        Row.fromSeq(Array.fill(st.fields.length){null})
                      else r
                    }  
                     
                     colDF.sqlContext.createDataFrame(rddUser, st)
                    
                    } else colDF
                  
                  },
                valueConverter = { Some(SemanticValueConverter(parameters, inputSpec.semanticType, mapTypes, Array[String](), dictionary)) })
            }
          }
        } else {
          // Columns left alone keep their values and original StructField, so the extracted frame
          // still has every column in its original order.
          val rdd = colDF.rdd.map(row => row.apply(0))
          newrdd1 = if (newrdd1 == null) rdd.map(Seq(_).toList)
          else newrdd1.zip(rdd).map { case (list, value) => list ::: List(value) }
          fieldSchema.append(dfInput.schema(colIndex))
          // A null discovery tells the step below to leave this column alone.
          null
        }

      // ----- Get conversion Info
      if (typeDiscovery != null) {
        val semanticType = typeDiscovery.candidate.valueType.toString
        val proportion = typeDiscovery.candidate.proportion
        // Every branch above sets a converter, so get does not fail here.
        val valueConverter = typeDiscovery.valueConverter.get
        val valueType = typeDiscovery.candidate.valueType
        val df = typeDiscovery.dataFrame
        if (debug) {
          println("semanticType: " + semanticType + " " +
            "Proportion: " + (proportion * 100).longValue())
        }

        // Extraction always needs the struct-producing UDF; it is also the fallback when reveal
        // does not apply.
        val anyUdf = if (extractFields) Some(SemanticUDF.UDF(valueConverter).toUdf_Any()) else None
        var revealedType: Option[String] = None
        val udf = revealSpec match {
          case Some(spec) =>
            // Reveal applies only when the column is not uniformly of its type (proportion below
            // 1.0), or is STRING with a dictionary. It must also be revealable by the spec and of
            // a type other than short, string or integer.
            if (1.0 != proportion || (valueType == ValueType.STRING.toString && !dictionary.isEmpty)) {
              if (spec.isReveable(colName) && isRevealSupported(semanticType)) {
                revealed += colIndex
                revealedType = Some(valueType)
                // The spec's reveal type decides whether revealed values come back as strings or
                // as structs.
                if (spec.revealType == StringType)
                  Some(SemanticUDF.UDF(valueConverter).toUdf_String())
                else
                  Some(SemanticUDF.UDF(valueConverter).toUdf_Struct())
              } else {
                anyUdf
              }
            } else {
              anyUdf
            }
          case _ => anyUdf
        }

        val column = dfInput.apply(colName)
        // A discovery picked for reveal is flagged revealed before its metadata is built from it.
        val _discovery = finalizeDiscovery(typeDiscovery, revealedType).withThreshold(threshold)

        //if extractFields is ON
        //1-create a new Row dataset   
        //2-create new column schema 

        if (extractFields) {
          // Only types that isRevealSupported accepts are replaced by extracted structs; short,
          // string and integer columns keep their raw values.
          if (isRevealSupported(semanticType)) {
            // The extracted struct DataFrame replaces the raw column in the row lists; under reveal,
            // the column's values passed through the UDF chosen above do.
            val values: RDD[Any] = if (revealSpec.isDefined) colDF.select(udf.get(col)).rdd.map(_.apply(0)) else df.rdd.map(row => row)
            // Appends this column's value to every accumulated row list, or starts the lists for
            // the first column handled.
            newrdd1 = if (newrdd1 == null) values.map(Seq(_).toList)
            else newrdd1.zip(values).map { case (list, value) => list ::: List(value) }

            revealSpec match {
              case Some(spec) =>
                // Under reveal, the original field is kept here, for the reveal step that follows.
                fieldSchema.append(dfInput.schema(colIndex))
              case _ =>
                val md = getDiscoveredMetadata(parameters, _discovery, columnSpec, colName, result)
                // The field becomes the semantic type's struct, or StringType when the classifier
                // does not know the type.
                val dt = if (SemanticClassifier.isType(semanticType)) SemanticClassifier.getStructType(semanticType) else StringType
                fieldSchema.append(StructField(colName, dt, true, md.get))
            }

          } else {
            val rdd = colDF.rdd.map(row => row.apply(0))
            newrdd1 = if (newrdd1 == null) rdd.map(Seq(_).toList)
            else newrdd1.zip(rdd).map { case (list, value) => list ::: List(value) }
            val discoveredMeta = getDiscoveredMetadata(parameters, _discovery, columnSpec, colName, result)
            //merge extra spec metadata from discovered metadata with original metadata for this column
            val originalMeta = dfInput.schema(colIndex).metadata
            // Original column type is kept, but metadata comes from mergeWithDiscoveredMetadata,
            // since extraction left values unchanged.
            val meta = mergeWithDiscoveredMetadata(originalMeta, discoveredMeta)
            fieldSchema.append(StructField(colName, dfInput.schema(colIndex).dataType, true, meta.get))

          }

          if (debug) {
            println("printing debug start")
            // Builds a throwaway frame from the partial rows and schema only for printing; the
            // result is not used.
            val schema = StructType(fieldSchema.toList)
            println("schema:" + schema)
            val newrdd2 = newrdd1.map { l => Row.fromSeq(l) }
            val newdf = result.sqlContext.createDataFrame(newrdd2, schema)
            newdf.printSchema()
            newdf.show()
            println("printing debug end")
            System.err.println("-------------------------\n")
          }
        } else if (isRevealSupported(semanticType)) {
          result = revealSpec match {
            // Without extraction, the column is replaced in place with its discovered metadata,
            // and under reveal it also goes through the chosen UDF.
            case Some(spec) => withColumn(parameters, _discovery, columnSpec, result, colName, column, udf)
            case _ => withColumn(parameters, _discovery, columnSpec, result, colName, column)
          }
        }
      }
    }
    if (extractFields) {
      val schema = StructType(fieldSchema.toList)
      // Struct values whose fields are all null are stored as a single null, so a wholly
      // unconvertible value reads as a missing struct.
      val newrdd2 = newrdd1.map { l => Row.fromSeq(l.map { r => if (r.isInstanceOf[Row]) { if (anyNotNull(r.asInstanceOf[Row])) r else null } else r }) }
      result = result.sqlContext.createDataFrame(newrdd2, schema)
    }
    result = revealSpec match {
      case Some(spec) =>
        // Reveal runs once over the whole result with every collected index, deduplicated as a
        // set.
        ConversionImplicits.DataFrameUtils(result).reveal(
          spec.withRevealed(revealed.toSet))
      case _ => result
    }
    result
  }

  private def finalizeDiscovery(discovery: SemanticDiscovery, revealed_type: Option[String]): SemanticDiscovery = {
    // Only whether a revealed type exists matters here; its value is not used.
    if (revealed_type.isDefined) discovery.withRevealed(true) else discovery
  }

  private def isRevealSupported(semanticType: String): Boolean = {
    // Short, string and integer are the fallback types, so columns resolved to them are left
    // unchanged.
    !(semanticType == ValueType.SHORT.toString || semanticType == ValueType.STRING.toString ||
      semanticType == ValueType.INTEGER.toString)
  }

  private def findSemanticType(typeValue: String): String = {
    if (SemanticClassifier.isType(typeValue)) typeValue else ValueType.STRING.toString
  }

  private def getDefaultSemanticType(dataFrame: DataFrame): String = {
    // Looks only at the first column, as the frames passed in hold a single column: short and
    // integer fall back to their own types, everything else to STRING.
    val tpe: DataType = dataFrame.schema(dataFrame.columns(0)).dataType
    if (tpe == ShortType)
      ValueType.SHORT.toString
    else if (tpe == IntegerType)
      ValueType.INTEGER.toString
    else
      ValueType.STRING.toString
  }

  private def inferSemanticTypes(colDF: DataFrame, parameters: Map[String, Any], totalRows: Long, threshold: Float, dictionary: Set[String], mapTypes: collection.mutable.HashMap[String, (String, scala.Array[String])]): SemanticDiscovery = {
    val reveal = RevealSpec(parameters)
    val extractFields = parameters.getOrElse(EnrichOptions.EXTRACT_FIELDS, false).asInstanceOf[Boolean]

    var semanticTypeRDD: RDD[String] = null

    // With a dictionary, only values whose stripped form is in it are classified; every other
    // value counts as STRING.
    if (dictionary.size > 0) {

      val dictionaryRDD = colDF.rdd.filter { x =>
        {
          val strippedValue = SemanticTypes.getStrippedValue(x)
          dictionary.contains(strippedValue)
        }
      }
      val nonDictionaryRDD = colDF.rdd.filter { x =>
        {
          val strippedValue = SemanticTypes.getStrippedValue(x)
          !dictionary.contains(strippedValue)
        }
      }
      // The mapped result is discarded: this runs getType over the dictionary values on the driver
      // against the shared mapTypes before the distributed pass below.
      dictionaryRDD.collect().map { x => SemanticTypes.getType(x, mapTypes) }
      val semanticTypeDictionaryRDD = dictionaryRDD.flatMap { x => SemanticTypes.getType(x, mapTypes) }

      val semanticTypeNonDictionaryRDD = nonDictionaryRDD.flatMap { x => SemanticTypes.getStringType(x) }
      // Dictionary hits are classified (and cached in mapTypes); all other values count as STRING.
      semanticTypeRDD = semanticTypeDictionaryRDD ++ semanticTypeNonDictionaryRDD
    } else {
      // Same driver-side classification over the whole column before the distributed pass.
      colDF.collect().map { x => SemanticTypes.getType(x, mapTypes) }
      semanticTypeRDD = colDF.rdd.flatMap { x => SemanticTypes.getType(x, mapTypes) }
    }

    // Each value yields exactly one type, so the counts add up to the row count.
    val counts = semanticTypeRDD.map(t => (t, 1)).reduceByKey(_ + _)

    // Sorts types by count, highest first, by swapping each pair to key on the count, sorting
    // descending and swapping back.
    val sortedCounts = counts.map { case (k, v) => (v, k) }.sortByKey(false).map { case (k, v) => (v, k) }.collect()

    val detectedTypes = sortedCounts.map(_._1)

    val dataTypeCountArray = sortedCounts.map(_._2.longValue())

    // Filtering keeps the sorted order, so the first entry left is the most frequent real semantic
    // type, even when STRING has a higher count.
    val semanticTypeDetected = detectedTypes.filter { x => ((x != ValueType.STRING.toString) && (x != ValueType.UNKNOWN.toString)) }

    var newdf: DataFrame = colDF

    val candidate = if (semanticTypeDetected.length > 0) {
      val idx = detectedTypes.indexOf(semanticTypeDetected(0))
      val max_key = detectedTypes(idx)
      val max = dataTypeCountArray(idx)
      // Proportion uses the total row count of the input, including rows whose type is STRING or
      // UNKNOWN. For example, 850 matches in 1000 rows give 0.85, which passes a threshold of 0.8.
      val proportion = 1.0 * max / totalRows.doubleValue()
      if (debug) {
        println("proportion:" + proportion)
      }
      // Below the threshold the detected counts are still returned, but the candidate falls back
      // to the column's default type.
      if (proportion >= threshold) {

        if (extractFields) {
          if (max_key != ValueType.STRING.toString && max_key != ValueType.UNKNOWN.toString) {
            val st = SemanticClassifier.getStructType(max_key)
            // Unconvertible values become all-null rows of the struct's width, so every row fits
            // the struct schema.
            val rdd = colDF.rdd.map { e => 
                      val r = SemanticTypes.getRow(e, max_key.toString, mapTypes)
                      if(r == null)
                        Row.fromSeq(Array.fill(st.fields.length){null})
                      else r
            }    
             
            newdf = colDF.sqlContext.createDataFrame(rdd, st)
          }
        }

        if (max_key == ValueType.UNKNOWN.toString) SemanticCandidate(ValueType.STRING.toString, proportion)
        else SemanticCandidate(max_key, proportion)
      } else {
        //If threshold is not met, default type is String for regular datasets and Integer for time series
        SemanticCandidate(getDefaultSemanticType(colDF), proportion)
      }
    } else {
      //If regex not found, default type is String for regular datasets and Integer for time series
      SemanticCandidate(getDefaultSemanticType(colDF), 1.0)
    }

    new SemanticDiscovery(detectedTypes, dataTypeCountArray, candidate, dataFrame = newdf, valueConverter = None)
  }

  private def withColumn(parameters: Map[String, Any], discovery: SemanticDiscovery, columnSpec: Option[SemanticColumnSpec], dataFrame: DataFrame,
                         colName: String, column: Column): DataFrame = {
    withColumn(parameters, discovery, columnSpec, dataFrame, colName, column, None)
  }

  private def getDiscoveredMetadata(parameters: Map[String, Any], discovery: SemanticDiscovery, columnSpec: Option[SemanticColumnSpec], colName: String, dataFrame: DataFrame): Option[Metadata] = {

    // Metadata is built from the discovered metadata plus, without extraction, the converter's own
    // spec metadata; dataFrame supplies the column's current metadata.
    val dataType = discovery.valueConverter.get.valueType
    
    val discoveredMetadata = SemanticDiscoveryUtils.getDiscoveredMetadata(discovery,
      dataFrame.schema(colName).metadata)
    val semanticType = discovery.candidate.valueType.toString
    val proportion = discovery.candidate.proportion

    // With extraction on, the converter's spec metadata is left out and only discovered metadata
    // is kept.
    val extractFields = parameters.getOrElse("extractFields", false).asInstanceOf[Boolean]

    val specMetadata = if (extractFields) None
    else Some({
      import SemanticConversionImplicits._
      discovery.valueConverter.get.valueConverter2Metadata
    })

    mergeMetadata(discoveredMetadata, specMetadata)
  }

  private def withColumn(parameters: Map[String, Any], discovery: SemanticDiscovery, columnSpec: Option[SemanticColumnSpec], dataFrame: DataFrame,
                         colName: String, column: Column, udf: Option[UserDefinedFunction]): DataFrame = {

    // With no metadata at all, the column is only renamed to itself, through the UDF when one is
    // given.
    getDiscoveredMetadata(parameters, discovery, columnSpec, colName, dataFrame) match {
      case Some(x) =>
        udf match {
          // Attaches the metadata directly to the replaced column through the alias.
          case Some(u) => dataFrame.withColumn(colName, u(column).as(colName, x))
          case _ => dataFrame.withColumn(colName, column.as(colName, x))
        }
      case _ =>
        udf match {
          case Some(u) => dataFrame.withColumn(colName, u(column).as(colName))
          case _ => dataFrame.withColumn(colName, column.as(colName))
        }
    }

  }

  /**
   * Spec metadata is written after the column's, so on a shared key the spec value wins. Null
   * column metadata with no spec gives None.
   */
  private def mergeMetadata(columnMetadata: Metadata, specMetadata: Option[Metadata]): Option[Metadata] = {
    specMetadata match {
      case Some(x) =>
        if (columnMetadata == null) specMetadata
        else Some(new MetadataBuilder().withMetadata(columnMetadata).withMetadata(x).build())
      case _ => if (columnMetadata == null) None else Some(columnMetadata)
    }
  }

  /**
   * Expects discoveredMeta to be defined, since every branch calls get on it.
   */
  private def mergeWithDiscoveredMetadata(originalMeta: Metadata, discoveredMeta: Option[Metadata]): Option[Metadata] = {

    //if semantic type was found no need to override
    val foundSemantic = if (discoveredMeta.get.contains("DiscoveredDataTypes")) discoveredMeta.get.getStringArray("DiscoveredDataTypes").filter { x => SemanticClassifier.isType(x) }.nonEmpty else false

    if (foundSemantic == true)
      discoveredMeta
    else if (!discoveredMeta.get.contains(InferTypes.TYPE))
      Some(originalMeta)
    else if (discoveredMeta.get.getString(InferTypes.TYPE) != ValueType.STRING.toString)
      Some(originalMeta)
    else if (!originalMeta.contains(InferTypes.TYPE))
      discoveredMeta
    else {

      val originalType = originalMeta.getString(InferTypes.TYPE)

      if (originalType == ValueType.SHORT.toString ||
        originalType == ValueType.INTEGER.toString ||
        originalType == ValueType.LONG.toString) {
        Some(originalMeta)
      } else {
        // Keeps the discovered metadata but replaces its column spec with one whose type is
        // STRING.
        val mb1 = new MetadataBuilder().withMetadata(discoveredMeta.get)
        val mb2 = new MetadataBuilder()
        mb2.putString("type", ValueType.STRING.toString)
        Some(mb1.putMetadata("columnSpec", mb2.build()).build())
      }
    }
  }

  private def isFullDataPass(columnSpec: Option[SemanticColumnSpec],
                             reveal: Option[RevealSpec]): Boolean = {
    // Within infer this is only reached with a defined spec, so needsFormats is false there. The
    // result then depends on whether the spec type is UNKNOWN or a reveal spec exists.
    val unknown = columnSpec match {
      case None => true
      case Some(x) if x.semanticType == ValueType.UNKNOWN.toString => true
      case _ => false
    }

    val needsFormats = columnSpec match {
      case None => true
      case Some(x) => false
    }

    if (unknown || needsFormats || reveal != None) true else false
  }

}
