/*
 * Converts a DataFrame's columns toward a target schema, matching types by column position and
 * metadata by column name. Each column's Spark type is mapped to a ValueType. A string column
 * whose target type differs goes through a converter UDF built from that target type. Every column
 * is rewritten with the target field's metadata.
 */
package com.ibm.spark.ingest.discovery

import com.ibm.spark.ingest.catalog.CatalogDataFrameProcessor
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.{DataFrame, SQLContext}
import ValueType._
import PrimitiveUDF._
import ConversionImplicits._

class PrimitiveCatalogDataFrameProcessor extends CatalogDataFrameProcessor {
  def process(df: DataFrame, schema: StructType, sqlContext: SQLContext): DataFrame = {
    val originalDataTypes = df.schema.fields.map{ x=> x.dataType.dataType2ValueType }
    val desiredDataTypes = schema.fields.map{ x=> x.dataType.dataType2ValueType }

    var dfr = df
    val columns = dfr.columns
    // The index i is the DataFrame's column position, so the schema must list its fields in the
    // same order and have at least as many of them. Looking up the metadata by name also needs
    // every column name to be present in the schema.
    originalDataTypes.zipWithIndex.foreach { case (x, i) =>
      // if the types aren't the same, we need to be converted
      val desiredType = desiredDataTypes(i)
      val colName = columns(i)
      val metadata = schema(colName).metadata
      val column = dfr(colName)

      if (x != desiredType) {
        x match {
          case ValueType.STRING =>
            val udf = ValueConverter(getParameters(desiredType), desiredType, Array[String]()).toUdf_Any()
            dfr = dfr.withColumn(colName, udf(column).as(colName, metadata))
          // A mismatch from a non-string source keeps its original type, and only the metadata is
          // replaced.
          case _ =>
            dfr = dfr.withColumn(colName, column.as(colName, metadata)) // just rewrite it
        }
      } else {
        dfr = dfr.withColumn(colName, column.as(colName, metadata)) // just rewrite it
      }
    }
    dfr
  }

  private def getParameters(valueType: ValueType): Map [String, Any] = {
    valueType match {
        case ValueType.TIMESTAMP =>
          Map( "timestampFormat" -> "yyyy-MM-dd HH:mm:ss.S" )  // todo accept the formats from the schema!
        case _ => Map()
      }
  }
}
