package com.ibm.spark.ingest.catalog

import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.{DataFrame, SQLContext}

/**
  * Apply various processing to a data frame while being loaded from the catalog
  */
trait CatalogDataFrameProcessor {

  /**
   * Returns the frame used in place of df for the load.
   */
  def process(df: DataFrame, schema: StructType, sqlContext: SQLContext): DataFrame
}
