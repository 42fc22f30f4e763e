/*
 * Maps a short file-type name to its MIME-type string. Matching is exact and case-sensitive, so
 * "CSV", "xml" or any other unlisted name falls back to text/csv.
 */
package com.ibm.spark.ingest.util

/**
  * Maps a file type name to its mime-type.
  */
object CommonMediaTypes {

  val TEXT_CSV = "text/csv"
  val TEXT_PLAIN = "text/plain"
  val TEXT_TAB_SEPERATED_VALUES = "text/tab-separated-values"
  val APPLICATION_AVRO = "application/avro"
  val APPLICATION_PARQUET = "application/parquet"
  val APPLIATION_JSON = "application/json"
  val APPLICATION_JAVA_ARCHIVE = "application/java-archive"
  val APPLICATION_ZIP = "application/zip"
  val APPLICATION_PDF = "application/pdf"
  val APPLICATION_DOC = "application/msword"
  val APPLICATION_DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"

  /**
   * Only the ten listed lowercase names get their own type; TEXT_PLAIN is never returned.
   */
  def convertToMimeType(inType : String) : String = {
    inType match {
        case "csv"      => TEXT_CSV
        case "tsv"      => TEXT_TAB_SEPERATED_VALUES
        case "avro"     => APPLICATION_AVRO
        case "parquet"  => APPLICATION_PARQUET
        case "json"     => APPLIATION_JSON
        case "jar"      => APPLICATION_JAVA_ARCHIVE
        case "zip"      => APPLICATION_ZIP
        case "pdf"      => APPLICATION_PDF
        case "doc"      => APPLICATION_DOC
        case "docx"     => APPLICATION_DOCX
        case _          => TEXT_CSV  // Default to "text/csv".
    }
  }
}
