package com.ibm.spark.ingest.catalog

/**
 * A data source read or written by a job, recorded as an Ingest DataSource.
 */
case class DataSourceEntity(name: String, description: String, attributes: Map[String, Any],
                            superTypes: Array[String], tags: Array[String]) extends DataSetEntity
