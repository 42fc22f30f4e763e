package com.ibm.spark.ingest.catalog

/**
 * An entry to record in the catalog: its name and description, the attributes to store with it,
 * the ids of the entries it derives from (superTypes) and its tags.
 */
trait DataSetEntity {
  def name: String

  def description: String

  def attributes: Map[String, Any]

  def superTypes: Array[String]

  def tags: Array[String]
}
