package com.ibm.spark.ingest.catalog

/**
 * A data frame loaded or derived by a job, recorded as an Ingest DataFrame.
 */
case class DataFrameEntity(name: String, description: String, attributes: Map[String, Any],
                           superTypes: Array[String], tags: Array[String]) extends DataSetEntity
