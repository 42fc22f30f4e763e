/*
 * Fills option defaults from the schema metadata of a DataFrame column. Only THRESHOLD is filled,
 * and only when the caller did not set it.
 */
package com.ibm.spark.ingest

import com.ibm.spark.ingest.discovery.DiscoveryUtils
import org.apache.spark.sql.DataFrame


object DefaultOptionsUtil {

  def getDefaultOptions(df: DataFrame): Map[String, Any] = {
    mergeDefaultOptions(df, Map())
  }

  def mergeDefaultOptions(df: DataFrame, inOptions: Map[String, Any]): Map[String, Any] = {
    var outOptions = inOptions

    // COLUMNS must hold an Array[String] if present; when absent, the first DataFrame column is
    // used.
    val columns = inOptions.getOrElse(EnrichOptions.COLUMNS, Array.empty[String]).asInstanceOf[Array[String]]

    // With no columns, the input options come back unchanged.
    if (df.columns.length > 0) {
      // obtain metadata from the first applicable column
      val firstColName = if (columns.length > 0) columns(0) else df.columns(0)
      val metadata = df.schema(firstColName).metadata

      if (!inOptions.contains(DiscoveryUtils.THRESHOLD) && metadata.contains(DiscoveryUtils.THRESHOLD)) {
        // Metadata stores the threshold as a Long; it is narrowed to Int here.
        outOptions += (DiscoveryUtils.THRESHOLD -> metadata.getLong(DiscoveryUtils.THRESHOLD).toInt)
      }
    }

    outOptions
  }
}
