package com.ibm.spark.ingest.profile

import org.apache.spark.sql.DataFrame

/**
 * Computes a profile of the columns of a DataFrame and returns the DataFrame with the profile in
 * the metadata of its columns.
 */
trait Profiler {
  def profile(df: DataFrame, options: Map[String, Any]): DataFrame
}
