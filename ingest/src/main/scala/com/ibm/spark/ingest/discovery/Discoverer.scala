/*
 * Contract for inferring a ValueType from string values.
 */
package com.ibm.spark.ingest.discovery

trait Discoverer extends Serializable {

  def discoverType(value: String): ValueType.ValueType

  def getType(): ValueType.ValueType

  def getPatterns(): Array[Discovery.Pattern]

}
