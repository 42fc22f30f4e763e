/*
 * Maps a media type string to the package name of the Spark data source that reads it, with
 * "unknown" as the fallback.
 */
package com.ibm.spark.ingest.util

/**
 *
 * DataSourceTypes contains data source constants, and utility functions
 * to derive data source type from media type.
 *
 */
object DataSourceTypes {
  val SPARK_GENERIC                          = "com.ibm.spark.discover"
  val SPARK_CSV                              = "com.databricks.spark.csv"
  val SPARK_AVRO                             = "com.databricks.spark.avro"
  val SPARK_PARQUET                          = "com.databricks.spark.parquet"
  val SPARK_TEXT                             = "com.ibm.spark.text"

  def getPackageName(mediaType: String): String = {

    mediaType match {
      case CommonMediaTypes.TEXT_CSV                => SPARK_CSV
      // Plain text and tab-separated values also go to the CSV package.
      case CommonMediaTypes.TEXT_PLAIN              => SPARK_CSV
      case CommonMediaTypes.TEXT_TAB_SEPERATED_VALUES => SPARK_CSV
      case CommonMediaTypes.APPLICATION_AVRO        => SPARK_AVRO
      // Parquet and JSON return the built-in Spark SQL source names as literals, so SPARK_PARQUET
      // is never returned here.
      case CommonMediaTypes.APPLICATION_PARQUET     => "org.apache.spark.sql.parquet"
      case CommonMediaTypes.APPLIATION_JSON         => "org.apache.spark.sql.json"
      case CommonMediaTypes.APPLICATION_PDF         => SPARK_TEXT
      case CommonMediaTypes.APPLICATION_DOC         => SPARK_TEXT
      case CommonMediaTypes.APPLICATION_DOCX        => SPARK_TEXT
      // Any other media type yields the string "unknown" rather than throwing.
      case _ => "unknown"
    }
  }

}
