package com.ibm.spark.ingest.discovery

/**
 * The outcome of one conversion: the value (None for an empty or failed value) and whether it
 * failed or overflowed the type.
 */
trait ValueResult[T] {

  def getValue: Option[T]

  def isError: Boolean

  def isOverflow: Boolean

}
