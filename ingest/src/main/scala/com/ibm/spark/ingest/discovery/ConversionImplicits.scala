package com.ibm.spark.ingest.discovery

import java.util.Locale

import com.ibm.spark.ingest.discovery.PrimitiveUDF.UDF
import com.ibm.spark.ingest.discovery.reveal.{Reveal, RevealSpec}
import com.ibm.spark.ingest.metadata.MetadataImplicits._
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.types.{DataType, Metadata, MetadataBuilder}

object ConversionImplicits {

  implicit class LocaleString(s: String) {
    /**
     * A language tag such as "de-DE", also in the underscore form "de_DE".
     */
    def string2Locale: Locale = Locale.forLanguageTag(s.trim.replace('_', '-'))
  }

  implicit class DataTypeValueType(dataType: DataType) {
    /**
     * The value type of the same name ("integer" gives INTEGER); UNKNOWN for types without one.
     */
    def dataType2ValueType: ValueType = ValueType.find(dataType.typeName.capitalize).getOrElse(ValueType.UNKNOWN)
  }

  implicit class ColumnSpecUtils(columnSpec: ColumnSpec) {
    /**
     * The parameters with the spec's converter parameters put over them.
     */
    def columnSpec2Params(parameters: Map[String, Any]): Map[String, Any] = parameters ++ columnSpec.parameters
  }

  implicit class DataFrameUtils(df: DataFrame) {

    def reveal(rs: RevealSpec): DataFrame = Reveal(df, rs)

    /**
     * Every column with its values normalized for profiling: whole numbers as Long, fractional
     * numbers as Double, dates and timestamps as epoch milliseconds, strings as they are and any
     * other type as its string form. Names and metadata are kept.
     */
    def normalize(): DataFrame = {
      var result = df
      for (field <- df.schema.fields) {
        val udf = ValueConverter(Map[String, Any](), field.dataType.dataType2ValueType, Array[String]()).toUdf_Normalized()
        result = result.withColumn(field.name, udf(result(field.name)).as(field.name, field.metadata))
      }
      result
    }
  }

  implicit class ValueConverterUtils(valueConverter: ValueConverter) {
    /**
     * The column spec of the converter, as metadata under "columnSpec": its type, formats and the
     * converter parameters it was given. InputFormats(df) reads it back on a later run.
     */
    def valueConverter2Metadata(): Metadata = {
      val parameters = valueConverter.converterParameters
      val spec = new MetadataBuilder().set(InputFormats.TYPE, valueConverter.valueType.toString)
      // No empty array: read back from JSON it would lose its element type.
      if (valueConverter.formats.nonEmpty) spec.set(InputFormats.FORMATS, valueConverter.formats)
      for (key <- InputFormats.STRING_PARAMETERS) parameters.get(key) match {
        case Some(s: String) => spec.set(key, s)
        case _ =>
      }
      for (key <- InputFormats.BOOLEAN_PARAMETERS) parameters.get(key) match {
        case Some(b: Boolean) => spec.set(key, b)
        case _ =>
      }
      new MetadataBuilder().set(InputFormats.COLUMN_SPEC, spec.build()).build()
    }
  }
}
